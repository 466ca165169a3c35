/*
 * Each getView call builds a new ImageView and starts loading the slide's image into it, reporting
 * to the load listener through bindEventAndShow.
 */
package com.talsanex.unified.ui.schedules.imagesliderlib.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A slide that is just its image.
 */
public class DefaultSliderView extends BaseSliderView {

    public DefaultSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        ImageView imageView = new ImageView(getContext());
        bindEventAndShow(imageView);
        return imageView;
    }
}
