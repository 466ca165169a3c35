/*
 * Binds LogInActivity's views: the constructor looks each view up in source, stores the two
 * layouts in the activity's own fields and attaches click and editor-action listeners that call
 * back into the activity. unbind undoes all of it and may run once per binding, because it nulls
 * target and a second call throws.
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

/**
 * Wires LogInActivity's two fields, its two buttons and the Done action of the password field.
 */
public class LogInActivity_ViewBinding implements Unbinder {
  private LogInActivity target;

  private View viewLoginButton;

  private View viewForgotPasswordButton;

  /**
   * The three button and edit-text views are kept only so that unbind can detach their listeners.
   */
  private View viewPasswordEditText;

  @UiThread
  public LogInActivity_ViewBinding(final LogInActivity target, View source) {
    this.target = target;

    View view;
    // Throws if either layout is missing or is not an ErrorHandlingTextInputLayout.
    target.emailInputLayout = Utils.findRequiredViewAsType(source, R.id.email_layout, "field 'emailInputLayout'", ErrorHandlingTextInputLayout.class);
    target.passwordInputLayout = Utils.findRequiredViewAsType(source, R.id.password_layout, "field 'passwordInputLayout'", ErrorHandlingTextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.login_button, "method 'onLoginButtonClicked'");
    viewLoginButton = view;
    // Debounced, so a double tap sends one login request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLoginButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.forgot_password_button, "method 'onForgotPasswordButtonClicked'");
    viewForgotPasswordButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onForgotPasswordButtonClicked();
      }
    });
    // Looked up as a plain View and cast to TextView below, so a view of another type at this id
    // fails with a ClassCastException.
    view = Utils.findRequiredView(source, R.id.password_edit_text, "method 'onEditorAction'");
    viewPasswordEditText = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Only actionId is passed on; the activity's return value decides whether the action is
        // consumed.
        return target.onEditorAction(actionId);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LogInActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled first, so a failure in the steps below still leaves the binding counted as cleared.
    this.target = null;

    target.emailInputLayout = null;
    target.passwordInputLayout = null;

    // Removing the listeners drops the anonymous classes that hold the activity.
    viewLoginButton.setOnClickListener(null);
    viewLoginButton = null;
    viewForgotPasswordButton.setOnClickListener(null);
    viewForgotPasswordButton = null;
    ((TextView) viewPasswordEditText).setOnEditorActionListener(null);
    viewPasswordEditText = null;
  }
}
