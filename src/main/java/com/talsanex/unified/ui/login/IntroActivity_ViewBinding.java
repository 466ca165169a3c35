/*
 * Binds IntroActivity's pager and logo for ButterKnife and routes logo clicks, debounced, to
 * onClickAppLogo. unbind clears both fields and the listener and throws if called twice.
 */
package com.talsanex.unified.ui.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class IntroActivity_ViewBinding implements Unbinder {
  private IntroActivity target;

  private View viewAppLogo;

  @UiThread
  public IntroActivity_ViewBinding(final IntroActivity target,
      View source) {
    this.target = target;

    View view;
    // The logo view is found once and serves both the appLogo field and the click listener.
    // castView checks that it is an ImageView.
    view = Utils.findRequiredView(source, R.id.app_logo, "field 'appLogo' and method 'onClickAppLogo'");
    target.appLogo = Utils.castView(view, R.id.app_logo, "field 'appLogo'", ImageView.class);
    viewAppLogo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickAppLogo(clicked);
      }
    });
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.slider, "field 'viewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IntroActivity target = this.target;
    // target doubles as the bound flag, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.appLogo = null;
    target.viewPager = null;

    viewAppLogo.setOnClickListener(null);
    viewAppLogo = null;
  }
}
