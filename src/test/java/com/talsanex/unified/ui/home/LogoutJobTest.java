/*
 * Drives a complete member through logout and session expiry, checking the push token stored on
 * the device and the screen the app ends on. The first test syncs a token through the instance-id
 * service and logs out from Home's drawer. It then simulates a restart with resetSingletons and
 * logs in again, so that Home sends the unsynced token once more. The second test expires access
 * tokens and revokes refresh tokens on the test server, then opens Payments. Its request cannot be
 * renewed, so the app drops the user and returns to the intro, where a session-expired dialog is
 * shown.
 */
package com.talsanex.unified.ui.home;

import android.content.ComponentName;
import android.content.Intent;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.fcm.CarmaFirebaseInstanceIdService;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.login.IntroActivity;
import com.talsanex.unified.ui.login.LogInActivity;
import com.talsanex.unified.ui.login.LoginTestSteps;
import com.talsanex.unified.ui.payments.PaymentsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.talsanex.unified.AppTestSupport.storedPushToken;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log out from the drawer and log in again (the push token is sent again); session expiry after
 * the server refuses the token refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest extends AppTestSupport.CompleteMemberTestBase {

    @Test
    public void logoutKeepsThePushTokenUnsyncedAndTheNextLoginSendsIt() throws Exception {
        // a member with a card and a licence goes straight to Home when logging in again
        AppTestSupport.addDefaultCard("4242424242424242");
        addDriverLicense();
        // Starting the service once gives the app a token to send. The wait below returns only
        // when the stored token reports itself synced, so the token read next is the one the
        // server holds.
        Robolectric.buildService(CarmaFirebaseInstanceIdService.class).create().startCommand(0, 1);
        AppTestSupport.waitUntil(() -> storedPushToken().isSyncedWithServer());
        String token = storedPushToken().getToken();

        Intent intro = AppTestSupport.tapDrawerItem(openHome(), R.id.logout);
        assertFalse(AppState.getInstance(app).userExists());
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // Masking with the flag isolates the clear-task bit. A nonzero result means the intro
        // replaces the whole task, so Back cannot return to a logged-out Home.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logout keeps the same token but clears its synced mark, which is how the next login
        // knows to send it again.
        assertEquals(token, storedPushToken().getToken());
        assertFalse(storedPushToken().isSyncedWithServer());

        AppTestSupport.resetSingletons();  // a new process: only what was stored survives
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, LogInActivity.newIntent(app)).setup().get();
        LoginTestSteps.logIn(login, "dana@example.com", "secret1");
        // The login screen finishes itself once it hands on. Waiting for that ensures the next
        // started activity exists before it is read.
        AppTestSupport.waitUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Logging in alone does not resend the token; it turns synced only after Home is set up on
        // the next line.
        assertFalse(storedPushToken().isSyncedWithServer());
        Robolectric.buildActivity(HomeActivity.class, next).setup();
        AppTestSupport.waitUntil(() -> storedPushToken().isSyncedWithServer());
        assertEquals(token, storedPushToken().getToken());
    }

    @Test
    public void refusedTokenRefreshEndsTheSessionOnTheIntro() throws Exception {
        // This first expiry is the control case: the call below still succeeds, because a valid
        // refresh token renews the access token.
        server.state().expireAccessTokens();  // an expired access token alone is renewed unnoticed
        assertEquals("Dana", UserService.getInstance().getOwnUser().blockingGet().getFirstName());

        HomeActivity home = openHome();
        server.state().expireAccessTokens();
        server.state().revokeRefreshTokens();
        ActivityController<PaymentsActivity> payments = Robolectric.buildActivity(PaymentsActivity.class,
                AppTestSupport.tapDrawerItem(home, R.id.payments)).setup();
        // A one-element array lets the lambda keep the intent it found, since a lambda can capture
        // only effectively final locals.
        Intent[] started = new Intent[1];
        // Each poll removes one started intent. Any that are not the intro are dropped until the
        // intro shows up or the wait ends.
        AppTestSupport.waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && new ComponentName(app, IntroActivity.class).equals(started[0].getComponent()));
        Intent intro = started[0];
        payments.pause().stop().destroy();  // the intro clears the task
        // This extra is what makes the intro show the session-expired dialog that is checked after
        // setup.
        assertTrue(intro.getBooleanExtra("INTENT_EXTRA_SESSION_EXPIRED", false));
        assertFalse(AppState.getInstance(app).userExists());
        Robolectric.buildActivity(IntroActivity.class, intro).setup();
        // Runs posted work so the dialog is on screen before its message is read.
        AppTestSupport.idle();
        assertEquals(app.getString(R.string.session_expired_error), AppTestSupport.latestDialogMessage());
    }
}
