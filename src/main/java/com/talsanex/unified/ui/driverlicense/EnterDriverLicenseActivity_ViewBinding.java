/*
 * Fills EnterDriverLicenseActivity's view fields from a layout and sends click and focus events to
 * its handlers. The constructor looks up each required view in source, casting it to the declared
 * type. It keeps the three views that carry listeners so unbind can remove those listeners. unbind
 * clears the activity's fields and listeners and works only once; a second call throws.
 */
package com.talsanex.unified.ui.driverlicense;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;

public class EnterDriverLicenseActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; set to null by unbind, which is how a second unbind is
   * detected.
   */
  private EnterDriverLicenseActivity target;

  /**
   * The no-middle-name checkbox, kept so unbind can remove its click listener.
   */
  private View view2131296674;

  /**
   * The save button, kept to detach its click listener in unbind.
   */
  private View view2131296869;

  /**
   * The date-of-birth text field, kept to detach its focus listener in unbind.
   */
  private View view2131296423;

  public EnterDriverLicenseActivity_ViewBinding(final EnterDriverLicenseActivity target, View source) {
    this.target = target;

    View view;
    target.checkingPanel = Utils.findRequiredViewAsType(source, R.id.driver_license_checking_panel, "field 'checkingPanel'", LinearLayout.class);
    target.firstNameLayout = Utils.findRequiredViewAsType(source, R.id.first_name_layout, "field 'firstNameLayout'", ErrorHandlingTextInputLayout.class);
    target.middleNameLayout = Utils.findRequiredViewAsType(source, R.id.middle_name_layout, "field 'middleNameLayout'", ErrorHandlingTextInputLayout.class);
    target.lastNameLayout = Utils.findRequiredViewAsType(source, R.id.last_name_layout, "field 'lastNameLayout'", ErrorHandlingTextInputLayout.class);
    target.dateOfBirthLayout = Utils.findRequiredViewAsType(source, R.id.date_of_birth_layout, "field 'dateOfBirthLayout'", ErrorHandlingTextInputLayout.class);
    target.stateLayout = Utils.findRequiredViewAsType(source, R.id.state_layout, "field 'stateLayout'", ErrorHandlingTextInputLayout.class);
    target.licenseNumberLayout = Utils.findRequiredViewAsType(source, R.id.license_number_layout, "field 'licenseNumberLayout'", ErrorHandlingTextInputLayout.class);
    // The checkbox is found once and serves both as a field and as a click source, so a plain
    // lookup is followed by a separate cast.
    view = Utils.findRequiredView(source, R.id.no_middlename_checkbox, "field 'noMiddleNameCheckbox' and method 'onNoMiddleNameCheckboxClick'");
    target.noMiddleNameCheckbox = Utils.castView(view, R.id.no_middlename_checkbox, "field 'noMiddleNameCheckbox'", CheckBox.class);
    view2131296674 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoMiddleNameCheckboxClick();
      }
    });
    target.driverLicenseContainer = Utils.findRequiredViewAsType(source, R.id.enter_driver_license_container, "field 'driverLicenseContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.verify_license, "method 'onSaveCardClick'");
    view2131296869 = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks, so a quick double tap on save
    // starts one request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveCardClick();
      }
    });
    // Only a focus listener is set on the date field. Both gaining and losing focus reach
    // onFocusChanged, which acts only on a gain.
    view = Utils.findRequiredView(source, R.id.date_of_birth_edit_text, "method 'onFocusChanged'");
    view2131296423 = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChanged(p1);
      }
    });
  }

  @Override
  public void unbind() {
    EnterDriverLicenseActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so any later unbind call throws.
    this.target = null;

    target.checkingPanel = null;
    target.firstNameLayout = null;
    target.middleNameLayout = null;
    target.lastNameLayout = null;
    target.dateOfBirthLayout = null;
    target.stateLayout = null;
    target.licenseNumberLayout = null;
    target.noMiddleNameCheckbox = null;
    target.driverLicenseContainer = null;

    // Listeners are removed before the references are dropped, so these views no longer call into
    // the activity.
    view2131296674.setOnClickListener(null);
    view2131296674 = null;
    view2131296869.setOnClickListener(null);
    view2131296869 = null;
    view2131296423.setOnFocusChangeListener(null);
    view2131296423 = null;
  }
}
