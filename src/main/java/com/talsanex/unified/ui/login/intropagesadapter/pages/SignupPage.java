/*
 * The last intro page. When it comes fully into place, it stores a preference flag to skip the
 * intro, and it forwards its two button clicks to the hosting activity. The click handlers are
 * attached through ButterKnife's binding in setup.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.login.IntroActivity;

public class SignupPage extends IntroPage {

    public SignupPage(Context context) {
        super(context);
    }

    public SignupPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup() {
        ButterKnife.bind(this);
    }

    @Override
    public void onPageScrolled(float positionOffset) {
        // An offset of exactly 0 means the page is settled. Each such call writes the flag again,
        // and apply saves it without blocking.
        if (positionOffset == 0) {
            SharedPreferences sharedPreferences = getContext()
                    .getSharedPreferences("SIGNUP_PREFERENCE_STORE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("SIGNUP_PREFERENCE_SKIP_INTRO", true);
            editor.apply();
        }
    }

    /**
     * The handler casts the page's context, so it only works when that context is an
     * IntroActivity.
     */
    @OnClick(R.id.signup_button)
    void onSignUpButtonClick() {
        ((IntroActivity) getContext()).onSignUpButtonClick();
    }

    @OnClick(R.id.login_button)
    void onLoginButtonClick() {
        ((IntroActivity) getContext()).onLoginButtonClick();
    }

}
