package com.talsanex.unified.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.payments.AddCreditCardActivity;

/**
 * Sign-up step that offers adding a payment card now or later. Either way LoginScreenFlow then
 * opens the next step.
 */
public class SignupPaymentsActivity extends CarmaActivity {

    private static final int ADD_CARD_REQUEST_CODE = 1;

    public static Intent newIntent(Context context) {
        return new Intent(context, SignupPaymentsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lgn_signup_payments_activity);
        ButterKnife.bind(this);
    }

    void onAddCardButtonClicked(View view) {
        Analytics.trackEvent(Analytics.Selection.ADD_PAYMENT_DECIDER_SCREEN_ADD_CLICKED);
        // The first card becomes the default one.
        startActivityForResult(AddCreditCardActivity.createIntent(this, true), ADD_CARD_REQUEST_CODE);
    }

    void onSkipClick() {
        Analytics.trackEvent(Analytics.Selection.ADD_PAYMENT_DECIDER_SCREEN_NOT_NOW_CLICKED);
        // The skip is persisted first, so LoginScreenFlow sees the state past this step.
        AppState.getInstance(this).skipCreditCardStep();
        LoginScreenFlow.openNextActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved card has already moved AppState on (validCreditCardAdded). A cancel keeps the
        // user here.
        if (requestCode == ADD_CARD_REQUEST_CODE && resultCode == RESULT_OK) {
            LoginScreenFlow.openNextActivity(this);
        }
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.ADD_PAYMENT_DECIDER;
    }
}
