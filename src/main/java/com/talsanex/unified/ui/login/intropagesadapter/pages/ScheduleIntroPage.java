/*
 * Pops three calendar dots into view one after another as the page is scrolled toward zero offset.
 * setup binds the dots and hides them by scaling them to 0. After that, onPageScrolled grows each
 * dot from its own threshold. Positive offsets are ignored.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talsanex.unified.R;

public class ScheduleIntroPage extends IntroPage {

    @BindView(R.id.calendar_dot_1)
    ImageView dot1;
    @BindView(R.id.calendar_dot_2)
    ImageView dot2;
    @BindView(R.id.calendar_dot_3)
    ImageView dot3;

    public ScheduleIntroPage(Context context) {
        super(context);
    }

    public ScheduleIntroPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup() {
        ButterKnife.bind(this);
        resetScreen();
    }

    /**
     * A scale of 0 hides a dot while it keeps its place in the layout.
     */
    private void resetScreen() {
        dot1.setScaleX(0);
        dot1.setScaleY(0);
        dot2.setScaleX(0);
        dot2.setScaleY(0);
        dot3.setScaleX(0);
        dot3.setScaleY(0);
    }

    @Override
    public void onPageScrolled(float positionOffset) {

        // Only zero or negative offsets animate the dots, so positive offsets leave their scales
        // unchanged.
        if (positionOffset <= 0) {
            positionOffset = Math.abs(positionOffset);
            // Beyond 0.8 every dot is hidden. Between 0.7 and 0.8 nothing is updated, so the dots
            // keep their last scales.
            if (positionOffset > 0.8) resetScreen();
            // Each dot grows from 0 at its threshold to 1 at offset 0, and later dots have
            // thresholds closer to zero. At -0.35, dot1 is at 0.5, dot2 is at 0.3 and dot3 is left
            // unchanged.
            if (positionOffset <= 0.7) animateDot(dot1, (float) ((0.7 - positionOffset) / 0.7));
            if (positionOffset <= 0.5) animateDot(dot2, (float) ((0.5 - positionOffset) / 0.5));
            if (positionOffset <= 0.3) animateDot(dot3, (float) ((0.3 - positionOffset) / 0.3));
        }
    }

    private void animateDot(View dot, float scale) {
        dot.setScaleX(scale);
        dot.setScaleY(scale);
    }

}
