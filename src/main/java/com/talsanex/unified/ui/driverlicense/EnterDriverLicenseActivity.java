/*
 * Collects a driver's name, birth date, US state and license number, checks them, and sends them
 * to the user service. onCreate binds the views and fills the fields from a license passed in the
 * intent, or from the stored user's names when none is passed. It then measures the checking panel
 * and builds the validation chain. Saving validates first; on success the panel slides into view,
 * pauses, slides back, and the activity finishes with RESULT_OK. The birth date is kept twice: the
 * Date field is what gets sent, and the formatted text is what gets validated. Gaining focus on
 * the date field opens a date picker whose dismissal moves focus to the state field, and closing
 * the state dialog moves focus on to the license number.
 */
package com.talsanex.unified.ui.driverlicense;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.DriverLicense;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;
import com.talsanex.unified.ui.utils.InputLayoutValidations;
import com.talsanex.unified.ui.utils.USStatesViewUtil;
import com.talsanex.unified.ui.utils.Validations;
import com.talsanex.unified.util.StringUtils;
import com.talsanex.unified.util.dates.TimeFormatter;
import com.talsanex.unified.util.ui.UI;
import com.talsanex.unified.util.ui.ViewMetrics;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EnterDriverLicenseActivity extends CarmaActivity implements USStatesViewUtil.USStatesChangedListener {

    /**
     * Key under which createIntent stores a serialized license and onCreate reads it back; it is
     * absent when no license was passed.
     */
    public static String INTENT_EXTRA_EXISTING_DATA = "INTENT_EXTRA_EXISTING_DATA";

    @BindView(R.id.first_name_layout)
    ErrorHandlingTextInputLayout firstNameLayout;
    @BindView(R.id.middle_name_layout)
    ErrorHandlingTextInputLayout middleNameLayout;
    @BindView(R.id.last_name_layout)
    ErrorHandlingTextInputLayout lastNameLayout;
    @BindView(R.id.date_of_birth_layout)
    ErrorHandlingTextInputLayout dateOfBirthLayout;
    @BindView(R.id.state_layout)
    ErrorHandlingTextInputLayout stateLayout;
    @BindView(R.id.license_number_layout)
    ErrorHandlingTextInputLayout licenseNumberLayout;
    @BindView(R.id.no_middlename_checkbox)
    CheckBox noMiddleNameCheckbox;
    @BindView(R.id.driver_license_checking_panel)
    LinearLayout checkingPanel;
    @BindView(R.id.enter_driver_license_container)
    LinearLayout driverLicenseContainer;

    /**
     * Measured height of the checking panel. It stays 0 until ViewMetrics reports back, and both
     * slide animations use its negative as the hidden position.
     */
    private int checkingPanelHeight = 0;
    AppState appState;
    Validations inputValidations;
    /**
     * Birth date sent with the license; null until it is set from an existing license or from the
     * picker.
     */
    private Date usersDateOfBirth;

    /**
     * A null license leaves out the extra, so the form prefills from the stored user instead.
     */
    public static Intent createIntent(Context context, DriverLicense existingLicense) {
        Intent intent = new Intent(context, EnterDriverLicenseActivity.class);
        if (existingLicense != null) {
            intent.putExtra(INTENT_EXTRA_EXISTING_DATA, existingLicense);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_license_enter_details);
        ButterKnife.bind(this);

        appState = AppState.getInstance(this);

        setDisplayHomeAsUp();
        // Keeps the soft keyboard closed when the screen opens, even though a text field may take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Registers this activity as the state listener for the state field; picks arrive through
        // onUSStateSelectionChanged.
        USStatesViewUtil.accept(this, stateLayout.getEditText());

        // getSerializableExtra returns null when the extra is absent, which populate treats as no
        // existing license.
        DriverLicense existingLicense = (DriverLicense) getIntent()
                .getSerializableExtra(INTENT_EXTRA_EXISTING_DATA);
        populate(existingLicense);

        // Must run before any save can animate, because animateCheckingPanel reads
        // checkingPanelHeight.
        setupCheckingPanel();

        // The middle-name rule reads the checkbox when validation runs, not when the rule is
        // built. With the box ticked, an empty middle name passes; with it unticked, an empty one
        // fails.
        inputValidations = InputLayoutValidations.validateThat(
                firstNameLayout, Validations.NOT_EMPTY
        ).and(middleNameLayout, s -> {
            boolean notEntered = noMiddleNameCheckbox.isChecked();
            if (notEntered) {
                return true;
            } else {
                return !s.isEmpty();
            }
        }).and(lastNameLayout, Validations.NOT_EMPTY
        ).and(dateOfBirthLayout, Validations.NOT_EMPTY
        ).and(stateLayout, Validations.NOT_EMPTY
        ).and(licenseNumberLayout, Validations.NOT_EMPTY
        );
    }

    /**
     * Copies only the non-empty parts of an existing license, so missing parts stay blank. Without
     * a license, only first and last name are prefilled from the stored user. The state is set
     * through onUSStateSelectionChanged, the same path a dialog pick takes.
     */
    private void populate(DriverLicense existingLicense) {
        if (existingLicense != null) {
            if (!StringUtils.isNullOrEmpty(existingLicense.getFirstName())) {
                firstNameLayout.setText(existingLicense.getFirstName());
            }
            if (!StringUtils.isNullOrEmpty(existingLicense.getMiddleName())) {
                middleNameLayout.setText(existingLicense.getMiddleName());
            }
            if (!StringUtils.isNullOrEmpty(existingLicense.getLastName())) {
                lastNameLayout.setText(existingLicense.getLastName());
            }
            if (existingLicense.getDateOfBirthAsDate() != null) {
                setDateOfBirth(existingLicense.getDateOfBirthAsDate());
            }
            if (!StringUtils.isNullOrEmpty(existingLicense.getRegion())) {
                onUSStateSelectionChanged(existingLicense.getRegion());
            }
            if (!StringUtils.isNullOrEmpty(existingLicense.getNumber())) {
                licenseNumberLayout.setText(existingLicense.getNumber());
            }
        } else {
            User user = AppState.getInstance(this).getUser();
            firstNameLayout.setText(user.getFirstName());
            lastNameLayout.setText(user.getLastName());
        }
    }

    /**
     * Updates the Date field and the displayed long-date text together so they stay in step; a
     * null date would throw at getTime.
     */
    public void setDateOfBirth(Date usersDateOfBirth) {
        this.usersDateOfBirth = usersDateOfBirth;
        this.dateOfBirthLayout.setText(TimeFormatter.toLongDate(usersDateOfBirth.getTime()));
    }

    @Override
    protected void onPause() {
        // Hides the keyboard before the activity leaves the foreground.
        hideKeyboard();
        super.onPause();
    }

    @OnClick
    public void onSaveCardClick() {
        // The click is tracked even when validation then fails.
        Analytics.trackEvent(Analytics.Selection.ADD_DRIVER_LICENSE_SCREEN_SAVE_CLICKED);
        if (!inputValidations.validate()) {
            return;
        }

        // Field texts are read at click time. The request is tied to the activity's lifecycle with
        // a spinner. Success starts the panel animation, and errors go to handleError.
        UserService.getInstance()
                .addDriverLicense(firstNameLayout.getText(),
                                  middleNameLayout.getText(),
                                  lastNameLayout.getText(),
                                  stateLayout.getText(),
                                  licenseNumberLayout.getText(),
                                  usersDateOfBirth)
                .compose(bindToLifecycleWithSpinner())
                .subscribe(this::animateCheckingPanel, this::handleError);
    }

    /**
     * Called when focus is gained and when it is lost; only a gain opens the picker.
     */
    @OnFocusChange
    void onFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            hideKeyboard();
            // The picker opens at the chosen birth date, or at today when none is set yet.
            Calendar calendar = Calendar.getInstance();
            if (usersDateOfBirth != null) {
                calendar.setTime(usersDateOfBirth);
            }
            // DatePicker months are zero-based, as GregorianCalendar expects, so they pass
            // straight through: picking 5 March 1990 gives year 1990, month 2 and day 5, at
            // midnight local time.
            DatePickerDialog dialog = new DatePickerDialog(this, (DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) -> setDateOfBirth(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime()),
                                                           calendar.get(Calendar.YEAR),
                                                           calendar.get(Calendar.MONTH),
                                                           calendar.get(Calendar.DAY_OF_MONTH));
            // Moving focus to the state field on dismiss means the date field must lose and regain
            // focus before the picker can open again.
            dialog.setOnDismissListener(dialogInterface -> {
                hideKeyboard();
                stateLayout.getEditText()
                           .requestFocus();
            });
            dialog.show();
        }
    }

    private void setupCheckingPanel() {
        // The callback reports the panel's height, and the panel is then shifted up by that amount
        // so it starts above its laid-out spot.
        ViewMetrics.getMetrics(checkingPanel, ((view, combinedHeight) -> {
            this.checkingPanelHeight = combinedHeight;
            checkingPanel.setY(-combinedHeight);
        }));
    }

    private void animateCheckingPanel() {
        // The form is disabled so nothing can be edited or saved again while the panel shows and
        // before the activity finishes.
        UI.disableView(this, driverLicenseContainer);
        checkingPanel.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0f);
        }

        // Two chained slides. The first goes down from the hidden offset to 0 and then waits the
        // configured pause. The second goes back up with no pause. The result is set and the
        // activity closes only after the second slide ends. With a height of 120, Y runs from -120
        // to 0, waits, then runs from 0 to -120.
        runAnimation(-checkingPanelHeight,
                     0,
                     UI.getDriverLicenseCheckingPanelPauseMS(),
                     () -> runAnimation(0,
                                        -checkingPanelHeight, 0,
                                        () -> {
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        }));
    }

    /**
     * Animates the panel's Y over the system long animation time, then waits endPause milliseconds
     * through postDelayed on the panel before running onEnd.
     */
    private void runAnimation(int fromYDelta, int toYDelta, int endPause, Runnable onEnd) {
        UI.animateY(checkingPanel, fromYDelta, toYDelta,
                    getResources().getInteger(android.R.integer.config_longAnimTime),
                    () -> checkingPanel.postDelayed(() -> {
                        // The delayed callback can arrive after the activity is destroyed; it then
                        // returns, so setResult and finish are not reached.
                        if (isDestroyed()) {
                            return;
                        }

                        if (onEnd != null) {
                            onEnd.run();
                        }
                    }, endPause));
    }

    @OnClick
    public void onNoMiddleNameCheckboxClick() {
        // Only hides or shows the middle-name field; its text is left as it is and is still read
        // on save.
        middleNameLayout.setVisibility(noMiddleNameCheckbox.isChecked() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onUSStateSelectionChanged(String usStateCode) {
        stateLayout.setText(usStateCode);
    }

    @Override
    public void onUSStatesDialogDismissed() {
        hideKeyboard();
        licenseNumberLayout.requestFocus();
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.ADD_DRIVER_LICENSE;
    }
}
