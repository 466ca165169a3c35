package com.talsanex.unified.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.ui.driverlicense.DriverLicenseBaseActivity;

/**
 * Sign-up step that offers adding a driver license (typed or scanned) now or later. Either way
 * LoginScreenFlow then opens the next screen.
 */
public class SignupDriverLicenseActivity extends DriverLicenseBaseActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, SignupDriverLicenseActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lgn_signup_driver_license_activity);

        findViewById(R.id.add_license_button).setOnClickListener(view -> {
            Analytics.trackEvent(Analytics.Selection.ADD_LICENSE_DECIDER_SCREEN_ADD_CLICKED);
            driverLicenseClicked();
        });
        findViewById(R.id.not_now_button).setOnClickListener(view -> {
            Analytics.trackEvent(Analytics.Selection.ADD_LICENSE_DECIDER_SCREEN_NOT_NOW_CLICKED);
            // The skip is persisted first, so LoginScreenFlow sees the state past this step.
            AppState.getInstance(this).skipDriverLicenseStep();
            LoginScreenFlow.openNextActivity(this);
        });
    }

    /**
     * The saved license has already moved AppState on (driverLicenseAdded).
     */
    @Override
    protected void onDriverLicenseAdded() {
        LoginScreenFlow.openNextActivity(this);
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.ADD_LICENSE_DECIDER;
    }
}
