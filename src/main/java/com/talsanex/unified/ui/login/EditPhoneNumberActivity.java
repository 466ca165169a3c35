/*
 * Lets the signed-in user change the phone number stored on their account. onCreate binds the
 * views, hands the activity to PhoneNumberViewUtil as a PhoneNumberContainer, prefills the country
 * and national number from the user held in AppState, and sets up a non-empty check on the number
 * field. Saving, from the button or from the keyboard's Done action, first validates. It then
 * either finishes at once when nothing changed or sends the new number through UserService and
 * finishes with RESULT_OK when the update completes. selectedPhoneCountry is shared state: it is
 * written through the container hook and read by save.
 */
package com.talsanex.unified.ui.login;

import android.app.Activity;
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

public class EditPhoneNumberActivity extends CarmaActivity implements PhoneNumberViewUtil.PhoneNumberContainer
{
     public static Intent newIntent(Context context)
     {
          return new Intent(context, EditPhoneNumberActivity.class);
     }

     
     @BindView(R.id.phone_country) EditText phoneCountryEditText;
     @BindView(R.id.phone_number_layout) ErrorHandlingTextInputLayout phoneNumberLayout;
     
     @Override
     public EditText getPhoneCountryEditText()
     {
          return phoneCountryEditText;
     }
     
     @Override
     public ErrorHandlingTextInputLayout getPhoneNumberLayout()
     {
          return phoneNumberLayout;
     }
     
     /**
      * Container hook that records the chosen country. save reads selectedPhoneCountry both to
      * compare against the stored phone and to send its ISO2 code.
      */
     @Override
     public void setSelectedPhoneCountry(Countries.Country country)
     {
          selectedPhoneCountry = country;
     }

     
     private Countries.Country selectedPhoneCountry;
     private Validations inputValidations;
     private User user;

     
     @Override
     protected void onCreate(Bundle savedInstanceState)
     {
          super.onCreate(savedInstanceState);
          
          setContentView(R.layout.lgn_edit_phone_activity);
          // Binding must follow setContentView so the views exist. It must also precede
          // PhoneNumberViewUtil.accept and populatePhoneNumber, which use the bound fields.
          ButterKnife.bind(this);
          setDisplayHomeAsUp();
          
          PhoneNumberViewUtil.accept(this);
          
          // save compares the entered values against the phone of this same user object.
          user = AppState.getInstance(this).getUser();
          populatePhoneNumber();
          phoneNumberLayout.getEditText().requestFocus();
          
          // Only the number field is validated; the country comes from the selection.
          inputValidations = InputLayoutValidations.validateThat(phoneNumberLayout, Validations.NOT_EMPTY);
     }
     
     private void populatePhoneNumber()
     {
          TelephoneNumber phone = user.getPhone();
          
          if (phone != null)
          {
               // If Countries does not know the stored ISO2 code, the country field is left as it
               // was, but the national number is still filled in.
               Countries.Country phoneCountry = Countries.getByIso2Code(user.getPhone().getCountryCodeIso2());
               if (phoneCountry != null)
               {
                    PhoneNumberViewUtil.selectPhoneCountry(this, phoneCountry);
               }
               
               phoneNumberLayout.setText(phone.getNational());
          }
     }
     
     @OnClick void onSaveButtonClicked()
     {
          save();
     }
     
     @OnEditorAction boolean onEditorAction(int actionId)
     {
          // save runs only for Done, because of the short-circuit. It returns true when validation
          // fails, which consumes the action and skips the default Done handling. On success it
          // returns false, so the default handling goes on.
          return (actionId == EditorInfo.IME_ACTION_DONE) && save();
     }
     
     // Returns true when validation failed, so the editor action is consumed
     private boolean save()
     {
          Analytics.trackEvent(Analytics.Selection.EDIT_PHONE_SCREEN_SAVE_CLICKED);
          if (inputValidations.validate())
          {
               TelephoneNumber oldPhone = user.getPhone();
               // If the country ISO2 code and the national text both match the stored phone, no
               // request is sent. For example, stored DE / 12345 with the same values entered
               // finishes straight away with RESULT_OK.
               if (oldPhone != null &&
                   selectedPhoneCountry.iso2Code.equals(oldPhone.getCountryCodeIso2()) &&
                   phoneNumberLayout.getText().equals(oldPhone.getNational()))
               {
                    setResult(Activity.RESULT_OK);
                    finish();
               }
               else
               {
                    // The request is composed with the base class's bindToLifecycleWithSpinner. On
                    // completion the screen closes with RESULT_OK, and errors go to handleError.
                    UserService.getInstance().updateUserPhone(selectedPhoneCountry.iso2Code, phoneNumberLayout.getText())
                               .compose(bindToLifecycleWithSpinner())
                               .subscribe(
                                   () ->
                                   {
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                   },
                                   this::handleError);
               }
               // False is returned as soon as the request has started, before its result is known.
               return false;
          }
          
          return true;
     }

     
     @Override
     public Analytics.Screen getScreen()
     {
          return Analytics.Screen.EDIT_PHONE;
     }
}
