package com.talsanex.unified.ui.login;

import android.app.Activity;
import android.widget.TextView;

import com.talsanex.backend.BackendServer;
import com.talsanex.backend.BackendState;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.talsanex.unified.AppTestSupport.nextStartedClass;
import static com.talsanex.unified.AppTestSupport.shownDialogText;
import static com.talsanex.unified.AppTestSupport.waitUntil;
import static com.talsanex.unified.ui.login.LoginTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneNumberActivityTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        storeSignedUpUser("ann@example.com");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(backend);
    }

    private BackendState.Message lastSms() {
        List<BackendState.Message> sms = backend.smsOutbox();
        return sms.get(sms.size() - 1);
    }

    @Test
    public void numberIsChangedThenVerifiedWithTheResentCode() throws Exception {
        Activity verify = launch();
        tapLink(verify.findViewById(R.id.text), "Edit number");
        Activity edit = open(verify);
        type(edit, R.id.phone_number_layout, "4695550188");
        tap(edit, R.id.save);
        waitUntil(edit::isFinishing);
        returnResult(verify, edit);
        assertTrue(((TextView) verify.findViewById(R.id.text)).getText().toString().contains("+1 (469) 555-0188"));

        tapLink(verify.findViewById(R.id.foot), "Send it again");
        waitUntil(() -> shownDialogText() != null);
        assertTrue(shownDialogText().endsWith("We sent a new code to +1 (469) 555-0188"));
        assertEquals("+14695550188", lastSms().to);
        type(verify, R.id.code_layout, lastSms().code);
        tap(verify, R.id.verify_button);
        waitUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals(SignupPaymentsActivity.class.getName(), nextStartedClass(verify));
    }

    @Test
    public void shortOrWrongCodesAndEmptyOrUnchangedNumbers() throws Exception {
        Activity verify = launch();
        type(verify, R.id.code_layout, "123");
        tap(verify, R.id.verify_button);
        assertTrue(markedInvalid(verify, R.id.code_layout));
        assertNull(shownDialogText());

        type(verify, R.id.code_layout, lastSms().code.equals("0000") ? "0001" : "0000");
        tap(verify, R.id.verify_button);
        waitUntil(() -> shownDialogText() != null);
        assertEquals("Error: The verification code is not correct.", shownDialogText());
        assertNull(nextStartedClass(verify));

        tapLink(verify.findViewById(R.id.text), "Edit number");
        Activity edit = open(verify);
        type(edit, R.id.phone_number_layout, "");
        tap(edit, R.id.save);
        assertTrue(markedInvalid(edit, R.id.phone_number_layout));
        assertTrue(!edit.isFinishing());

        // The stored number typed again closes the screen without a request (and a new SMS).
        type(edit, R.id.phone_number_layout, "(214) 555-0123");
        tap(edit, R.id.save);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(1, backend.smsOutbox().size());
    }
}
