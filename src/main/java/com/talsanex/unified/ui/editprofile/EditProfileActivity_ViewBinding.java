/*
 * Fills EditProfileActivity's view fields from a layout and sends clicks to its handlers. The
 * confirm-details button goes to onSave, and the change-password entry goes to
 * onChangePasswordClick. Both clickable views are kept so unbind can remove their listeners.
 * unbind clears the fields and those listeners and throws when it is called again.
 */
package com.talsanex.unified.ui.editprofile;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;

public class EditProfileActivity_ViewBinding implements Unbinder {
  private EditProfileActivity target;

  /**
   * The confirm-details button, kept to detach its click listener in unbind.
   */
  private View view2131296389;

  /**
   * The change-password view, kept to detach its click listener in unbind.
   */
  private View view2131296460;

  public EditProfileActivity_ViewBinding(final EditProfileActivity target, View source) {
    this.target = target;

    View view;
    target.firstNameLayout = Utils.findRequiredViewAsType(source, R.id.first_name_layout, "field 'firstNameLayout'", ErrorHandlingTextInputLayout.class);
    target.lastNameLayout = Utils.findRequiredViewAsType(source, R.id.last_name_layout, "field 'lastNameLayout'", ErrorHandlingTextInputLayout.class);
    target.emailLayout = Utils.findRequiredViewAsType(source, R.id.email_layout, "field 'emailLayout'", ErrorHandlingTextInputLayout.class);
    target.companyLayout = Utils.findRequiredViewAsType(source, R.id.company_layout, "field 'companyLayout'", ErrorHandlingTextInputLayout.class);
    target.positionLayout = Utils.findRequiredViewAsType(source, R.id.position_layout, "field 'positionLayout'", ErrorHandlingTextInputLayout.class);
    // A plain EditText rather than an input layout; it is the view the activity hands out through
    // getPhoneCountryEditText.
    target.phoneCountryEditText = Utils.findRequiredViewAsType(source, R.id.phone_country, "field 'phoneCountryEditText'", EditText.class);
    target.phoneNumberLayout = Utils.findRequiredViewAsType(source, R.id.phone_number_layout, "field 'phoneNumberLayout'", ErrorHandlingTextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.confirm_details_button, "method 'onSave'");
    view2131296389 = view;
    // Debouncing suppresses rapid repeated clicks, so a quick double tap on save sends one update.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSave();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_profile_change_password, "method 'onChangePasswordClick'");
    view2131296460 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangePasswordClick();
      }
    });
  }

  @Override
  public void unbind() {
    EditProfileActivity target = this.target;
    // The target is null after the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.firstNameLayout = null;
    target.lastNameLayout = null;
    target.emailLayout = null;
    target.companyLayout = null;
    target.positionLayout = null;
    target.phoneCountryEditText = null;
    target.phoneNumberLayout = null;

    // Listeners are detached before the references are dropped, so these views stop calling into
    // the activity.
    view2131296389.setOnClickListener(null);
    view2131296389 = null;
    view2131296460.setOnClickListener(null);
    view2131296460 = null;
  }
}
