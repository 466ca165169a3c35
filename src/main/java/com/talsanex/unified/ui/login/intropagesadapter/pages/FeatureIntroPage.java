/*
 * Moves four feature icons around a circle inside their container as the page scrolls, one full
 * turn per unit of offset. setup binds the views and reads one drawable's intrinsic size, which
 * fixes both the orbit radius and the half-size used to center every icon. onPageScrolled keeps
 * the icons a quarter turn apart. The orbit center is taken from the container on the first scroll
 * that finds it with a nonzero width.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talsanex.unified.R;

public class FeatureIntroPage extends IntroPage {

    @BindView(R.id.icon_container)
    RelativeLayout iconContainer;
    @BindView(R.id.feature_top)
    ImageView featureTop;
    @BindView(R.id.feature_right)
    ImageView featureRight;
    @BindView(R.id.feature_bottom)
    ImageView featureBottom;
    @BindView(R.id.feature_left)
    ImageView featureLeft;
    /**
     * A value of zero marks the center as not yet measured, and onPageScrolled checks for it.
     */
    float centerX = 0;
    float centerY = 0;
    float radius;
    float iconCenterX;
    float iconCenterY;

    public FeatureIntroPage(Context context) {
        super(context);
    }

    public FeatureIntroPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup() {
        ButterKnife.bind(this);
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.intro_feature_right);
        // All four icons are placed using this one drawable's size. A drawable 80 px wide gives a
        // radius of 60 px and an iconCenterX of 40 px.
        radius = icon.getIntrinsicWidth() * 0.75f;
        iconCenterX = icon.getIntrinsicWidth() / 2.0f;
        iconCenterY = icon.getIntrinsicHeight() / 2.0f;
    }

    @Override
    public void onPageScrolled(float positionOffset) {

        // The center is measured lazily because the container has no size before layout. While its
        // width is still 0, the measurement is retried on every call.
        if (centerX == 0) {
            centerX = iconContainer.getWidth() / 2.0f;
            // The center sits at 55% of the container's height, a little below the middle.
            centerY = iconContainer.getHeight() * 0.55f;
        }

        // The angle is negative so the icons turn counter-clockwise on screen, where y grows
        // downward. At offset 0.25 the angle is -π/2, so the right icon moves to the top position.
        double currentAngle = -positionOffset * 2 * Math.PI;
        double topAngle = currentAngle - Math.PI / 2.0;
        double rightAngle = currentAngle;
        double bottomAngle = currentAngle + Math.PI / 2.0;
        double leftAngle = currentAngle + Math.PI;

        // setX and setY place an icon's top-left corner, so the half-size is subtracted to center
        // the icon on its point of the circle.
        featureTop.setX((float) (centerX + radius * Math.cos(topAngle)) - iconCenterX);
        featureTop.setY((float) (centerY + radius * Math.sin(topAngle)) - iconCenterY);
        featureRight.setY((float) (centerY + radius * Math.sin(rightAngle)) - iconCenterY);
        featureRight.setX((float) (centerX + radius * Math.cos(rightAngle)) - iconCenterX);
        featureBottom.setX((float) (centerX + radius * Math.cos(bottomAngle)) - iconCenterX);
        featureBottom.setY((float) (centerY + radius * Math.sin(bottomAngle)) - iconCenterY);
        featureLeft.setX((float) (centerX + radius * Math.cos(leftAngle)) - iconCenterX);
        featureLeft.setY((float) (centerY + radius * Math.sin(leftAngle)) - iconCenterY);
    }

}
