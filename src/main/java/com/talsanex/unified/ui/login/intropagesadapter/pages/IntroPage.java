/*
 * Base layout for the intro pager's pages. Subclasses must implement setup to bind their views,
 * and they may override onPageScrolled, whose default does nothing.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class IntroPage extends RelativeLayout {

    public IntroPage(Context context) {
        super(context);
    }

    public IntroPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setup();

    public void onPageScrolled(float positionOffset) {

    }

}
