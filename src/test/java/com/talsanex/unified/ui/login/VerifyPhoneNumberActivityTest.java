/*
 * Tests the phone-verification screen for a user stored as signed up. The first test changes the
 * number through the edit screen, asks for a new code and verifies with the code the server
 * texted. The second covers the input checks on the code and on the number. The code is always
 * read back from the server's SMS outbox with lastTextMessage and is never written into the test.
 * A correct code leads to the payments step of sign-up, while a wrong or short code keeps the user
 * on this screen.
 */
package com.talsanex.unified.ui.login;

import android.app.Activity;
import android.widget.TextView;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.talsanex.unified.AppTestSupport.lastTextMessage;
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
public class VerifyPhoneNumberActivityTest extends AppTestSupport.BackendTestBase {

    @Before
    public void setUp() {
        storeSignedUpUser("ann@example.com");
    }

    @Test
    public void numberIsChangedThenVerifiedWithTheResentCode() throws Exception {
        Activity verify = launch();
        // tapLink presses the link with that text inside the TextView, and the edit screen it
        // starts is opened from verify.
        tapLink(verify.findViewById(R.id.text), "Edit number");
        Activity edit = open(verify);
        type(edit, R.id.phone_number_layout, "4695550188");
        tap(edit, R.id.save);
        waitUntil(edit::isFinishing);
        returnResult(verify, edit);
        // The ten typed digits come back formatted with country code +1 and the area code in
        // brackets.
        assertTrue(((TextView) verify.findViewById(R.id.text)).getText().toString().contains("+1 (469) 555-0188"));

        tapLink(verify.findViewById(R.id.foot), "Send it again");
        // Resending shows a dialog naming the new number, and the SMS goes to its +14695550188
        // form; the code from that message is then typed in.
        assertTrue(waitForShownDialogText().endsWith("We sent a new code to +1 (469) 555-0188"));
        assertEquals("+14695550188", lastTextMessage(server).to);
        type(verify, R.id.code_layout, lastTextMessage(server).code);
        tap(verify, R.id.verify_button);
        // Verification finishes asynchronously, so the test waits for a started activity before
        // checking which one it is.
        waitUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals(SignupPaymentsActivity.class.getName(), nextStartedClass(verify));
    }

    @Test
    public void shortOrWrongCodesAndEmptyOrUnchangedNumbers() throws Exception {
        Activity verify = launch();
        type(verify, R.id.code_layout, "123");
        // Three digits are refused on the spot: the field is marked invalid and no dialog appears.
        tap(verify, R.id.verify_button);
        assertTrue(markedInvalid(verify, R.id.code_layout));
        assertNull(shownDialogText());

        // Whatever code was sent, a different four-digit code is typed: 0001 if the real code is
        // 0000, otherwise 0000, so the server always gets a wrong code.
        type(verify, R.id.code_layout, lastTextMessage(server).code.equals("0000") ? "0001" : "0000");
        tap(verify, R.id.verify_button);
        assertEquals("Error: The verification code is not correct.", waitForShownDialogText());
        // A rejected code starts no further screen.
        assertNull(nextStartedClass(verify));

        tapLink(verify.findViewById(R.id.text), "Edit number");
        Activity edit = open(verify);
        type(edit, R.id.phone_number_layout, "");
        tap(edit, R.id.save);
        // An empty number is marked invalid, and the edit screen stays open.
        assertTrue(markedInvalid(edit, R.id.phone_number_layout));
        assertTrue(!edit.isFinishing());

        // The stored number typed again closes the screen without a request (and a new SMS).
        type(edit, R.id.phone_number_layout, "(214) 555-0123");
        tap(edit, R.id.save);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The outbox still holds a single message, the one whose code was read earlier.
        assertEquals(1, server.smsOutbox().size());
    }
}
