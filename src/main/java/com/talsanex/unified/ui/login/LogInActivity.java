/*
 * Email and password sign-in screen. onCreate binds both fields and chains a valid-email check
 * with a non-empty password check. The login button and the keyboard's Done action both call
 * login. login validates, sends the credentials through UserService and, once the login completes,
 * records the login event and hands off to LoginScreenFlow to open the next activity. The forgot
 * password button opens ForgotPasswordActivity.
 */
package com.talsanex.unified.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;
import com.talsanex.unified.ui.utils.InputLayoutValidations;
import com.talsanex.unified.ui.utils.Validations;

public class LogInActivity extends CarmaActivity
{
     public static Intent newIntent (Context context)
     {
          return new Intent (context, LogInActivity.class);
     }
    
     @BindView(R.id.email_layout) ErrorHandlingTextInputLayout emailInputLayout;
     @BindView(R.id.password_layout) ErrorHandlingTextInputLayout passwordInputLayout;
    
     private Validations inputValidations;

     @Override
     protected void onCreate (Bundle savedInstanceState)
     {
          super.onCreate (savedInstanceState);
    
          setContentView (R.layout.lgn_login_activity);
          ButterKnife.bind (this);
          setDisplayHomeAsUp ();
     
          // login sends nothing unless validate returns true for this combined rule set.
          inputValidations = InputLayoutValidations.validateThat (emailInputLayout, Validations.VALID_EMAIL)
               .and (passwordInputLayout, Validations.NOT_EMPTY);
     }
    
     @OnClick void onLoginButtonClicked ()
     {
          login ();
     }
     
     @OnEditorAction boolean onEditorAction(int actionId)
     {
          if (actionId == EditorInfo.IME_ACTION_DONE)
          {
               login ();
          }
          // Always false, so the default Done handling runs whether the login started or
          // validation failed.
          return false;
     }
     
     @OnClick void onForgotPasswordButtonClicked ()
     {
          Analytics.trackEvent(Analytics.Selection.LOGIN_SCREEN_FORGOT_PASSWORD_CLICKED);
          startActivity (ForgotPasswordActivity.newIntent (this));
     }
     
     private void login()
     {
          Analytics.trackEvent(Analytics.Selection.LOGIN_SCREEN_LOGIN_CLICKED);
          if (inputValidations.validate ())
          {
               // Field texts are read at the moment of sending. The request is composed with the
               // base class's bindToLifecycleWithSpinner, and errors go to handleError.
               UserService.getInstance().login (emailInputLayout.getText (), passwordInputLayout.getText ())
                          .compose(bindToLifecycleWithSpinner())
                          .subscribe (
                               () ->
                               {
                                    Analytics.trackEvent(Analytics.SingleEvent.LOGIN);
                                    // The analytics login event is recorded before moving on, so
                                    // it is tracked even if the next screen replaces this one.
                                    LoginScreenFlow.openNextActivity (this);
                               },
                               this::handleError
                          );
          }
     }
    
     @Override
     public Analytics.Screen getScreen ()
     {
          return Analytics.Screen.LOGIN;
     }
}
