/*
 * Connects ForgotPasswordActivity to its layout for ButterKnife. The email input layout is
 * assigned to its field, and the reset button gets a debounced click listener that calls
 * onResetButtonClicked. Editor actions from the email text field are forwarded to onEditorAction,
 * whose return value is passed back. unbind clears the field and both listeners and throws if the
 * bindings were already cleared.
 */
package com.talsanex.unified.ui.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;

public class ForgotPasswordActivity_ViewBinding implements Unbinder {
  private ForgotPasswordActivity target;

  private View viewResetButton;

  private View viewEmailEditText;

  @UiThread
  public ForgotPasswordActivity_ViewBinding(final ForgotPasswordActivity target,
      View source) {
    this.target = target;

    View view;
    target.emailInputLayout = Utils.findRequiredViewAsType(source, R.id.email_layout, "field 'emailInputLayout'", ErrorHandlingTextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.reset_button, "method 'onResetButtonClicked'");
    viewResetButton = view;
    // Repeated taps in quick succession are ignored, so one burst of taps sends one recovery
    // request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onResetButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.email_edit_text, "method 'onEditorAction'");
    viewEmailEditText = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Returning true consumes the editor action; this happens only when validation failed.
        return target.onEditorAction(actionId);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ForgotPasswordActivity target = this.target;
    // target doubles as the bound flag, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailInputLayout = null;

    viewResetButton.setOnClickListener(null);
    viewResetButton = null;
    ((TextView) viewEmailEditText).setOnEditorActionListener(null);
    viewEmailEditText = null;
  }
}
