/*
 * Tests the login and forgotten-password screens against the test backend. setUp creates an
 * account that signed up, verified its phone, skipped card and licence, and logged out, using the
 * password "secret1". One test resets the password with the e-mailed code and logs in with the new
 * one. The other checks field marking, the refusal of wrong credentials, and the error codes the
 * service returns for a bad reset code, mismatched passwords and a stale password.
 */
package com.talsanex.unified.ui.login;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.ApiErrorInfo;

import io.reactivex.Completable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.talsanex.unified.AppTestSupport.markedInvalid;
import static com.talsanex.unified.AppTestSupport.nextStartedClass;
import static com.talsanex.unified.AppTestSupport.shownDialogText;
import static com.talsanex.unified.AppTestSupport.waitForShownDialogText;
import static com.talsanex.unified.AppTestSupport.tap;
import static com.talsanex.unified.AppTestSupport.type;
import static com.talsanex.unified.AppTestSupport.waitUntil;
import static com.talsanex.unified.ui.login.LoginTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogInActivityTest extends AppTestSupport.BackendTestBase {

    @Before
    public void setUp() {
        createAccount(server, "ann@example.com");
    }

    /**
     * Reaches the login screen the way a user does: launch the intro, swipe to its last page and
     * tap Log in.
     */
    private Activity openLogIn() {
        IntroActivity intro = (IntroActivity) launch();
        swipeToSignupPage(intro);
        tap(intro, R.id.login_button);
        return open(intro);
    }

    @Test
    public void forgottenPasswordIsResetByEmailAndLoginGoesOnToTheCardStep() throws Exception {
        Activity logIn = openLogIn();
        tap(logIn, R.id.forgot_password_button);
        Activity forgot = open(logIn);
        type(forgot, R.id.email_layout, "ann@example.com");
        tap(forgot, R.id.reset_button);
        assertEquals("E-mail sent: We sent password reset instructions to ann@example.com.", waitForShownDialogText());

        // The reset code is taken from the first mail the backend sent. blockingAwait waits for
        // the confirmation and throws if the service refuses it.
        String code = server.emailOutbox().get(0).code;
        UserService.getInstance().confirmPassword(code, "n3wpass", "n3wpass").blockingAwait();
        logIn(logIn, "ann@example.com", "n3wpass");
        // peek leaves the intent in place, so nextStartedClass on the next line still reads it.
        waitUntil(() -> shadowOf(logIn).peekNextStartedActivity() != null);
        // The phone was verified before; no card was added yet.
        assertEquals(SignupPaymentsActivity.class.getName(), nextStartedClass(logIn));
    }

    @Test
    public void badInputIsMarkedAndWrongCredentialsOrResetCodesAreRefused() throws Exception {
        Activity logIn = openLogIn();
        // "ann@example" lacks a domain ending and the password is empty. Both are marked, and no
        // dialog appears because nothing reached the server.
        logIn(logIn, "ann@example", "");
        assertTrue(markedInvalid(logIn, R.id.email_layout) && markedInvalid(logIn, R.id.password_layout));
        assertNull(shownDialogText());

        // Done on the keyboard logs in too.
        type(logIn, R.id.email_layout, "ann@example.com");
        type(logIn, R.id.password_layout, "wrong1");
        ((EditText) logIn.findViewById(R.id.password_edit_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Error: The e-mail address or password is not correct.", waitForShownDialogText());
        // A refused login starts no next screen.
        assertNull(nextStartedClass(logIn));

        tap(logIn, R.id.forgot_password_button);
        Activity forgot = open(logIn);
        // Without an @ the address is marked locally, and no reset mail is sent.
        type(forgot, R.id.email_layout, "ann.example.com");
        tap(forgot, R.id.reset_button);
        assertTrue(markedInvalid(forgot, R.id.email_layout));
        assertTrue(server.emailOutbox().isEmpty());

        UserService service = UserService.getInstance();
        service.recoverPassword("ann@example.com").blockingAwait();
        String code = server.emailOutbox().get(0).code;
        // 7010 is returned for an unknown code; 7011 is returned for "n3wpass" against "n3wpas",
        // passwords that differ.
        assertEquals(7010, errorCode(service.confirmPassword("WRONG123", "n3wpass", "n3wpass")));
        assertEquals(7011, errorCode(service.confirmPassword(code, "n3wpass", "n3wpas")));
        // The code still works after those mistakes; the old password does not after the reset.
        service.confirmPassword(code, "n3wpass", "n3wpass").blockingAwait();
        // 7001 is what login returns when it is given the old password "secret1" after the reset.
        assertEquals(7001, errorCode(service.login("ann@example.com", "secret1")));
    }

    /**
     * On an RxJava Completable, blockingGet returns the error the call ended with, or null if it
     * completed. ApiErrorInfo reads the server's code from that error.
     */
    private static int errorCode(Completable call) {
        return ApiErrorInfo.getErrorInfo(call.blockingGet()).getErrorCode();
    }
}
