/*
 * Attaches click listeners from a SignupPage's sign-up and login buttons to its handler methods.
 * unbind removes those listeners and drops the view references. A binding can be unbound only
 * once.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

/**
 * Butterknife binder.
 * @see SignupPage
 */
public class SignupPage_ViewBinding implements Unbinder {
  private SignupPage target;

  /**
   * The button views are kept in fields so unbind can remove the listeners from the same views
   * later.
   */
  private View view2131296794;

  private View view2131296639;

  public SignupPage_ViewBinding(final SignupPage target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.signup_button, "method 'onSignUpButtonClick'");
    view2131296794 = view;
    // DebouncingOnClickListener filters rapid repeated clicks before forwarding a click to the
    // page's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignUpButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_button, "method 'onLoginButtonClick'");
    view2131296639 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    SignupPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Listeners are removed before the references are dropped, so the buttons stop calling into
    // the page.
    view2131296794.setOnClickListener(null);
    view2131296794 = null;
    view2131296639.setOnClickListener(null);
    view2131296639 = null;
  }
}
