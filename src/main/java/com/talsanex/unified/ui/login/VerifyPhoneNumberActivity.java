/*
 * Screen where the user enters a four-character SMS code to confirm the phone number held by the
 * user in AppState. onCreate binds the views and formats the number once. That number goes to the
 * title, whose trailing link opens the phone editor, and to the footnote, whose middle link
 * resends the SMS. A successful edit comes back through onActivityResult and rebuilds both texts.
 * The Verify button and the keyboard Done action share verify, which checks the code length before
 * calling UserService and moving on through LoginScreenFlow.
 */
package com.talsanex.unified.ui.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;
import com.talsanex.unified.ui.utils.InputLayoutValidations;
import com.talsanex.unified.ui.utils.Validations;

import java.util.Locale;

public class VerifyPhoneNumberActivity extends CarmaActivity
{
   /**
    * Filled by VerifyPhoneNumberActivity_ViewBinding; its text is what verify sends.
    */
   @BindView(R.id.code_layout)
   ErrorHandlingTextInputLayout codeLayout;

   @BindView(R.id.text)
   TextView                     textView;
   @BindView(R.id.foot)
   TextView                     footTextView;

   /**
    * Set in onCreate and read by verify, so verification cannot run before onCreate.
    */
   private Validations          inputValidations;

   public static Intent newIntent( Context context )
   {
      return new Intent( context ,
                         VerifyPhoneNumberActivity.class );
   }

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.lgn_verify_phone_activity );
      // Must come before populateTitle and populateFootNote, which write into the bound text
      // views.
      ButterKnife.bind( this );
      String phoneNumber = formatPhoneNumber();
      populateTitle( phoneNumber );
      populateFootNote( phoneNumber );
      // Only the length is checked, so any four characters pass, while "123" or "12345" fail.
      inputValidations = InputLayoutValidations.validateThat( codeLayout ,
                                                              code -> code.length() == 4 );
   }

   private void populateTitle( String phoneNumber )
   {
      // The space ends the first part, which keeps it outside the clickable range that starts at
      // firstPart.length().
      String firstPart = getString( R.string.verification_hint ,
                                    phoneNumber ) + " ";
      String secondPart = getString( R.string.verification_hint_2 ) + ".";
      SpannableString text = new SpannableString( firstPart + secondPart );
      ClickableSpan editSpan = new NoUnderlineClickableSpan()
      {
         @Override
         public void onClick( View widget )
         {
            onEditPhoneNumberClicked();
         }
      };
      // For a first part of 30 characters and a second of 5, the link covers indexes 30 to 34,
      // because the end index 35 is exclusive.
      text.setSpan( editSpan ,
                    firstPart.length() ,
                    firstPart.length() + secondPart.length() ,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
      textView.setText( text );
      // ClickableSpan only receives taps once LinkMovementMethod is set; the transparent highlight
      // hides the colour drawn while the link is pressed.
      textView.setMovementMethod( LinkMovementMethod.getInstance() );
      textView.setHighlightColor( Color.TRANSPARENT );
   }

   private String formatPhoneNumber()
   {
      // Assumes the stored user and its phone are non-null; otherwise this throws
      // NullPointerException.
      final User user = AppState.getInstance( this )
                                .getUser();
      // Dial code 1 and national "5550100" give "+1 5550100"; Locale.ENGLISH keeps %d in ASCII
      // digits on any device locale.
      return String.format( Locale.ENGLISH ,
                            "+%d %s" ,
                            user.getPhone()
                                .getCountryDialCode() ,
                            user.getPhone()
                                .getNational() );
   }

   private void populateFootNote( String phoneNumber )
   {
      String firstPart = getString( R.string.no_sms_1 );
      // Here the space belongs to the clickable second part, unlike in the title.
      String secondPart = getString( R.string.no_sms_2 ) + " ";
      String thirdPart = getString( R.string.no_sms_3 );

      SpannableString text = new SpannableString( firstPart + secondPart + thirdPart );
      ForegroundColorSpan greySpan = new ForegroundColorSpan( ContextCompat.getColor( this ,
                                                                                      R.color.grey_secondary ) );
      StyleSpan boldSpan = new StyleSpan( Typeface.BOLD );
      // Grey and bold cover only the first part, and the third part keeps the view's default
      // style.
      text.setSpan( greySpan ,
                    0 ,
                    firstPart.length() ,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      text.setSpan( boldSpan ,
                    0 ,
                    firstPart.length() ,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      ClickableSpan resendSpan = new NoUnderlineClickableSpan()
      {
         @Override
         public void onClick( View widget )
         {
            // The lambda captures the number passed in when the footnote was built, so an edited
            // number needs the footnote rebuilt.
            onResendSmsClicked( phoneNumber );
         }
      };
      text.setSpan( resendSpan ,
                    firstPart.length() ,
                    firstPart.length() + secondPart.length() ,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
      footTextView.setText( text );
      footTextView.setMovementMethod( LinkMovementMethod.getInstance() );
      footTextView.setHighlightColor( Color.TRANSPARENT );
   }

   private void onResendSmsClicked( final String phoneNumber )
   {
      Analytics.trackEvent( Analytics.Selection.VERIFY_PHONE_SCREEN_RESEND_CLICKED );
      // The dialog appears only after the resend completes; a failure goes to handleError and
      // shows no dialog.
      UserService.getInstance()
                 .sendValidationSMS()
                 .compose( bindToLifecycleWithSpinner() )
                 .subscribe( () -> SMSSentDialog.create( phoneNumber )
                                                .show( getSupportFragmentManager() ,
                                                       "dialog" ) ,
                             this::handleError );
   }

   private void onEditPhoneNumberClicked()
   {
      Analytics.trackEvent( Analytics.Selection.VERIFY_PHONE_SCREEN_EDIT_CLICKED );
      Intent intent = EditPhoneNumberActivity.newIntent( this );
      // onActivityResult matches this request code 1, so the two must change together.
      startActivityForResult( intent ,
                              1 );
   }

   @Override
   protected void onActivityResult( int requestCode ,
                                    int resultCode ,
                                    Intent data )
   {
      switch ( requestCode )
      {
         case 1:
            // A cancelled edit leaves both texts unchanged.
            if ( resultCode == RESULT_OK )
            {
               // The title and the resend link's dialog both name the new number.
               String phoneNumber = formatPhoneNumber();
               populateTitle( phoneNumber );
               populateFootNote( phoneNumber );
            }
            break;
         default:
            super.onActivityResult( requestCode ,
                                    resultCode ,
                                    data );
      }
   }

   /**
    * The annotation carries no id; the binding class attaches this handler to verify_button.
    */
   @OnClick
   void onVerifyButtonClicked()
   {
      verify();
   }

   @OnEditorAction
   boolean onEditorAction( final int actionId )
   {
      // The && short-circuit means actions other than Done skip verify entirely (no analytics, no
      // request) and return false.
      return actionId == EditorInfo.IME_ACTION_DONE && verify();
   }

   /**
    * The attempt is tracked before validation, so invalid codes are counted too. Returns true when
    * validation fails and false once a request has been sent, and onEditorAction passes that back
    * as its handled flag.
    */
   private boolean verify()
   {
      Analytics.trackEvent( Analytics.Selection.VERIFY_PHONE_SCREEN_VERIFY_CLICKED );
      boolean isValid = inputValidations.validate();
      if ( isValid )
      {
         UserService.getInstance()
                    .verifyPhone( codeLayout.getText() )
                    .compose( bindToLifecycleWithSpinner() )
                    .subscribe( LoginScreenFlow.openNextActivityAction( this ) ,
                                this::handleError );
      }
      return !isValid;
   }

   @Override
   public Analytics.Screen getScreen()
   {
      return Analytics.Screen.VERIFY_PHONE;
   }

   /**
    * Confirms that an SMS was resent. Build it through create: the number travels in the arguments
    * Bundle under "phone", which the framework restores when it re-creates the fragment. A bare
    * constructor leaves getArguments null, and onCreateDialog then throws.
    */
   public static class SMSSentDialog extends DialogFragment
   {
      public static DialogFragment create( final String phoneNumber )
      {
         Bundle args = new Bundle();
         args.putString( "phone" ,
                         phoneNumber );
         DialogFragment dialogFragment = new SMSSentDialog();
         dialogFragment.setArguments( args );
         return dialogFragment;
      }

      @Override
      public Dialog onCreateDialog( Bundle savedInstanceState )
      {
         // The leading space separates the resent message from the number.
         String phoneSuffix = " " + getArguments().getString( "phone" );
         // The positive button's empty listener does nothing beyond the dismissal AlertDialog
         // performs on button clicks.
         return new AlertDialog.Builder( getActivity() ).setMessage( getString( R.string.sms_resent ) + phoneSuffix )
                                                        .setPositiveButton( getString( R.string.ok ) ,
                                                                            ( dialog ,
                                                                              which ) -> {
                                                                            } )
                                                        .create();
      }
   }

   /**
    * super applies the link colour and underline; the override turns off only the underline, so
    * the colour stays.
    */
   private abstract static class NoUnderlineClickableSpan extends ClickableSpan
   {
      @Override
      public void updateDrawState( TextPaint ds )
      {
         super.updateDrawState( ds );
         ds.setUnderlineText( false );
      }
   }
}
