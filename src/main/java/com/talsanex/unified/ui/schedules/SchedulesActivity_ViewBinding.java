/*
 * Connects SchedulesActivity's annotated fields and handlers to views found under the source view.
 * It assigns six views, sends both arrows' clicks to onArrowClick, the previous arrow's long press
 * to onPrevArrowLongClick, and the slider overlay's click to onSliderClick. The three views with
 * listeners are kept in fields so unbind can detach them after nulling the activity's fields;
 * unbind works once and throws if called again.
 */
package com.talsanex.unified.ui.schedules;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.schedules.imagesliderlib.SliderLayout;
import com.yalantis.phoenix.PullToRefreshView;

public class SchedulesActivity_ViewBinding implements Unbinder {
  private SchedulesActivity target;

  private View view2131296757;

  private View view2131296756;

  private View view2131296759;

  public SchedulesActivity_ViewBinding(final SchedulesActivity target, View source) {
    this.target = target;

    View view;
    target.corridorDepartureViewPager = Utils.findRequiredViewAsType(source, R.id.corridor_departure_pager, "field 'corridorDepartureViewPager'", CorridorViewPager.class);
    // One lookup serves the field and both listeners, so the description names all three uses in
    // case the view is missing.
    view = Utils.findRequiredView(source, R.id.schedule_prev_corridor_imagebutton, "field 'prevPageImageButton', method 'onArrowClick', and method 'onPrevArrowLongClick'");
    target.prevPageImageButton = Utils.castView(view, R.id.schedule_prev_corridor_imagebutton, "field 'prevPageImageButton'", ImageButton.class);
    view2131296757 = view;
    // ButterKnife's debouncing listener ignores clicks that follow each other too quickly, so a
    // double tap does not turn two pages.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onArrowClick(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        // onPrevArrowLongClick always returns true, so the long press is consumed and lifting the
        // finger does not also fire onArrowClick.
        return target.onPrevArrowLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.schedule_next_corridor_imagebutton, "field 'nextPageImageButton' and method 'onArrowClick'");
    target.nextPageImageButton = Utils.castView(view, R.id.schedule_next_corridor_imagebutton, "field 'nextPageImageButton'", ImageButton.class);
    view2131296756 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onArrowClick(p0);
      }
    });
    target.darkBar = Utils.findRequiredView(source, R.id.schedule_dark_bar, "field 'darkBar'");
    target.scheduleSlider = Utils.findRequiredViewAsType(source, R.id.schedule_slider, "field 'scheduleSlider'", SliderLayout.class);
    target.schedulesPullToRefreshView = Utils.findRequiredViewAsType(source, R.id.schedules_pull_to_refresh, "field 'schedulesPullToRefreshView'", PullToRefreshView.class);
    view = Utils.findRequiredView(source, R.id.schedule_slider_transparent_overlay, "method 'onSliderClick'");
    view2131296759 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSliderClick();
      }
    });
  }

  @Override
  public void unbind() {
    SchedulesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.corridorDepartureViewPager = null;
    target.prevPageImageButton = null;
    target.nextPageImageButton = null;
    target.darkBar = null;
    target.scheduleSlider = null;
    target.schedulesPullToRefreshView = null;

    // The previous arrow carries both a click and a long-click listener, so both are cleared.
    view2131296757.setOnClickListener(null);
    view2131296757.setOnLongClickListener(null);
    view2131296757 = null;
    view2131296756.setOnClickListener(null);
    view2131296756 = null;
    view2131296759.setOnClickListener(null);
    view2131296759 = null;
  }
}
