/*
 * Exercises payment-card management. It opens the payments list from the Home drawer, fills the
 * add-card form key by key and from a card.io scan result, chooses the default card and deletes
 * one. It also checks that the form refuses bad input without making a server call. Screens are
 * built directly with Robolectric from the intents the list starts, and their results are fed back
 * with receiveResult. The helpers at the end type into fields and read the list's rows.
 */
package com.talsanex.unified.ui.payments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.service.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payment cards from the drawer: add a typed and a scanned card, set the default, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsJobTest extends AppTestSupport.CompleteMemberTestBase {

    @Test
    public void addTypedAndScannedCardsSetDefaultAndDelete() throws Exception {
        PaymentsActivity payments = Robolectric.buildActivity(PaymentsActivity.class,
                AppTestSupport.tapDrawerItem(openHome(), R.id.payments)).setup().get();
        // The member starts with no cards, so the empty text appears once the list has loaded.
        AppTestSupport.waitUntil(() -> payments.findViewById(R.id.payments_empty_text).getVisibility() == View.VISIBLE);

        payments.findViewById(R.id.payments_add_card_button).performClick();
        // The form is built from the same intent the list started, so its result can be handed
        // back against that intent in saveAndReturn.
        Intent addIntent = shadowOf(payments).getNextStartedActivity();
        AddCreditCardActivity add = Robolectric.buildActivity(AddCreditCardActivity.class, addIntent).setup().get();
        typeKeys(add, R.id.edit_card_number, "4242424242424242");
        // Keys typed one by one are grouped by the field into blocks of four, so 16 digits become
        // 19 characters.
        assertEquals("4242 4242 4242 4242", text(add, R.id.edit_card_number));
        // The name field arrives already filled, without any typing.
        assertEquals("Dana Rivera", text(add, R.id.edit_card_name));
        typeKeys(add, R.id.edit_date_month, "12");
        typeKeys(add, R.id.edit_date_year, "30");
        typeKeys(add, R.id.edit_cvv, "123");
        saveAndReturn(payments, addIntent, add, 1);
        // Rows show only the last four digits, and the first card added becomes the default.
        assertEquals("•••• 4242", rowNumber(payments, 0));
        assertTrue(isDefault(payments, 0));

        payments.findViewById(R.id.payments_scan_card_button).performClick();
        Intent scanIntent = shadowOf(payments).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scanIntent.getComponent().getClassName());
        // A scan result as card.io returns it: the number, expiry month 11 and year 2031, and no
        // CVV.
        Intent scanned = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("5555555555554444", 11, 2031, null, null, null));
        shadowOf(payments).receiveResult(scanIntent, CardIOActivity.RESULT_CARD_INFO, scanned);
        // After a scan the list starts the add form again, carrying the scanned values.
        addIntent = shadowOf(payments).getNextStartedActivity();
        add = Robolectric.buildActivity(AddCreditCardActivity.class, addIntent).setup().get();
        assertEquals("5555 5555 5555 4444", text(add, R.id.edit_card_number));
        // The four-digit year 2031 is shown as 31, and focus moves to the CVV, the field the scan
        // did not fill.
        assertEquals("31", text(add, R.id.edit_date_year));
        assertTrue(add.findViewById(R.id.edit_cvv).isFocused());
        typeKeys(add, R.id.edit_cvv, "321");
        saveAndReturn(payments, addIntent, add, 2);
        assertEquals("•••• 4444", rowNumber(payments, 1));
        // A second card does not take over the default.
        assertFalse(isDefault(payments, 1));

        rows(payments).getChildAt(1).performClick();
        // Tapping a row makes it the default. The wait checks both that the list still has two
        // rows and that the marker has moved.
        AppTestSupport.waitUntil(() -> rows(payments).getChildCount() == 2 && isDefault(payments, 1));
        assertFalse(isDefault(payments, 0));

        rows(payments).getChildAt(0).findViewById(R.id.payments_card_delete).performClick();
        // Deleting asks for confirmation; the positive button goes ahead, leaving only the 4444
        // card.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitUntil(() -> rows(payments).getChildCount() == 1);
        assertEquals("•••• 4444", rowNumber(payments, 0));
    }

    @Test
    public void invalidOrIncompleteCardsAreRefusedBeforeAnyRequest() throws Exception {
        AddCreditCardActivity add = Robolectric.buildActivity(AddCreditCardActivity.class,
                AddCreditCardActivity.createIntent(app, true)).setup().get();
        int[] fields = {R.id.edit_card_number, R.id.edit_date_month, R.id.edit_date_year, R.id.edit_cvv};
        add.findViewById(R.id.add_card_button).performClick();
        for (int id : fields) {
            // Saving an empty form colours all four fields error red. No dialog is shown at this
            // point, since the loop below expects the count to be 1 after its first refusal.
            assertEquals(ContextCompat.getColor(add, R.color.carma_red), ((EditText) add.findViewById(id)).getCurrentTextColor());
        }
        String[][] cards = {{"4242424242424241", "12", "30"}, {"4242424242424242", "12", "19"}};  // checksum, expired
        // Each card is typed afresh into cleared fields, and every refusal adds exactly one
        // dialog, so after card k the count is k+1.
        for (int k = 0; k < cards.length; k++) {
            String[] card = cards[k];
            for (int i = 0; i < fields.length; i++) {
                ((EditText) add.findViewById(fields[i])).setText("");
                // Index 3 is the CVV, which the card rows don't carry, so 123 is typed there.
                typeKeys(add, fields[i], i < 3 ? card[i] : "123");
            }
            AppTestSupport.tap(add, R.id.add_card_button);
            assertEquals(k + 1, ShadowDialog.getShownDialogs().size());
            assertEquals(add.getString(R.string.credit_management_card_not_valid), AppTestSupport.latestDialogMessage());
        }
        // Neither refused card reached the member's stored cards.
        assertTrue(UserService.getInstance().getCreditCards().blockingGet().isEmpty());
    }

    /**
     * Saves the form and waits for it to finish. It then hands the form's result code and intent
     * to the list as the answer to addIntent, and waits until the list shows the expected number
     * of cards.
     */
    private static void saveAndReturn(PaymentsActivity payments, Intent addIntent, AddCreditCardActivity add, int cards) throws Exception {
        add.findViewById(R.id.add_card_button).performClick();
        AppTestSupport.waitUntil(add::isFinishing);
        shadowOf(payments).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppTestSupport.waitUntil(() -> rows(payments).getChildCount() == cards);
    }

    /** Types the text one key at a time at the cursor, as the keyboard does. */
    private static void typeKeys(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        for (char c : text.toCharArray()) {
            // Inserting at the selection end follows the cursor when the field adds a separator,
            // so each later key lands after it; idle then lets posted UI work run.
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
        AppTestSupport.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ViewGroup rows(Activity payments) {
        return payments.findViewById(R.id.payments_cards_container);
    }

    private static String rowNumber(Activity payments, int index) {
        return AppTestSupport.text(rows(payments).getChildAt(index), R.id.payments_card_number);
    }

    private static boolean isDefault(Activity payments, int index) {
        // The default marker is a view inside the row, shown only on the default card.
        return rows(payments).getChildAt(index).findViewById(R.id.payments_card_default).getVisibility() == View.VISIBLE;
    }
}
