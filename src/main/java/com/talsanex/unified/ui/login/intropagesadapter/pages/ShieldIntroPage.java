/*
 * Fades the shield and the two dashed icons in and out around offset 0, and moves the shield
 * vertically on one side of that point. The shield's resting Y is recorded the first time the page
 * scrolls, and every later position is derived from that value.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talsanex.unified.R;

public class ShieldIntroPage extends IntroPage {

    @BindView(R.id.intro_linked_dashed)
    ImageView linkedInIcon;
    @BindView(R.id.intro_facebook_dashed)
    ImageView facebookInIcon;
    @BindView(R.id.intro_shield)
    ImageView shield;

    /**
     * A value of 0 means not yet read. The first shield Y seen in onPageScrolled becomes the
     * resting position.
     */
    private int middlePosition = 0;

    public ShieldIntroPage(Context context) {
        super(context);
    }

    public ShieldIntroPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup() {
        ButterKnife.bind(this);
    }

    @Override
    public void onPageScrolled(float positionOffset) {
        float alpha = 0;
        // Alpha falls linearly to 0 at an offset of plus or minus 0.5, so an offset of 0.25 gives
        // 0.5. Outside that range the three images stay fully transparent.
        if (-0.5f <= positionOffset && positionOffset <= 0.5f) {
            alpha = 1.0f - Math.abs(positionOffset) * 2.0f;
        }
        shield.setAlpha(alpha);
        linkedInIcon.setAlpha(alpha);
        facebookInIcon.setAlpha(alpha);

        int shieldY = 0;
        if (middlePosition == 0) {
            middlePosition = (int) shield.getY();
            Display display = ((WindowManager) getContext() .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
        }
        // Below -0.5 the shield sits at Y 0. Between -0.5 and 0, shieldY is still 0 inside the
        // formula, so the shield moves from middlePosition toward 0; at -0.25 it sits at
        // middlePosition / 2. At 0 or above it rests at middlePosition.
        if (positionOffset < -0.5f) {
            shieldY = 0;
        } else if (positionOffset < 0.0f) {
            shieldY = (int) (middlePosition + (shieldY - middlePosition) * Math.abs(positionOffset) * 2.0f);
        } else {
            shieldY = middlePosition;
        }
        shield.setY(shieldY);
    }
}
