/*
 * Lets the user change their password. onCreate binds the views and builds the checks: the current
 * password must be filled, the new one must be at least 4 characters, and the repeat must equal
 * the new one. Clicking update runs these checks and, if they pass, sends the current and new
 * passwords to the user service. The screen closes on success, and errors go to handleError.
 */
package com.talsanex.unified.ui.editprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;
import com.talsanex.unified.ui.utils.InputLayoutValidations;
import com.talsanex.unified.ui.utils.Validations;

public class ChangePasswordActivity extends CarmaActivity {

    @BindView(R.id.current_password_layout)
    ErrorHandlingTextInputLayout currentPasswordLayout;
    @BindView(R.id.new_password_layout)
    ErrorHandlingTextInputLayout newPasswordLayout;
    @BindView(R.id.new_password_repeat_layout)
    ErrorHandlingTextInputLayout newPasswordRepeatLayout;

    private Validations inputValidations;

    public static Intent newIntent(Context context) {
        return new Intent(context, ChangePasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_profile_change_password_activity);
        ButterKnife.bind(this);

        setDisplayHomeAsUp();

        // The repeat rule reads newPasswordLayout when validation runs, so it compares against the
        // latest new password. A new password of "abc" fails the length rule. "abcd" with a repeat
        // of "abce" fails the repeat rule.
        inputValidations = InputLayoutValidations.validateThat(
                currentPasswordLayout, Validations.NOT_EMPTY
        ).and(newPasswordLayout, s -> s.length() >= 4)
         .and(newPasswordRepeatLayout, s -> s.equals(newPasswordLayout.getText()));
    }

    @OnClick
    public void onUpdateClick() {
        // Tracked before validation, so failed attempts are counted too.
        Analytics.trackEvent(Analytics.Selection.CHANGE_PASSWORD_SCREEN_SAVE);
        if (!inputValidations.validate()) {
            return;
        }

        // Sent only when all three checks pass; the spinner shows until the request completes.
        UserService.getInstance()
                   .changePassword(currentPasswordLayout.getText(), newPasswordLayout.getText())
                   .compose(bindToLifecycleWithSpinner())
                   .subscribe(this::finish, this::handleError);
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.CHANGE_PASSWORD;
    }
}
