/*
 * Runs the token job as Android would, before any member exists, then signs a member up through
 * the test server and opens Home. The same persisted PushToken must then end up marked as synced,
 * so the test spans two phases that share that stored token.
 */
package com.talsanex.unified.fcm;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.model.PushToken;
import com.talsanex.unified.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.intercom.android.sdk.Intercom;

import static com.talsanex.unified.AppTestSupport.storedPushToken;
import static org.junit.Assert.*;

/**
 * A push token issued before anyone signed up is kept and sent once a member reaches Home.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenJobTest extends AppTestSupport.BackendTestBase {

    @Test
    public void tokenFromBeforeSignUpIsSentOnceAMemberExists() throws Exception {
        Robolectric.buildService(CarmaFirebaseInstanceIdService.class).create().startCommand(0, 1);
        PushToken stored = storedPushToken();
        assertNotNull(stored.getToken());
        assertEquals(stored.getToken(), Intercom.client().getPushToken());
        // The pause gives any upload the job started time to run; with no member yet, the token
        // must still be unsynced afterwards.
        Thread.sleep(300);
        assertFalse(storedPushToken().isSyncedWithServer());

        AppTestSupport.signUpCompleteMember(server);
        Robolectric.buildActivity(HomeActivity.class, HomeActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        AppTestSupport.waitUntil(() -> storedPushToken().isSyncedWithServer());
        assertEquals(stored.getToken(), storedPushToken().getToken());
    }
}
