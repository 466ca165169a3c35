package com.talsanex.unified.ui.home;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.CarmaRidePoolApp;
import com.talsanex.unified.R;
import com.talsanex.unified.fcm.CarmaFirebaseInstanceIdService;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.PushToken;
import com.talsanex.unified.service.SharedPersistence;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.login.IntroActivity;
import com.talsanex.unified.ui.login.LogInActivity;
import com.talsanex.unified.ui.payments.PaymentsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log out from the drawer and log in again (the push token is sent again); session expiry after
 * the server refuses the token refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {

    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        AppTestSupport.signUpCompleteMember(server);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(server);
    }

    @Test
    public void logoutKeepsThePushTokenUnsyncedAndTheNextLoginSendsIt() throws Exception {
        // a member with a card and a licence goes straight to Home when logging in again
        UserService.getInstance().addCreditCard(new Card("4242424242424242", 12, 30, "123"), true).blockingGet();
        UserService.getInstance().addDriverLicense("Dana", "", "Rivera", "TX", "31415926", new Date(0)).blockingAwait();
        Robolectric.buildService(CarmaFirebaseInstanceIdService.class).create().startCommand(0, 1);
        AppTestSupport.waitUntil(() -> pushToken().isSyncedWithServer());
        String token = pushToken().getToken();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.newIntent(app)).setup().get();
        Intent intro = AppTestSupport.tapDrawerItem(home, R.id.logout);
        assertFalse(AppState.getInstance(app).userExists());
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(token, pushToken().getToken());
        assertFalse(pushToken().isSyncedWithServer());

        AppTestSupport.resetSingletons();  // a new process: only what was stored survives
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, LogInActivity.newIntent(app)).setup().get();
        AppTestSupport.type(login, R.id.email_layout, "dana@example.com");
        AppTestSupport.type(login, R.id.password_layout, "secret1");
        login.findViewById(R.id.login_button).performClick();
        AppTestSupport.waitUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(pushToken().isSyncedWithServer());
        Robolectric.buildActivity(HomeActivity.class, next).setup();
        AppTestSupport.waitUntil(() -> pushToken().isSyncedWithServer());
        assertEquals(token, pushToken().getToken());
    }

    @Test
    public void refusedTokenRefreshEndsTheSessionOnTheIntro() throws Exception {
        server.state().expireAccessTokens();  // an expired access token alone is renewed unnoticed
        assertEquals("Dana", UserService.getInstance().getOwnUser().blockingGet().getFirstName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.newIntent(app)).setup().get();
        server.state().expireAccessTokens();
        server.state().revokeRefreshTokens();
        Robolectric.buildActivity(PaymentsActivity.class, AppTestSupport.tapDrawerItem(home, R.id.payments)).setup();
        Intent[] started = new Intent[1];
        AppTestSupport.waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && new ComponentName(app, IntroActivity.class).equals(started[0].getComponent()));
        Intent intro = started[0];
        assertTrue(intro.getBooleanExtra("INTENT_EXTRA_SESSION_EXPIRED", false));
        assertFalse(AppState.getInstance(app).userExists());
        Robolectric.buildActivity(IntroActivity.class, intro).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.session_expired_error), AppTestSupport.dialogMessage());
    }

    private static PushToken pushToken() {
        return new SharedPersistence(CarmaRidePoolApp.getInstance().getKeyValuePersistence()).pushTokenPersistence.get();
    }
}
