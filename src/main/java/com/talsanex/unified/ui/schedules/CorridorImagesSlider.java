/*
 * Fills a SliderLayout with one slide per corridor image URL, or with three bundled generic hub
 * drawables when the corridor has no images, and sets its transition effect, indicator and cycle
 * duration from a params map. Each constructor stores the slider and calls setupSlider.
 * setupSlider reads the map with defaults, adds slides through one of the addSlide overloads and
 * gives every slide one shared load listener. That listener counts finished loads and starts auto
 * cycling only after the last one. onDestroy stops cycling and clears the slides, and the slider
 * field is null afterwards.
 */
package com.talsanex.unified.ui.schedules;

import android.app.Activity;
import android.view.animation.DecelerateInterpolator;

import com.talsanex.unified.R;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.ui.schedules.imagesliderlib.Indicators.PagerIndicator;
import com.talsanex.unified.ui.schedules.imagesliderlib.SliderLayout;
import com.talsanex.unified.ui.schedules.imagesliderlib.SliderTypes.BaseSliderView;
import com.talsanex.unified.ui.schedules.imagesliderlib.SliderTypes.DefaultSliderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CorridorImagesSlider {
    /**
     * Fallback slides, used in this order when a corridor has no image URLs; the static block
     * below fills the list once.
     */
    private static List<Integer> genericHubImages = new ArrayList<>();

    static {
        genericHubImages.add(R.drawable.generic_hub_1);
        genericHubImages.add(R.drawable.generic_hub_2);
        genericHubImages.add(R.drawable.generic_hub_3);
    }

    private SliderLayout slider;
    /**
     * Runs at most once, from the first image load to end after it is set, and is then cleared
     * back to null.
     */
    private Runnable callback = null;

    /**
     * Uses a fade transition with a hidden indicator. No transition_time key is given, so the 3000
     * ms default applies.
     */
    CorridorImagesSlider(Corridor corridor, SliderLayout slider, Activity activity) {
        this.slider = slider;

        Map<String, Object> params = new HashMap<>();
        params.put("transformer_key", SliderLayout.Transformer.Fade);
        params.put("indicator_visibility", PagerIndicator.IndicatorVisibility.Invisible);

        setupSlider(corridor.getImages(), activity, params);
    }

    /**
     * params may hold transformer_key, indicator_visibility and transition_time (a boxed Long).
     * Missing keys fall back to Fade, Invisible and 3000.
     */
    CorridorImagesSlider(Corridor corridor, SliderLayout slider, Activity activity, Map<String, Object> params) {
        this.slider = slider;
        setupSlider(corridor.getImages(), activity, params);
    }

    private void setupSlider(List<String> sliderImages, Activity activity, Map<String, Object> params) {

        PagerIndicator.IndicatorVisibility indicatorVisibility =
            (PagerIndicator.IndicatorVisibility) params.get("indicator_visibility");
        if (indicatorVisibility == null) {
            indicatorVisibility = PagerIndicator.IndicatorVisibility.Invisible;
        }

        SliderLayout.Transformer transformer = (SliderLayout.Transformer) params.get("transformer_key");
        if (transformer == null) {
            transformer = SliderLayout.Transformer.Fade;
        }

        // The stored value must be a Long, because the cast unboxes it; an Integer or null under
        // this key throws instead.
        long transitionTime = params.containsKey("transition_time") ?
            (long) params.get("transition_time") : 3000;

        // Cycling is stopped first so it cannot run before the slides have loaded. Each change
        // animates for 500 ms with deceleration, and setDuration receives transitionTime.
        slider.stopAutoCycle();
        slider.setSliderTransformDuration(500, new DecelerateInterpolator());
        slider.setDuration(transitionTime);
        slider.setIndicatorVisibility(indicatorVisibility);
        slider.setPresetTransformer(transformer);

        // Must equal the number of slides added below, because onEnd compares its count with it.
        // For example, two URLs give 2, and an empty or null list gives 3 for the generic images.
        int totalImages = sliderImages != null && sliderImages.size() > 0 ?
            sliderImages.size() : genericHubImages.size();
        // A one-element array lets the anonymous listener increment a count, since a captured
        // local must be effectively final.
        final int[] totalLoadedImages = { 0 };
        BaseSliderView.ImageLoadListener listener = new BaseSliderView.ImageLoadListener() {
            @Override
            public void onStart(BaseSliderView target) {
                target.setScaleType(BaseSliderView.ScaleType.CenterCrop);
            }

            @Override
            public void onEnd(boolean result, BaseSliderView target) {
                // result is not checked, so failed loads are counted too and a failed image does
                // not hold back cycling.
                totalLoadedImages[0]++;
                // Start cycling only once every slide has finished loading
                if (totalLoadedImages[0] == totalImages && transitionTime != 0) {
                    slider.startAutoCycle();
                }
                if (callback != null) {
                    callback.run();
                    callback = null;
                }
                // Detaching after the first call keeps any later report from the same slide from
                // adding to the count again.
                target.setOnImageLoadListener(null);
            }
        };

        // Uses the same test as totalImages, so the slides added and the loads expected agree.
        if (sliderImages != null && sliderImages.size() > 0) {
            for (String url : sliderImages) {
                addSlide(activity, url, listener);
            }
        } else {
            for (Integer resource : genericHubImages) {
                addSlide(activity, resource, listener);
            }
        }
    }

    /**
     * Adds a slide loaded from a URL; the int overload below does the same with a drawable
     * resource id.
     */
    private void addSlide(Activity activity, String url, BaseSliderView.ImageLoadListener listener) {
        DefaultSliderView view = new DefaultSliderView(activity);
        view.setOnImageLoadListener(listener);
        view.image(url);
        slider.addSlider(view);
    }

    private void addSlide(Activity activity, int resource, BaseSliderView.ImageLoadListener listener) {
        DefaultSliderView view = new DefaultSliderView(activity);
        view.setOnImageLoadListener(listener);
        view.image(resource);
        slider.addSlider(view);
    }

    /**
     * Stops cycling, removes every slide and drops this object's reference to the layout.
     */
    void onDestroy() {
        slider.stopAutoCycle();
        slider.removeAllSliders();
        slider = null;
    }
}
