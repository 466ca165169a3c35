/*
 * Marker info window layout showing a title, a subtitle and a button, filled by setup. setup binds
 * the child views through ButterKnife first, then sizes the window and button relative to the
 * screen width. Null or empty texts are left at whatever the layout defines.
 */
package com.talsanex.unified.ui.home.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talsanex.unified.R;
import com.talsanex.unified.util.StringUtils;

public class MapInfoWindow extends LinearLayout {

    @BindView(R.id.infoWindowTitleTextView)
    TextView infoWindowTitleTextView;
    @BindView(R.id.infoWindowSubtitleTextView)
    TextView infoWindowSubtitleTextView;
    @BindView(R.id.infoWindowButton)
    Button infoWindowButton;

    public MapInfoWindow(Context context) {
        super(context);
    }

    public MapInfoWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapInfoWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MapInfoWindow setup(String title, String subtitle, String buttonText) {
        // The view is inflated before setup is called, so binding happens here and has to come
        // before any field is used.
        ButterKnife.bind(this);
        this.setPopupWidth();

        if (!StringUtils.isNullOrEmpty(title)) {
            infoWindowTitleTextView.setText(title);
        }

        if (!StringUtils.isNullOrEmpty(subtitle)) {
            infoWindowSubtitleTextView.setText(subtitle);
        }

        if (!StringUtils.isNullOrEmpty(buttonText)) {
            infoWindowButton.setText(buttonText);
        }

        return this;
    }

    private void setPopupWidth() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // On a 1080 pixel wide screen the window gets a minimum width of 648 and the button 324;
        // the casts truncate fractions.
        int minimumWidth = (int) (width * 0.6);
        this.setMinimumWidth(minimumWidth);

        minimumWidth = (int) (width * 0.3);
        infoWindowButton.setMinimumWidth(minimumWidth);
    }
}
