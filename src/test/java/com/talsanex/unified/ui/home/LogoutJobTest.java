package com.talsanex.unified.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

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
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log out from the drawer and log in again (the push token is sent again); session expiry after
 * the server refuses the token refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {

    private BackendServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.signUpCompleteMember(server, "dana@example.com", "secret1");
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

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.newIntent(app)).setup();
        ((NavigationView) home.get().findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.logout, 0);
        assertFalse(AppState.getInstance(app).userExists());
        Intent intro = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(token, pushToken().getToken());
        assertFalse(pushToken().isSyncedWithServer());
        home.pause().stop().destroy();

        AppTestSupport.resetSingletons();  // a new process: only what was stored survives
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, LogInActivity.newIntent(app)).setup().get();
        ((ErrorHandlingTextInputLayout) login.findViewById(R.id.email_layout)).getEditText().setText("dana@example.com");
        ((ErrorHandlingTextInputLayout) login.findViewById(R.id.password_layout)).getEditText().setText("secret1");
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
        // an expired access token alone is renewed without the user noticing
        server.state().expireAccessTokens();
        assertEquals("Dana", UserService.getInstance().getOwnUser().blockingGet().getFirstName());
        assertTrue(AppState.getInstance(app).userExists());

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.newIntent(app)).setup();
        server.state().expireAccessTokens();
        server.state().revokeRefreshTokens();
        ((NavigationView) home.get().findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.payments, 0);
        Robolectric.buildActivity(com.talsanex.unified.ui.payments.PaymentsActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        AppTestSupport.waitUntil(() -> !AppState.getInstance(app).userExists());
        Intent intro = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertNotNull(intro);
        assertTrue(intro.getBooleanExtra("INTENT_EXTRA_SESSION_EXPIRED", false));

        Robolectric.buildActivity(IntroActivity.class, intro).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.session_expired_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private static PushToken pushToken() {
        return new SharedPersistence(CarmaRidePoolApp.getInstance().getKeyValuePersistence()).pushTokenPersistence.get();
    }
}
