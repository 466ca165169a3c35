/*
 * Collects card details in five fields and sends the finished card to UserService. While the user
 * types, the card number stays grouped in fours and a matching brand logo is shown. The launch
 * intent may carry a card.io CreditCard and a flag saying whether the new card becomes the
 * default. If a card is given, onCreate copies it into the fields and focuses the first part still
 * missing. The card-number watcher callbacks share the recorded edit start and the skip flag with
 * setCardNumberTextSilentEvent, so they must run in before-then-on order. On success the result is
 * set to RESULT_OK and the screen closes.
 */
package com.talsanex.unified.ui.payments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.util.StringUtils;
import com.stripe.android.model.Card;

import io.card.payment.CreditCard;

import java.io.Serializable;
import java.util.Locale;

public class AddCreditCardActivity extends CarmaActivity {

    /**
     * Extra key for the optional CreditCard read in onCreate; only the second createIntent puts it
     * in the intent.
     */
    public static final String CARD_DATA_KEY = "card_data_key";
    private static final String EXTRA_DEFAULT_CARD_KEY = "intent_default_extra_key";

    @BindView(R.id.edit_card_number)
    ErrorHandlingEditText cardNumberEditText;

    @BindView(R.id.edit_card_name)
    ErrorHandlingEditText cardNameEditText;

    @BindView(R.id.edit_date_month)
    ErrorHandlingEditText dateMonthEditText;

    @BindView(R.id.edit_date_year)
    ErrorHandlingEditText dateYearEditText;

    @BindView(R.id.edit_cvv)
    ErrorHandlingEditText cvvEditText;

    @BindView(R.id.image_card_logo)
    ImageView cardLogoImageView;

    @BindView(R.id.add_card_button)
    Button addCardButton;

    @BindView(R.id.text_date_separator)
    TextView dateSeparatorTextView;

    /**
     * Opens an empty form; setAsDefault ends up in nextIsDefault and is passed on to
     * addCreditCard.
     */
    public static Intent createIntent(Context context, boolean setAsDefault) {
        Intent intent = new Intent(context, AddCreditCardActivity.class);
        intent.putExtra(EXTRA_DEFAULT_CARD_KEY, setAsDefault);
        return intent;
    }

    /**
     * Opens the form prefilled from creditCard; onCreate copies its number, name, expiry and CVV
     * into the fields.
     */
    public static Intent createIntent(Context context, CreditCard creditCard, boolean setAsDefault) {
        Intent intent = new Intent(context, AddCreditCardActivity.class);
        intent.putExtra(CARD_DATA_KEY, creditCard);
        intent.putExtra(EXTRA_DEFAULT_CARD_KEY, setAsDefault);
        return intent;
    }

    /**
     * Read once from the launch intent in onCreate; false when the extra is absent.
     */
    private boolean nextIsDefault = false;
    /**
     * Set just before the form rewrites the card number itself, so the watcher calls that this
     * rewrite triggers are ignored; onCardNumberChangeEvent clears it again.
     */
    private boolean skipNextTextChangeEvent = false;
    /**
     * Start index of the latest user edit in the card-number field, recorded before the change;
     * compared with the cursor to tell typing forward from other edits.
     */
    private int creditCardNumberCursorPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payments_add_credit_card_activity);
        setDisplayHomeAsUp();
        nextIsDefault = getIntent().getBooleanExtra(EXTRA_DEFAULT_CARD_KEY, false);

        ButterKnife.bind(this);

        CreditCard creditCard = getIntent().getParcelableExtra(CARD_DATA_KEY);

        if (creditCard != null) {
            cardNumberEditText.setText(creditCard.getFormattedCardNumber());
            cardNameEditText.setText(creditCard.cardholderName);

            // A two-digit month makes onMonthDateChangeEvent move focus to the year field. Clearing
            // that focus leaves the choice to the block below. A two-digit year does the same for
            // the CVV field.
            if (creditCard.expiryMonth > 0) {
                // The month is written without padding, so 7 gives "7" and keeps focus, while 11
                // gives "11" and moves focus to the year field.
                dateMonthEditText.setText(String.format(Locale.ENGLISH, "%d", creditCard.expiryMonth));
                dateYearEditText.clearFocus();
            }

            if (creditCard.expiryYear > 2000) {
                // Only the last two digits are shown: 2027 gives "27". A year such as 2005 gives
                // "5", which does not move focus.
                String yearText = String.format(Locale.ENGLISH, "%d", creditCard.expiryYear - 2000);
                dateYearEditText.setText(yearText);
                cvvEditText.clearFocus();
            }

            if (!StringUtils.isNullOrEmpty(creditCard.cvv)) {
                cvvEditText.setText(creditCard.cvv);
            }

            // Focus goes to the first expiry or CVV part still empty; with all of them present it
            // returns to the card number.
            if (creditCard.expiryMonth <= 0) {
                dateMonthEditText.requestFocus();
            } else if (creditCard.expiryYear <= 2000) {
                dateYearEditText.requestFocus();
            } else if (StringUtils.isNullOrEmpty(creditCard.cvv)) {
                cvvEditText.requestFocus();
            } else {
                cardNumberEditText.requestFocus();
            }
        }

        // Runs with or without prefill, so an empty name field gets the user's first and last name
        // through the string template.
        if (StringUtils.isNullOrEmpty(cardNameEditText.getText().toString())) {
            User user = AppState.getInstance(this).getUser();
            String placeholder = getString(
                    R.string.ch_recipient_placeholder,
                    user.getFirstName(),
                    user.getLastName()
            );
            cardNameEditText.setText(placeholder);
        }
    }

    /**
     * Called from the watcher's beforeTextChanged, so start is where the user's change begins in
     * the old text; setCardNumberTextSilentEvent later compares the cursor against it.
     */
    @OnTextChanged(R.id.edit_card_number)
    public void beforeCardNumberChange(
            CharSequence s,
            int start,
            int count,
            int after
    ) {
        if (skipNextTextChangeEvent) {
            return;
        }

        creditCardNumberCursorPosition = start;
    }

    @OnTextChanged(R.id.edit_card_number)
    public void onCardNumberChangeEvent(CharSequence input) {
        // The rewrite done in setCardNumberTextSilentEvent lands here once; clearing the flag lets
        // the next user edit through.
        if (skipNextTextChangeEvent) {
            skipNextTextChangeEvent = false;
            return;
        }

        String cardNumberInput = input.toString();

        // Deleting every character shows the placeholder logo and skips reformatting, since there
        // is nothing to group.
        if (cardNumberInput.length() == 0) {
            cardLogoImageView.setImageResource(R.drawable.credit_card_placeholder);
            return;
        }

        Drawable drawable = CarmaCreditCardUtil
                .getLogoDrawableFromNumber(this, cardNumberInput, false);
        cardLogoImageView.setImageDrawable(drawable);

        // The old raw length is passed so the helper can tell whether the cursor sat at the end:
        // "12345" becomes "1234 5" and the cursor moves from 5 to 6.
        String cardNumberWithSpaces = CarmaCreditCardUtil.getFormattedCardNumber(cardNumberInput);
        setCardNumberTextSilentEvent(cardNumberWithSpaces, cardNumberInput.length());
    }

    @OnTextChanged(R.id.edit_date_month)
    public void onMonthDateChangeEvent(CharSequence input) {
        // The separator uses the hint colour only while the month is empty; lengths above two
        // match no case and change nothing.
        switch (input.length()) {
            case 0:
                dateSeparatorTextView.setTextColor(ContextCompat.getColor(this, R.color.carma_grey_hints));
                break;
            case 1:
                dateSeparatorTextView.setTextColor(ContextCompat.getColor(this, R.color.carma_grey_primary));
                break;
            case 2:
                dateSeparatorTextView.setTextColor(ContextCompat.getColor(this, R.color.carma_grey_primary));
                dateYearEditText.requestFocus();
        }
    }

    @OnTextChanged(R.id.edit_date_year)
    public void onYearDateChangeEvent(CharSequence input) {
        // Two digits move focus on to the CVV, like the month field's jump to the year.
        if (input.length() == 2) {
            cvvEditText.requestFocus();
        }
    }

    @OnClick(R.id.add_card_button)
    public void createCard() {
        // Tracked on every tap, before validation, so attempts that fail validation are counted
        // too.
        Analytics.trackEvent(Analytics.Selection.ADD_CREDIT_CARD_OK_CLICKED);

        if (!validateFields()) {
            return;
        }

        // The group spaces added while typing are removed before the number reaches Stripe's Card.
        String cardNumber = cardNumberEditText.getText()
                .toString()
                .replaceAll("\\s", "");
        String cardName = cardNameEditText.getText().toString();
        // validateFields has already checked that both values parse; the year stays two-digit
        // here, e.g. 27.
        int expMonth = Integer.parseInt(dateMonthEditText.getText().toString());
        int expYear = Integer.parseInt(dateYearEditText.getText().toString());
        String cvv = cvvEditText.getText().toString();

        Card card = new Card(cardNumber, expMonth, expYear, cvv);
        card.setName(cardName);

        // Stripe's Card check covers what validateFields does not, such as the number itself; on
        // failure a dialog is shown and nothing is sent.
        if (!card.validateCard()) {
            createErrorDialogBuilder(R.string.credit_management_card_not_valid)
                    .title(R.string.credit_management_error_default_title)
                    .buildAndShow(this);
            return;
        }

        // Errors from the service show the same not-valid dialog through handleError.
        UserService.getInstance()
                .addCreditCard(card, nextIsDefault)
                .compose(bindToLifecycleWithSpinner())
                .subscribe(
                        this::onCreateCardSuccess,
                        e -> handleError(
                                e,
                                createErrorDialogBuilder(R.string.credit_management_card_not_valid)
                                        .title(R.string.credit_management_error_default_title)
                        )
                );
    }

    public void onCreateCardSuccess(Serializable data) {
        Intent intent = new Intent();
        // The caller reads the saved card from this key after RESULT_OK and finish return it.
        intent.putExtra("activity_result_data_key", data);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Checks only that the fields are filled and that month, year and CVV parse as integers. Every
     * failing field is marked, not just the first, and an empty field is marked twice, once for
     * being empty and once by its parse check. Since each mark scrolls to its own field, the view
     * ends on the last one marked: an empty month and CVV leave it on the CVV.
     */
    public boolean validateFields() {
        String cardNumber = cardNumberEditText.getText().toString();
        String dateMonth = dateMonthEditText.getText().toString();
        String dateYear = dateYearEditText.getText().toString();
        String cvv = cvvEditText.getText().toString();

        boolean validated = true;

        if (cardNumber.equals("")) {
            cardNumberEditText.highlightAsInvalid();
            validated = false;
        }
        if (dateMonth.equals("")) {
            dateMonthEditText.highlightAsInvalid();
            validated = false;
        }
        if (dateYear.equals("")) {
            dateYearEditText.highlightAsInvalid();
            validated = false;
        }
        if (cvv.equals("")) {
            cvvEditText.highlightAsInvalid();
            validated = false;
        }

        try {
            Integer.parseInt(dateMonth);
        } catch (NumberFormatException e) {
            dateMonthEditText.highlightAsInvalid();
            validated = false;
        }

        try {
            Integer.parseInt(dateYear);
        } catch (NumberFormatException e) {
            dateYearEditText.highlightAsInvalid();
            validated = false;
        }

        try {
            Integer.parseInt(cvv);
        } catch (NumberFormatException e) {
            cvvEditText.highlightAsInvalid();
            validated = false;
        }

        return validated;
    }

    /**
     * Rewrites the card number without reprocessing it, then places the cursor. lockCursorPosition
     * is the raw text length, so a cursor there was at the end and goes to the end of the new
     * text. Otherwise the old index is kept. If typing forward leaves the index just before a
     * group space, it steps past that space. Example: with "1234 5678" and "9" typed at 4, the
     * text becomes "1234 9567 8" and the cursor goes from 5 to 6, right after the 9.
     */
    private void setCardNumberTextSilentEvent(String newCardNumber, int lockCursorPosition) {
        // Set before setText so that the watcher calls made by setText itself are skipped.
        skipNextTextChangeEvent = true;

        // Taken from the text as the user left it, before setText replaces it.
        int cursorPosition = cardNumberEditText.getSelectionEnd();
        cardNumberEditText.setText(newCardNumber);

        if (cursorPosition == lockCursorPosition) {
            cursorPosition = newCardNumber.length();
        }

        // When typing forward, step over the space that separates digit groups
        if ((creditCardNumberCursorPosition < cursorPosition) &&
                (cursorPosition == 5 || cursorPosition == 10 || cursorPosition == 15 || cursorPosition == 20)) {
            cursorPosition++;
        }

        cardNumberEditText.setSelection(cursorPosition);
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before the screen closes.
        hideKeyboard();
        super.onBackPressed();
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.ADD_CREDIT_CARD;
    }
}
