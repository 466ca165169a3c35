/*
 * Looks up a ScheduleIntroPage's three calendar dots in a source view and assigns them to its
 * fields. unbind nulls them and can run only once per binding.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

/**
 * Butterknife binder.
 * @see ScheduleIntroPage
 */
public class ScheduleIntroPage_ViewBinding implements Unbinder {
  private ScheduleIntroPage target;

  public ScheduleIntroPage_ViewBinding(ScheduleIntroPage target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not an ImageView, so setup never
    // scales a null dot.
    target.dot1 = Utils.findRequiredViewAsType(source, R.id.calendar_dot_1, "field 'dot1'", ImageView.class);
    target.dot2 = Utils.findRequiredViewAsType(source, R.id.calendar_dot_2, "field 'dot2'", ImageView.class);
    target.dot3 = Utils.findRequiredViewAsType(source, R.id.calendar_dot_3, "field 'dot3'", ImageView.class);
  }

  @Override
  public void unbind() {
    ScheduleIntroPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dot1 = null;
    target.dot2 = null;
    target.dot3 = null;
  }
}
