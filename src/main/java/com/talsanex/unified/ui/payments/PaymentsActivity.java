package com.talsanex.unified.ui.payments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.CarmaCreditCard;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.List;

/**
 * Lists the member's payment cards. A tap on a card makes it the default one, each row can remove
 * its card, and new cards are typed or scanned with card.io into AddCreditCardActivity.
 */
public class PaymentsActivity extends CarmaActivity {

    private static final int ADD_CARD_REQUEST_CODE = 1;
    private static final int SCAN_CARD_REQUEST_CODE = 2;

    public static Intent createIntent(Context context) {
        return new Intent(context, PaymentsActivity.class);
    }

    private final UserService userService = UserService.getInstance();

    private LinearLayout cardsContainer;
    private TextView emptyTextView;

    /**
     * Null until the first successful load.
     */
    private List<CarmaCreditCard> creditCards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payments_activity);
        setDisplayHomeAsUp();

        cardsContainer = findViewById(R.id.payments_cards_container);
        emptyTextView = findViewById(R.id.payments_empty_text);
        findViewById(R.id.payments_add_card_button).setOnClickListener(view -> onAddCardClick());
        findViewById(R.id.payments_scan_card_button).setOnClickListener(view -> onScanCardClick());

        loadCreditCards();
    }

    private void loadCreditCards() {
        userService.getCreditCards()
                   .compose(bindToLifecycleWithSpinner())
                   .subscribe(this::showCreditCards, this::handleError);
    }

    private void showCreditCards(List<CarmaCreditCard> cards) {
        creditCards = cards;
        cardsContainer.removeAllViews();
        emptyTextView.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (CarmaCreditCard card : cards) {
            View row = inflater.inflate(R.layout.payments_card_row, cardsContainer, false);
            ImageView logo = row.findViewById(R.id.payments_card_logo);
            TextView number = row.findViewById(R.id.payments_card_number);
            TextView defaultMark = row.findViewById(R.id.payments_card_default);

            // getCardType is null for brands the server codes do not map; that shows the
            // placeholder.
            logo.setImageDrawable(CarmaCreditCardUtil.getLogoDrawable(this, card.getCardType(), true));
            number.setText(getString(R.string.payments_card_number, card.getLast4Numbers()));
            defaultMark.setVisibility(card.isDefaultZoomCreditCard() ? View.VISIBLE : View.GONE);

            row.setOnClickListener(view -> {
                if (!card.isDefaultZoomCreditCard()) {
                    setDefaultCreditCard(card);
                }
            });
            row.findViewById(R.id.payments_card_delete).setOnClickListener(view -> confirmDelete(card));
            cardsContainer.addView(row);
        }
    }

    private void setDefaultCreditCard(CarmaCreditCard card) {
        userService.setDefaultCreditCard(card)
                   .compose(bindToLifecycleWithSpinner())
                   .subscribe(this::loadCreditCards, this::handleError);
    }

    private void confirmDelete(CarmaCreditCard card) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.payments_delete_card_title)
                .setMessage(getString(R.string.payments_delete_card_message, card.getLast4Numbers()))
                .setPositiveButton(R.string.payments_delete_card_button, (dialog, which) -> deleteCreditCard(card))
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }

    private void deleteCreditCard(CarmaCreditCard card) {
        userService.deleteCreditCard(card)
                   .compose(bindToLifecycleWithSpinner())
                   .subscribe(this::loadCreditCards, this::handleError);
    }

    private void onAddCardClick() {
        Analytics.trackEvent(Analytics.Selection.PAYMENTS_SCREEN_SETUP_CLICKED);
        startActivityForResult(AddCreditCardActivity.createIntent(this, newCardBecomesDefault()), ADD_CARD_REQUEST_CODE);
    }

    private void onScanCardClick() {
        Analytics.trackEvent(Analytics.Selection.PAYMENTS_SCREEN_SETUP_CLICKED);
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        // The scanned card opens in AddCreditCardActivity, which asks for whatever the scan left
        // out, so card.io neither insists on fields nor shows its own confirmation.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
        startActivityForResult(scanIntent, SCAN_CARD_REQUEST_CODE);
    }

    /**
     * Booking needs a default card, so a new card is made the default one when none is: no cards
     * yet (or not loaded) or none marked default.
     */
    private boolean newCardBecomesDefault() {
        if (creditCards == null) {
            return true;
        }
        for (CarmaCreditCard card : creditCards) {
            if (card.isDefaultZoomCreditCard()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_CARD_REQUEST_CODE) {
            // The saved card also comes back under "activity_result_data_key"; the list is loaded
            // again so the default marks match the server.
            if (resultCode == RESULT_OK) {
                loadCreditCards();
            }
        } else if (requestCode == SCAN_CARD_REQUEST_CODE) {
            // card.io answers with its own result codes; a scan result is present only when a card
            // was read.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scannedCard = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                startActivityForResult(AddCreditCardActivity.createIntent(this, scannedCard, newCardBecomesDefault()),
                                       ADD_CARD_REQUEST_CODE);
            }
        }
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.PAYMENTS;
    }
}
