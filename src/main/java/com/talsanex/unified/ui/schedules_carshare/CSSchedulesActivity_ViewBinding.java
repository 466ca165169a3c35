/*
 * Butter Knife style binder for the car-share schedules screen. After the parent binder runs, it
 * finds the transparent overlay above the slider and sends its clicks to onSliderClick on the
 * activity, which the car-share screen leaves empty.
 */
package com.talsanex.unified.ui.schedules_carshare;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.schedules.SchedulesActivity_ViewBinding;

/**
 * Binder for carshare schedules activity -- binds the slider overlay click listener
 */
public class CSSchedulesActivity_ViewBinding extends SchedulesActivity_ViewBinding {

    private CSSchedulesActivity target;
    private View sliderTransparentOverlayView;

    public CSSchedulesActivity_ViewBinding(CSSchedulesActivity target, View source) {
        super(target, source);
        this.target = target;

        View view;
        // findRequiredView fails at bind time if the layout lacks this overlay id, and names the
        // target method in its error message.
        view = Utils.findRequiredView(source, R.id.schedule_slider_transparent_overlay, "method 'onSliderClick'");
        sliderTransparentOverlayView = view;
        // The debouncing listener drops rapid repeat clicks, so one tap produces one onSliderClick
        // call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSliderClick();
            }
        });
    }

}
