package com.talsanex.unified.ui.login;

import android.app.Activity;

import com.talsanex.unified.model.AppState;
import com.talsanex.unified.ui.home.HomeActivity;

import io.reactivex.functions.Action;

/**
 * Opens the screen that fits the current AppState and finishes the calling activity. Every step
 * of sign-up and login ends here, so the order of the steps lives in AppState alone.
 */
public class LoginScreenFlow {

    private LoginScreenFlow() {
    }

    /**
     * The caller is always finished. HomeActivity relies on this: it calls here from onCreate
     * before setContentView, and finishing there skips its callbacks that expect bound views.
     */
    public static void openNextActivity(Activity activity) {
        AppState.getInstance(activity).accept(new AppState.StateVisitor() {
            @Override
            public void onNoUserState(AppState.NoUserState state) {
                activity.startActivity(IntroActivity.newIntent(activity));
            }

            @Override
            public void onPhoneNotVerifiedState(AppState.PhoneNotVerifiedState state) {
                activity.startActivity(VerifyPhoneNumberActivity.newIntent(activity));
            }

            @Override
            public void onAddCreditCardStep(AppState.AddCreditCardStep state) {
                activity.startActivity(SignupPaymentsActivity.newIntent(activity));
            }

            @Override
            public void onAddDriverLicenseStep(AppState.AddDriverLicenseStep state) {
                activity.startActivity(SignupDriverLicenseActivity.newIntent(activity));
            }

            @Override
            public void onCompleteLoggedIn(AppState.CompleteLoggedIn state) {
                activity.startActivity(HomeActivity.newIntent(activity));
            }
        });
        activity.finish();
    }

    /**
     * For use as the completion of a subscribe, e.g. after the phone is verified.
     */
    public static Action openNextActivityAction(Activity activity) {
        return () -> openNextActivity(activity);
    }
}
