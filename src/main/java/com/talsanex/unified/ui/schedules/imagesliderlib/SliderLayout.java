/*
 * Builds its pager and indicator in the constructor, wiring the adapter before the indicator so
 * the indicator can read it. addSlider and removeAllSliders change the adapter, which notifies
 * both the pager and the indicator. Auto-cycling runs one self-posting Runnable on a main-thread
 * Handler; scheduleNextCycle removes any pending copy before posting, so at most one is queued.
 * The autoCycle flag outlives detach, so reattaching restarts the cycle.
 */
package com.talsanex.unified.ui.schedules.imagesliderlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.talsanex.unified.ui.schedules.imagesliderlib.Indicators.PagerIndicator;
import com.talsanex.unified.ui.schedules.imagesliderlib.SliderTypes.BaseSliderView;
import com.talsanex.unified.ui.schedules.imagesliderlib.Transformers.FadeTransformer;
import com.talsanex.unified.ui.schedules.imagesliderlib.Tricks.FixedSpeedScroller;
import com.talsanex.unified.ui.schedules.imagesliderlib.Tricks.InfiniteViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Image slider: a pager of slides with a dot indicator at the bottom, which can move to the next
 * slide on its own every duration ms, wrapping from the last slide to the first.
 */
public class SliderLayout extends RelativeLayout {

    public enum Transformer {
        Default,
        Fade
    }

    private static final long DEFAULT_DURATION_MS = 4000;
    private static final int INDICATOR_MARGIN_DP = 10;

    private final InfiniteViewPager viewPager;
    private final PagerIndicator pagerIndicator;
    private final SliderAdapter sliderAdapter = new SliderAdapter();
    /**
     * Bound to the main looper, so the cycle Runnable always runs on the UI thread where the pager
     * may be changed.
     */
    private final Handler cycleHandler = new Handler(Looper.getMainLooper());

    private long duration = DEFAULT_DURATION_MS;
    private boolean autoCycle;

    private final Runnable cycleRunnable = new Runnable() {
        @Override
        public void run() {
            int count = sliderAdapter.getCount();
            // With 0 or 1 slides there is nowhere to move, but the Runnable still reposts itself
            // below.
            if (count > 1) {
                // Wraps with modulo; with 3 slides and slide 2 showing, (2 + 1) % 3 moves to slide
                // 0.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
            }
            // Reposting keeps the cycle going until stopAutoCycle or detach removes it; a changed
            // duration applies from the next post.
            cycleHandler.postDelayed(this, duration);
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        viewPager = new InfiniteViewPager(context);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The adapter is set before setViewPager below, which reads it at once.
        viewPager.setAdapter(sliderAdapter);

        pagerIndicator = new PagerIndicator(context);
        LayoutParams indicatorParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
        indicatorParams.addRule(CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = Math.round(INDICATOR_MARGIN_DP * getResources().getDisplayMetrics().density);
        addView(pagerIndicator, indicatorParams);
        pagerIndicator.setViewPager(viewPager);
    }

    public void startAutoCycle() {
        autoCycle = true;
        scheduleNextCycle();
    }

    public void stopAutoCycle() {
        autoCycle = false;
        cycleHandler.removeCallbacks(cycleRunnable);
    }

    /**
     * How long each slide stays before the next one, in ms. A running cycle restarts with it.
     */
    public void setDuration(long duration) {
        this.duration = duration;
        if (autoCycle) {
            scheduleNextCycle();
        }
    }

    private void scheduleNextCycle() {
        // Dropping the pending post first stops two cycles from running side by side after
        // repeated starts.
        cycleHandler.removeCallbacks(cycleRunnable);
        cycleHandler.postDelayed(cycleRunnable, duration);
    }

    /**
     * Makes every page change, swiped or automatic, last period ms, by replacing the pager's
     * private scroller.
     */
    public void setSliderTransformDuration(int period, Interpolator interpolator) {
        try {
            // The private field is looked up on ViewPager itself, since the pager inherits it from
            // there.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(viewPager, new FixedSpeedScroller(viewPager.getContext(), interpolator, period));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // The pager keeps its own scroller and timing.
        }
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        pagerIndicator.setIndicatorVisibility(visibility);
    }

    /**
     * Default is the plain sliding pager; Fade uses FadeTransformer.
     */
    public void setPresetTransformer(Transformer transformer) {
        // The first argument keeps normal drawing order; a null transformer removes any earlier
        // one.
        viewPager.setPageTransformer(false, transformer == Transformer.Fade ? new FadeTransformer() : null);
    }

    public <T extends BaseSliderView> void addSlider(T slider) {
        sliderAdapter.addSlider(slider);
        // Every slide is kept built, so each one loads its image and reports it to its listener
        // without waiting to be scrolled near.
        viewPager.setOffscreenPageLimit(Math.max(1, sliderAdapter.getCount() - 1));
    }

    public void removeAllSliders() {
        sliderAdapter.removeAllSliders();
        // Goes back to the start without animation so that the next slides added begin at slide 0.
        viewPager.setCurrentItem(0, false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoCycle) {
            scheduleNextCycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending step is removed, but autoCycle is left as it is so onAttachedToWindow can
        // resume the cycle.
        cycleHandler.removeCallbacks(cycleRunnable);
        super.onDetachedFromWindow();
    }

    private static class SliderAdapter extends PagerAdapter {
        private final List<BaseSliderView> sliders = new ArrayList<>();

        void addSlider(BaseSliderView slider) {
            sliders.add(slider);
            notifyDataSetChanged();
        }

        void removeAllSliders() {
            sliders.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sliders.size();
        }

        /**
         * Pages are rebuilt on every data change.
         */
        @Override
        public int getItemPosition(Object object) {
            // Every page counts as gone after a change, so the pager destroys and rebuilds each
            // one, calling getView again and reloading its image.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each call builds a new view from the slide, so instantiateItem and destroyItem never
            // share a view.
            View view = sliders.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
