/*
 * Turns both wheel images of an intro page in step with the pager's scroll offset. setup must run
 * first, because it binds the two ImageView fields that onPageScrolled rotates.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talsanex.unified.R;

public class CarIntroPage extends IntroPage {

    @BindView(R.id.front_wheel)
    ImageView frontWheel;
    @BindView(R.id.back_wheel)
    ImageView backWheel;

    public CarIntroPage(Context context) {
        super(context);
    }

    public CarIntroPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup() {
        ButterKnife.bind(this);
    }

    /**
     * Both wheels get the same angle, and the minus sign turns them counter-clockwise. An offset
     * of 0.25 gives -90 degrees and an offset of 1.0 gives a full -360.
     */
    public void onPageScrolled(float positionOffset) {
        frontWheel.setRotation(positionOffset * -360);
        backWheel.setRotation(positionOffset * -360);
    }

}
