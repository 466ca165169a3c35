/*
 * Fills in the sign-up form against the test backend. A valid form with Austria as the phone
 * country goes on to phone verification, and the number is texted in international form. Missing
 * or bad fields are marked, and nothing is sent until the form passes. A taken address is refused
 * by the server. The device's default locale is saved when the test is built and restored after
 * each test, because one test swaps it.
 */
package com.talsanex.unified.ui.login;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static com.talsanex.unified.AppTestSupport.*;
import static com.talsanex.unified.ui.login.LoginTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest extends AppTestSupport.BackendTestBase {

    /**
     * Captured when the test instance is created, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private Activity openSignUp() throws Exception {
        acceptTermsOfService();
        IntroActivity intro = (IntroActivity) launch();
        swipeToSignupPage(intro);
        tap(intro, R.id.signup_button);
        // The sign-up screen may start only after the tap's work has run, so the wait precedes
        // opening it.
        waitUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
        return open(intro);
    }

    private static void fillIn(Activity signUp, String email, String password) {
        type(signUp, R.id.first_name_layout, "Maria");
        type(signUp, R.id.last_name_layout, "Lopez");
        type(signUp, R.id.email_layout, email);
        type(signUp, R.id.password_layout, password);
        // The local form, with its leading zero and space, is turned into "+43 7700900123" on
        // screen and "+437700900123" in the text message once Austria is picked.
        type(signUp, R.id.phone_number_layout, "07700 900123");
    }

    @Test
    public void signUpLeadsToPhoneVerification() throws Exception {
        Activity signUp = openSignUp();
        fillIn(signUp, "maria@example.com", "s3cret");
        // The country field is opened with a real down-and-up touch, not a click call.
        touch(signUp.findViewById(R.id.phone_country));
        pickFromListDialog("Austria");
        tap(signUp, R.id.signup_button);
        waitUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);

        String verify = AppTestSupport.describeScreen(open(signUp));
        assertTrue(verify, verify.contains("sent by text message to +43 7700900123"));
        assertEquals("+437700900123", server.smsOutbox().get(0).to);
        User user = AppState.getInstance(signUp).getUser();
        // Austria is stored as the ISO code "AT" on the user the app keeps.
        assertEquals("Maria Lopez maria@example.com AT", user.getFirstName() + " " + user.getLastName() + " "
                + user.getEmail() + " " + user.getPhone().getCountryCodeIso2());
    }

    @Test
    public void badFieldsAreMarkedAndATakenEmailIsRefused() throws Exception {
        // A device locale without a country leaves the country to be picked.
        Locale.setDefault(Locale.ENGLISH);
        Activity signUp = openSignUp();
        tap(signUp, R.id.signup_button);
        // All six fields are marked, including the country, since the locale gave none.
        for (int id : new int[]{R.id.first_name_layout, R.id.last_name_layout, R.id.email_layout,
                R.id.password_layout, R.id.phone_country_layout, R.id.phone_number_layout}) {
            assertTrue(markedInvalid(signUp, id));
        }

        // The address lacks a domain ending and "abc" is refused as a password, while the names,
        // phone and country pass.
        fillIn(signUp, "maria@example", "abc");
        touch(signUp.findViewById(R.id.phone_country));
        pickFromListDialog("United States");
        tap(signUp, R.id.signup_button);
        assertTrue(markedInvalid(signUp, R.id.email_layout) && markedInvalid(signUp, R.id.password_layout));
        assertFalse(markedInvalid(signUp, R.id.first_name_layout) || markedInvalid(signUp, R.id.phone_country_layout));
        // No text message and no next screen: the form is not sent while any field is invalid.
        assertTrue(server.smsOutbox().isEmpty());
        assertNull(nextStartedClass(signUp));

        // Someone already has the address; Done on the keyboard sends the form as well.
        createAccount(server, "maria@example.com");
        type(signUp, R.id.email_layout, "maria@example.com");
        type(signUp, R.id.password_layout, "s3cret");
        ((EditText) signUp.findViewById(R.id.phone_number_edit_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The refusal comes from the server, so the screen stays where it is and starts nothing.
        assertEquals("Error: An account with this e-mail address already exists.", waitForShownDialogText());
        assertNull(nextStartedClass(signUp));
    }
}
