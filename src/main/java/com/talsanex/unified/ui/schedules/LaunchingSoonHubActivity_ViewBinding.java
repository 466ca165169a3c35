/*
 * Binds a LaunchingSoonHubActivity to its layout. The constructor finds the slider and the body
 * text view and stores them in the activity's fields, then sends clicks on the email button to
 * onEmailUsClick through a debounced listener; unbind undoes all of it.
 */
package com.talsanex.unified.ui.schedules;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.schedules.imagesliderlib.SliderLayout;

public class LaunchingSoonHubActivity_ViewBinding implements Unbinder {
  private LaunchingSoonHubActivity target;

  /**
   * Holds the email button so unbind can detach its listener after the activity's fields are
   * cleared.
   */
  private View view2131296611;

  public LaunchingSoonHubActivity_ViewBinding(final LaunchingSoonHubActivity target, View source) {
    this.target = target;

    View view;
    target.launchingSoonSlider = Utils.findRequiredViewAsType(source, R.id.launching_soon_slider, "field 'launchingSoonSlider'", SliderLayout.class);
    target.launchingSoonTextView = Utils.findRequiredViewAsType(source, R.id.launching_soon_body, "field 'launchingSoonTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.launching_soon_email_button, "method 'onEmailUsClick'");
    view2131296611 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEmailUsClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    LaunchingSoonHubActivity target = this.target;
    // A second unbind finds target already null and throws, so the binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.launchingSoonSlider = null;
    target.launchingSoonTextView = null;

    view2131296611.setOnClickListener(null);
    view2131296611 = null;
  }
}
