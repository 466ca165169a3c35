/*
 * Runs UserService against the test backend from BackendTestBase, whose server field exposes the
 * texted codes and lets a test expire or revoke tokens. Each test starts from signUpCompletely,
 * which leaves a fully logged-in member in AppState. The tests then check a relogin, the refresh
 * of an expired access token, the session ending when refresh is refused, and refused sign-up and
 * login. storedToken reads the persisted RefreshToken so its rotation can be compared with the
 * user's tokens.
 */
package com.talsanex.unified.service;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.talsanex.backend.BackendState;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.RefreshToken;
import com.talsanex.unified.model.User;
import com.talsanex.unified.ui.ApiErrorInfo;
import com.talsanex.unified.ui.login.IntroActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up, login and the OAuth session (refresh and expiry) through UserService and
 * CarmaApiService against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserServiceSessionTest extends AppTestSupport.BackendTestBase {

    private static final String EMAIL = "ana@example.com";
    private static final String PASSWORD = "secret123";

    private UserService userService;
    private AppState appState;

    @Before
    public void setUp() {
        userService = UserService.getInstance();
        appState = AppState.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Signs up, verifies the phone with the texted code and skips the optional steps. */
    private User signUpCompletely() {
        userService.signUp(EMAIL, PASSWORD, "Ana", "Lopez", "US", "2145550100").blockingAwait();
        User user = appState.getUser();
        assertTrue(user.getMemberId() > 0);
        // The username is the member id written as text, not the email.
        assertEquals(String.valueOf(user.getMemberId()), user.getUsername());
        assertNotNull(user.getDenaliOAuthAccessToken());
        assertNotNull(user.getDenaliOAuthRefreshToken());

        // Exactly one text message is sent, and its code is what verifyPhone takes; the two skips
        // that follow complete the remaining steps so isCompleteLoggedIn holds.
        List<BackendState.Message> sms = server.smsOutbox();
        assertEquals(1, sms.size());
        userService.verifyPhone(sms.get(0).code).blockingAwait();
        appState.skipCreditCardStep();
        appState.skipDriverLicenseStep();
        assertTrue(appState.isCompleteLoggedIn());
        return user;
    }

    private RefreshToken storedToken() {
        return userService.getUserPersistence().refreshTokenPersistence.get();
    }

    /**
     * Runs a blocking call that is expected to fail and turns its RuntimeException into
     * ApiErrorInfo's error info. The AssertionError thrown when the call succeeds is not a
     * RuntimeException, so the catch never swallows it.
     */
    private static ApiErrorInfo.ErrorInfo errorOf(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            return ApiErrorInfo.getErrorInfo(e);
        }
        throw new AssertionError("the call was not refused");
    }

    @Test
    public void signUpThenLogInAgain() {
        User signedUp = signUpCompletely();
        userService.logout();
        assertFalse(appState.userExists());

        userService.login(EMAIL, PASSWORD).blockingAwait();
        User user = appState.getUser();
        assertEquals(signedUp.getMemberId(), user.getMemberId());
        assertEquals(String.valueOf(signedUp.getMemberId()), user.getUsername());
        assertTrue(user.isPhoneVerified());
        // Each login issues a fresh access token, and the persisted token follows the one on the
        // user.
        assertNotEquals(signedUp.getDenaliOAuthAccessToken(), user.getDenaliOAuthAccessToken());
        assertEquals(user.getDenaliOAuthAccessToken(), storedToken().getAccess_token());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheCallRetried() {
        signUpCompletely();
        RefreshToken before = storedToken();
        server.state().expireAccessTokens();

        // The call succeeds although the access token has expired, because the refresh replaced
        // both the access token and the refresh token before the retry.
        User user = userService.getOwnUser().blockingGet();
        assertEquals(appState.getUser().getMemberId(), user.getMemberId());
        RefreshToken after = storedToken();
        assertNotEquals(before.getAccess_token(), after.getAccess_token());
        assertNotEquals(before.getRefresh_token(), after.getRefresh_token());

        // The new token is used from then on: no further refresh.
        userService.getOwnUser().blockingGet();
        // An unchanged stored token shows that the second call went through without another
        // refresh.
        assertEquals(after.getAccess_token(), storedToken().getAccess_token());
        assertTrue(appState.isCompleteLoggedIn());
    }

    @Test
    public void aRefusedRefreshEndsTheSession() {
        signUpCompletely();
        server.state().expireAccessTokens();
        server.state().revokeRefreshTokens();

        ApiErrorInfo.ErrorInfo error = errorOf(() -> userService.getOwnUser().blockingGet());
        // With both tokens unusable, the call fails with 7016, the member is removed, and
        // IntroActivity is started; on setup it shows the session-expired message in a dialog.
        assertEquals(7016, error.getErrorCode());
        assertFalse(appState.userExists());

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(IntroActivity.class, next).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.talsanex.unified.R.string.session_expired_error),
                message.getText().toString());
    }

    @Test
    public void takenEmailAndWrongPasswordAreRefused() {
        signUpCompletely();
        ApiErrorInfo.ErrorInfo taken = errorOf(() ->
                userService.signUp(" ANA@example.com", "other123", "Ana", "B", "US", "2145550101").blockingAwait());
        assertEquals(7002, taken.getErrorCode());
        assertTrue(taken.getErrorMessage().contains("already exists"));
        assertEquals(1, server.smsOutbox().size());

        userService.logout();
        ApiErrorInfo.ErrorInfo wrong = errorOf(() -> userService.login(EMAIL, "secret124").blockingAwait());
        // A wrong password gives 7001 and leaves no member stored.
        assertEquals(7001, wrong.getErrorCode());
        assertNotNull(wrong.getErrorMessage());
        assertFalse(appState.userExists());
    }
}
