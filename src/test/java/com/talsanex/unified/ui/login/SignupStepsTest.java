/*
 * Drives the sign-up steps that come after phone verification, using Robolectric against the
 * backend. One test adds a card and a driver licence and lands on Home with both flags set on the
 * stored user. The other backs out of card entry, skips both steps and still finishes fully logged
 * in. Each step screen is opened from the one before it, and returnResult passes a child screen's
 * result back to its parent before the next screen is opened from that parent.
 */
package com.talsanex.unified.ui.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.talsanex.unified.AppTestSupport.*;
import static com.talsanex.unified.ui.login.LoginTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The card and licence steps that follow phone verification on sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupStepsTest extends AppTestSupport.BackendTestBase {

    @Before
    public void setUp() {
        // Every test starts from the same point: terms accepted and a verified user stored on the
        // server.
        acceptTermsOfService();
        storeVerifiedUser(server, "ann@example.com");
    }

    /**
     * Sets the whole text in one call on the EditText itself, unlike type(), which is given the id
     * of the field's layout.
     */
    private static void typeInto(Activity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    @Test
    public void cardAndLicenceAddedThenHome() throws Exception {
        Activity payments = launch();
        tap(payments, R.id.add_card_button);
        Activity addCard = open(payments);
        typeInto(addCard, R.id.edit_card_number, "4242424242424242");
        // The expiry is typed as month 12 and two-digit year 30.
        typeInto(addCard, R.id.edit_date_month, "12");
        typeInto(addCard, R.id.edit_date_year, "30");
        typeInto(addCard, R.id.edit_cvv, "123");
        tap(addCard, R.id.add_card_button);
        // The form finishes itself once the card is saved, and only then is its result handed back
        // to the payments step.
        waitUntil(addCard::isFinishing);
        returnResult(payments, addCard);

        Activity licence = open(payments);
        assertTrue(licence instanceof SignupDriverLicenseActivity);
        tap(licence, R.id.add_license_button);
        pickFromListDialog("Enter");
        Activity enter = open(licence);
        tap(enter, R.id.no_middlename_checkbox);
        touch(enter.findViewById(R.id.date_of_birth_edit_text));
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 2, 5);
        // The positive button confirms the date, and the list dialog that follows is answered with
        // TX.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        pickFromListDialog("TX");
        type(enter, R.id.license_number_layout, "12345678");
        tap(enter, R.id.verify_license);
        waitUntilAdvancingClock(enter::isFinishing);
        returnResult(licence, enter);

        Activity home = open(licence);
        // Home must be open and not finishing, and the stored user must carry the flags that both
        // steps set.
        assertTrue(home instanceof HomeActivity && !home.isFinishing());
        assertTrue(AppState.getInstance(home).getUser().isCreditCardAdded());
        assertTrue(AppState.getInstance(home).getUser().isDriverLicenseAdded());
    }

    @Test
    public void leavingTheCardScreenStaysOnTheStepAndBothStepsCanBeSkipped() throws Exception {
        Activity payments = launch();
        tap(payments, R.id.add_card_button);
        Activity addCard = open(payments);
        // Backing out of the card form returns to the payments step, which neither finishes nor
        // starts another screen.
        addCard.onBackPressed();
        returnResult(payments, addCard);
        assertTrue(!payments.isFinishing());
        assertNull(nextStartedClass(payments));

        tap(payments, R.id.not_now_button);
        Activity licence = open(payments);
        assertTrue(licence instanceof SignupDriverLicenseActivity);
        // Skipping the licence as well goes straight to Home, and the login counts as complete
        // even though no card was added.
        tap(licence, R.id.not_now_button);
        assertEquals(HomeActivity.class.getName(), nextStartedClass(licence));
        assertTrue(AppState.getInstance(licence).isCompleteLoggedIn());
        assertTrue(!AppState.getInstance(licence).getUser().isCreditCardAdded());
    }
}
