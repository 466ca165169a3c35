/*
 * Fills ChangePasswordActivity's three input-layout fields from a layout and sends clicks on the
 * update button to onUpdateClick. The button view is kept so unbind can remove its listener.
 * unbind also clears the fields and throws if it is called a second time.
 */
package com.talsanex.unified.ui.editprofile;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;

public class ChangePasswordActivity_ViewBinding implements Unbinder {
  private ChangePasswordActivity target;

  /**
   * The update button, kept only to detach its listener in unbind.
   */
  private View view2131296865;

  public ChangePasswordActivity_ViewBinding(final ChangePasswordActivity target, View source) {
    this.target = target;

    View view;
    target.currentPasswordLayout = Utils.findRequiredViewAsType(source, R.id.current_password_layout, "field 'currentPasswordLayout'", ErrorHandlingTextInputLayout.class);
    target.newPasswordLayout = Utils.findRequiredViewAsType(source, R.id.new_password_layout, "field 'newPasswordLayout'", ErrorHandlingTextInputLayout.class);
    target.newPasswordRepeatLayout = Utils.findRequiredViewAsType(source, R.id.new_password_repeat_layout, "field 'newPasswordRepeatLayout'", ErrorHandlingTextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.update_button, "method 'onUpdateClick'");
    view2131296865 = view;
    // Suppresses rapid repeated clicks, so a quick double tap sends one password change.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpdateClick();
      }
    });
  }

  @Override
  public void unbind() {
    ChangePasswordActivity target = this.target;
    // Guards against a second unbind, since the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.currentPasswordLayout = null;
    target.newPasswordLayout = null;
    target.newPasswordRepeatLayout = null;

    view2131296865.setOnClickListener(null);
    view2131296865 = null;
  }
}
