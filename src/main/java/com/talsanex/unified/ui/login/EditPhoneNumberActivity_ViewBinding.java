/*
 * Wires EditPhoneNumberActivity's views and listeners for ButterKnife. The constructor fills the
 * two bound fields, attaches a debounced click listener to the save button that calls
 * onSaveButtonClicked, and forwards editor actions from the phone number text field to
 * onEditorAction. unbind reverses all of this and may run only once; a second call throws
 * IllegalStateException.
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

public class EditPhoneNumberActivity_ViewBinding implements Unbinder {
  private EditPhoneNumberActivity target;

  private View viewSave;

  private View viewPhoneNumberEditText;

  @UiThread
  public EditPhoneNumberActivity_ViewBinding(final EditPhoneNumberActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails, using the quoted description, when the id is missing from the
    // layout or the view has another type.
    target.phoneCountryEditText = Utils.findRequiredViewAsType(source, R.id.phone_country, "field 'phoneCountryEditText'", EditText.class);
    target.phoneNumberLayout = Utils.findRequiredViewAsType(source, R.id.phone_number_layout, "field 'phoneNumberLayout'", ErrorHandlingTextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.save, "method 'onSaveButtonClicked'");
    viewSave = view;
    // The debouncing listener ignores repeated clicks delivered in quick succession, so a double
    // tap does not start two saves.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSaveButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.phone_number_edit_text, "method 'onEditorAction'");
    viewPhoneNumberEditText = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The activity's return value is passed straight back: true consumes the editor action.
        return target.onEditorAction(actionId);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditPhoneNumberActivity target = this.target;
    // target doubles as the bound flag. It is cleared first, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.phoneCountryEditText = null;
    target.phoneNumberLayout = null;

    // Listeners are removed before the view references are dropped, so the views no longer call
    // into the activity.
    viewSave.setOnClickListener(null);
    viewSave = null;
    ((TextView) viewPhoneNumberEditText).setOnEditorActionListener(null);
    viewPhoneNumberEditText = null;
  }
}
