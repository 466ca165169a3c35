/*
 * Binds SignUpActivity's seven form views to its fields and routes the sign-up button and the
 * phone number field's editor action to the activity's methods. The constructor finds every view
 * in the source view and keeps the two views that got listeners. unbind then clears the activity's
 * fields and detaches both listeners. It must follow the constructor and may run once.
 */
package com.talsanex.unified.ui.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;

/**
 * Wires the form fields of SignUpActivity, its sign-up button and the Done action of the phone
 * number field.
 */
public class SignUpActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; that null is what a second unbind detects.
   */
  private SignUpActivity target;

  /**
   * Kept only so unbind can remove its click listener.
   */
  private View viewSignupButton;

  private View viewPhoneNumberEditText;

  @UiThread
  public SignUpActivity_ViewBinding(final SignUpActivity target, View source) {
    this.target = target;

    View view;
    // The required-view lookups throw if the id is missing from the layout or has another type.
    target.firstNameLayout = Utils.findRequiredViewAsType(source, R.id.first_name_layout, "field 'firstNameLayout'", ErrorHandlingTextInputLayout.class);
    target.lastNameLayout = Utils.findRequiredViewAsType(source, R.id.last_name_layout, "field 'lastNameLayout'", ErrorHandlingTextInputLayout.class);
    target.emailLayout = Utils.findRequiredViewAsType(source, R.id.email_layout, "field 'emailLayout'", ErrorHandlingTextInputLayout.class);
    target.passwordLayout = Utils.findRequiredViewAsType(source, R.id.password_layout, "field 'passwordLayout'", ErrorHandlingTextInputLayout.class);
    target.phoneCountryLayout = Utils.findRequiredViewAsType(source, R.id.phone_country_layout, "field 'phoneCountryLayout'", ErrorHandlingTextInputLayout.class);
    // A plain EditText, unlike the layout fields; SignUpActivity hands it out as the
    // PhoneNumberContainer's country field.
    target.phoneCountryEditText = Utils.findRequiredViewAsType(source, R.id.phone_country, "field 'phoneCountryEditText'", EditText.class);
    target.phoneNumberLayout = Utils.findRequiredViewAsType(source, R.id.phone_number_layout, "field 'phoneNumberLayout'", ErrorHandlingTextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.signup_button, "method 'onSignUpButtonClicked'");
    viewSignupButton = view;
    // Debounced, so a double tap sends one sign-up request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSignUpButtonClicked();
      }
    });
    // Only this field's Done action triggers sign-up; the other fields get no editor listener
    // here.
    view = Utils.findRequiredView(source, R.id.phone_number_edit_text, "method 'onEditorAction'");
    viewPhoneNumberEditText = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The KeyEvent is dropped and only the action id is passed on; the activity returns true,
        // consuming the action, when Done was pressed and validation failed.
        return target.onEditorAction(actionId);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SignUpActivity target = this.target;
    // A second unbind throws instead of passing unnoticed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity holds no views, so any later use of these fields meets null.
    target.firstNameLayout = null;
    target.lastNameLayout = null;
    target.emailLayout = null;
    target.passwordLayout = null;
    target.phoneCountryLayout = null;
    target.phoneCountryEditText = null;
    target.phoneNumberLayout = null;

    // Detaching the listeners stops the views from holding on to the activity.
    viewSignupButton.setOnClickListener(null);
    viewSignupButton = null;
    ((TextView) viewPhoneNumberEditText).setOnEditorActionListener(null);
    // Both listener views are released, so this binding object keeps no views either.
    viewPhoneNumberEditText = null;
  }
}
