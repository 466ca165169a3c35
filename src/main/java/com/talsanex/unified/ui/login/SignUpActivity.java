package com.talsanex.unified.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.Countries;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;
import com.talsanex.unified.ui.utils.InputLayoutValidations;
import com.talsanex.unified.ui.utils.PhoneNumberViewUtil;
import com.talsanex.unified.ui.utils.Validations;

import java.util.Locale;

/**
 * Creates an account from name, email, password and phone. On success the user is logged in and
 * LoginScreenFlow opens the phone verification.
 */
public class SignUpActivity extends CarmaActivity implements PhoneNumberViewUtil.PhoneNumberContainer {

    public static Intent newIntent(Context context) {
        return new Intent(context, SignUpActivity.class);
    }

    @BindView(R.id.first_name_layout)
    ErrorHandlingTextInputLayout firstNameLayout;
    @BindView(R.id.last_name_layout)
    ErrorHandlingTextInputLayout lastNameLayout;
    @BindView(R.id.email_layout)
    ErrorHandlingTextInputLayout emailLayout;
    @BindView(R.id.password_layout)
    ErrorHandlingTextInputLayout passwordLayout;
    @BindView(R.id.phone_country_layout)
    ErrorHandlingTextInputLayout phoneCountryLayout;
    @BindView(R.id.phone_country)
    EditText phoneCountryEditText;
    @BindView(R.id.phone_number_layout)
    ErrorHandlingTextInputLayout phoneNumberLayout;

    /**
     * Set through the PhoneNumberContainer callback; its ISO2 code is sent as the phone country,
     * as EditPhoneNumberActivity does.
     */
    private Countries.Country selectedPhoneCountry;
    private Validations inputValidations;

    @Override
    public EditText getPhoneCountryEditText() {
        return phoneCountryEditText;
    }

    @Override
    public ErrorHandlingTextInputLayout getPhoneNumberLayout() {
        return phoneNumberLayout;
    }

    @Override
    public void setSelectedPhoneCountry(Countries.Country country) {
        selectedPhoneCountry = country;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lgn_signup_activity);
        ButterKnife.bind(this);
        setDisplayHomeAsUp();

        PhoneNumberViewUtil.accept(this);

        // The device's country is offered first; the picker changes it.
        Countries.Country localCountry = Countries.getByIso2Code(Locale.getDefault().getCountry());
        if (localCountry != null) {
            PhoneNumberViewUtil.selectPhoneCountry(this, localCountry);
        }

        // Every failing field is marked; the password rule is the one of ChangePasswordActivity.
        // The country field is empty until a country is picked, which keeps selectedPhoneCountry
        // non-null whenever validation passes.
        inputValidations = InputLayoutValidations.validateThat(
                firstNameLayout, Validations.NOT_EMPTY
        ).and(lastNameLayout, Validations.NOT_EMPTY
        ).and(emailLayout, Validations.VALID_EMAIL
        ).and(passwordLayout, s -> s.length() >= 4
        ).and(phoneCountryLayout, Validations.NOT_EMPTY
        ).and(phoneNumberLayout, Validations.NOT_EMPTY
        );
    }

    @OnClick
    void onSignUpButtonClicked() {
        signUp();
    }

    @OnEditorAction
    boolean onEditorAction(int actionId) {
        // Done on the keyboard runs sign-up. The action is consumed only when validation failed.
        return (actionId == EditorInfo.IME_ACTION_DONE) && signUp();
    }

    // Returns true when validation failed, so the editor action is consumed
    private boolean signUp() {
        Analytics.trackEvent(Analytics.Selection.SIGNUP_SCREEN_SIGNUP_CLICKED);
        if (!inputValidations.validate()) {
            return true;
        }

        UserService.getInstance()
                   .signUp(emailLayout.getText(),
                           passwordLayout.getText(),
                           firstNameLayout.getText(),
                           lastNameLayout.getText(),
                           selectedPhoneCountry.iso2Code,
                           phoneNumberLayout.getText())
                   .compose(bindToLifecycleWithSpinner())
                   .subscribe(
                           () -> {
                               Analytics.trackEvent(Analytics.SingleEvent.SIGNUP);
                               LoginScreenFlow.openNextActivity(this);
                           },
                           this::handleError);
        return false;
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.SIGNUP;
    }
}
