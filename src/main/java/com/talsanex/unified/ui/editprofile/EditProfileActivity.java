/*
 * Shows the stored user's profile for editing and saves changes through the user service.
 * populateFields copies name, email, job title, employer and phone into the fields. Phone country
 * handling is given to PhoneNumberViewUtil, which receives this activity as its container; the
 * chosen country reaches this activity through setSelectedPhoneCountry. Saving validates email,
 * names and phone, then requires a chosen country. It compares every field with the stored user
 * and sends an update only when something differs; otherwise it just closes. A button opens the
 * password change screen.
 */
package com.talsanex.unified.ui.editprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Countries;
import com.talsanex.unified.model.TelephoneNumber;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;
import com.talsanex.unified.ui.utils.InputLayoutValidations;
import com.talsanex.unified.ui.utils.PhoneNumberViewUtil;
import com.talsanex.unified.ui.utils.Validations;

public class EditProfileActivity extends CarmaActivity implements PhoneNumberViewUtil.PhoneNumberContainer {

    @BindView(R.id.first_name_layout)
    ErrorHandlingTextInputLayout firstNameLayout;
    @BindView(R.id.last_name_layout)
    ErrorHandlingTextInputLayout lastNameLayout;
    @BindView(R.id.email_layout)
    ErrorHandlingTextInputLayout emailLayout;
    @BindView(R.id.company_layout)
    ErrorHandlingTextInputLayout companyLayout;
    @BindView(R.id.position_layout)
    ErrorHandlingTextInputLayout positionLayout;
    @BindView(R.id.phone_country)
    EditText phoneCountryEditText;
    @BindView(R.id.phone_number_layout)
    ErrorHandlingTextInputLayout phoneNumberLayout;

    private Validations inputValidations;

    /**
     * Country for the phone number, set through setSelectedPhoneCountry; while it is null, onSave
     * will not save.
     */
    private Countries.Country selectedPhoneCountry;

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, EditProfileActivity.class);
    }

    @Override
    public EditText getPhoneCountryEditText() {
        return phoneCountryEditText;
    }

    @Override
    public ErrorHandlingTextInputLayout getPhoneNumberLayout() {
        return phoneNumberLayout;
    }

    @Override
    public void setSelectedPhoneCountry(Countries.Country selectedPhoneCountry) {
        this.selectedPhoneCountry = selectedPhoneCountry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_profile_activity);
        ButterKnife.bind(this);
        
        setDisplayHomeAsUp();
        // Zero enter and exit animations, so the screen appears without a transition.
        overridePendingTransition(0, 0);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Hands the phone views to the helper before populateFields, which selects the stored
        // country through the same helper.
        PhoneNumberViewUtil.accept(this);

        populateFields();

        // Company and position have no rule, so they may be left empty.
        inputValidations = InputLayoutValidations.validateThat(
                    emailLayout, Validations.VALID_EMAIL
                ).and(firstNameLayout, Validations.NOT_EMPTY
                ).and(lastNameLayout, Validations.NOT_EMPTY
                ).and(phoneNumberLayout, Validations.NOT_EMPTY
                );
    }

    @OnClick
    void onSave() {
        Analytics.trackEvent(Analytics.Selection.PROFILE_SCREEN_SAVE_CLICKED);
        if (!inputValidations.validate()) {
            return;
        }
        // A user with no stored phone has no country until one is picked, so the picker opens.
        if (selectedPhoneCountry == null) {
            phoneCountryEditText.requestFocus();
            return;
        }

        User user = AppState.getInstance(this).getUser();

        String firstName = firstNameLayout.getText();
        String lastName = lastNameLayout.getText();
        String email = emailLayout.getText();
        String countryCodeIso2 = selectedPhoneCountry.iso2Code;
        String phoneNumber = phoneNumberLayout.getText();
        String company = companyLayout.getText();
        String position = positionLayout.getText();
        // True when any field differs from the stored user. A null employer or job title compares
        // as an empty string, so an empty field matches it. A user with no stored phone always
        // counts as updated, because the null check makes the whole conjunction false. For
        // example, with identical names, email and phone but the company changed from "" to
        // "Shop", the result is true.
        final boolean userPropertiesUpdated = !(
                firstName.equals(user.getFirstName())
             && lastName.equals(user.getLastName())
             && user.getPhone() != null && countryCodeIso2.equals(user.getPhone().getCountryCodeIso2())
             && phoneNumber.equals(user.getPhone().getNational())
             && email.equals(user.getEmail())
             && company.equals(user.getEmployerName() == null ? "" : user.getEmployerName())
             && position.equals(user.getJobTitle() == null ? "" : user.getJobTitle()));

        // Nothing changed, so the screen closes without a request.
        if (!userPropertiesUpdated) {
            finish();
            return;
        }

        // All fields are sent, not only the changed ones. The screen closes on success and stays
        // open on error.
        UserService.getInstance()
                   .updateMember(firstName, lastName, email,
                                 selectedPhoneCountry.iso2Code,
                                 phoneNumber, company, position)
                   .compose(bindToLifecycleWithSpinner())
                   .subscribe(this::finish, this::handleError);
    }

    private void populateFields() {
        User user = AppState.getInstance(this).getUser();
        firstNameLayout.setText(user.getFirstName());
        lastNameLayout.setText(user.getLastName());
        TelephoneNumber telephoneNumber = user.getPhone();
        // A user with no stored phone gets empty phone fields.
        if (telephoneNumber != null) {
            // The country is looked up from the stored ISO-2 code and selected through the helper
            // before the national number is filled in.
            Countries.Country country = Countries.getByIso2Code(telephoneNumber.getCountryCodeIso2());
            PhoneNumberViewUtil.selectPhoneCountry(this, country);
            phoneNumberLayout.setText(telephoneNumber.getNational());
        }
        emailLayout.setText(user.getEmail());
        positionLayout.setText(user.getJobTitle());
        companyLayout.setText(user.getEmployerName());
    }

    @OnClick
    public void onChangePasswordClick() {
        Analytics.trackEvent(Analytics.Selection.PROFILE_SCREEN_CHANGE_PASSWORD_CLICKED);
        // Opens the password screen on top of this one, which stays beneath it.
        startActivity(ChangePasswordActivity.newIntent(this));
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.PROFILE;
    }
}
