/*
 * Sends a password recovery request for an email address. onCreate binds the email field and sets
 * up a valid-email check. The reset button and the keyboard's Done action both go through reset.
 * reset validates the field, calls UserService.recoverPassword with the entered address and, when
 * the request completes, shows EmailSentDialog naming that address. The activity is not finished
 * after a successful request, so the screen stays under the dialog.
 */
package com.talsanex.unified.ui.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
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

public class ForgotPasswordActivity extends CarmaActivity
{
     public static Intent newIntent(Context context)
     {
          return new Intent (context, ForgotPasswordActivity.class);
     }
     
     @BindView(R.id.email_layout) ErrorHandlingTextInputLayout emailInputLayout;
    
     private Validations inputValidations;
    
     @Override
     protected void onCreate(Bundle savedInstanceState)
     {
          super.onCreate (savedInstanceState);
    
          setContentView (R.layout.lgn_forgot_password_activity);
          ButterKnife.bind (this);
          setDisplayHomeAsUp ();
     
          // The single field must hold a valid email before any request is sent.
          inputValidations = InputLayoutValidations.validateThat(emailInputLayout, Validations.VALID_EMAIL);
     }
     
     @OnEditorAction boolean onEditorAction(int actionId)
     {
          // Done runs reset. The action is consumed only when validation fails, so a started
          // request leaves the default Done handling in place.
          return (actionId == EditorInfo.IME_ACTION_DONE) && reset();
     }
     
     @OnClick void onResetButtonClicked()
     {
          reset ();
     }
     
     // Returns true when validation failed, so the editor action is consumed
     private boolean reset()
     {
          Analytics.trackEvent (Analytics.Selection.FORGOT_PASSWORD_SCREEN_RESET_CLICKED);
          if (inputValidations.validate ())
          {
               // The address is captured before the request, so the dialog names what was sent
               // even if the field changes meanwhile.
               String email = emailInputLayout.getText ();
               // On completion the dialog is shown through the support fragment manager under the
               // tag "dialog". Errors go to handleError.
               UserService.getInstance().recoverPassword (email)
                        .compose(bindToLifecycleWithSpinner())
                        .subscribe(
                             () -> EmailSentDialog.create(email).show(getSupportFragmentManager (), "dialog"),
                             this::handleError
                        );
               // False is returned as soon as the request has started, before its result is known.
               return false;
          }
          
          return true;
     }
     
     /**
      * Confirmation dialog for the recovery email. The address travels in the fragment arguments,
      * which Android keeps when the fragment is recreated, so a restored dialog still has it.
      */
     public static class EmailSentDialog extends DialogFragment
     {
          public static DialogFragment create (String email)
          {
               Bundle args = new Bundle();
               args.putString ("email", email);
        
               EmailSentDialog dialogFragment = new EmailSentDialog();
               dialogFragment.setArguments (args);
        
               return dialogFragment;
          }
        
          @Override
          public Dialog onCreateDialog (Bundle savedInstanceState)
          {
               // Requires the arguments set by create.
               String email = getArguments ().getString ("email");
               // The positive button's empty handler adds no action; pressing it only dismisses
               // the dialog, as AlertDialog buttons do.
               return new AlertDialog.Builder(getActivity ())
                    .setTitle (R.string.email_sent_title)
                    .setMessage (getString (R.string.email_sent_text, email))
                    .setPositiveButton (
                         R.string.ok,
                         (dialog, which) ->
                         {
                         }
                    )
                    .create ();
          }
     }
    
     @Override
     public Analytics.Screen getScreen ()
     {
          return Analytics.Screen.FORGOT_PASSWORD;
     }
}
