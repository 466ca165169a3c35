package com.talsanex.unified.fcm;

import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.CarmaRidePoolApp;
import com.talsanex.unified.model.PushToken;
import com.talsanex.unified.service.SharedPersistence;
import com.talsanex.unified.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.*;

/**
 * A push token issued before anyone signed up is kept and sent once a member reaches Home.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenJobTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(server);
    }

    @Test
    public void tokenFromBeforeSignUpIsSentOnceAMemberExists() throws Exception {
        Robolectric.buildService(CarmaFirebaseInstanceIdService.class).create().startCommand(0, 1);
        PushToken stored = pushToken();
        assertNotNull(stored.getToken());
        assertEquals(stored.getToken(), Intercom.client().getPushToken());
        Thread.sleep(300);
        assertFalse(pushToken().isSyncedWithServer());

        AppTestSupport.signUpCompleteMember(server);
        Robolectric.buildActivity(HomeActivity.class, HomeActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        AppTestSupport.waitUntil(() -> pushToken().isSyncedWithServer());
        assertEquals(stored.getToken(), pushToken().getToken());
    }

    private static PushToken pushToken() {
        return new SharedPersistence(CarmaRidePoolApp.getInstance().getKeyValuePersistence()).pushTokenPersistence.get();
    }
}
