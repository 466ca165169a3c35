/*
 * Assigns the three info window views to the fields of the target, looking them up by id in the
 * source view, and nulls them again in unbind.
 */
package com.talsanex.unified.ui.home.map;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class MapInfoWindow_ViewBinding implements Unbinder {
    private MapInfoWindow target;

    @UiThread
    public MapInfoWindow_ViewBinding(MapInfoWindow target, View source) {
        this.target = target;

        // Each lookup throws if the view is missing or has the wrong type; the text names the
        // field in that error.
        target.infoWindowTitleTextView = Utils.findRequiredViewAsType(source, R.id.infoWindowTitleTextView, "field 'infoWindowTitleTextView'", TextView.class);
        target.infoWindowSubtitleTextView = Utils.findRequiredViewAsType(source, R.id.infoWindowSubtitleTextView, "field 'infoWindowSubtitleTextView'", TextView.class);
        target.infoWindowButton = Utils.findRequiredViewAsType(source, R.id.infoWindowButton, "field 'infoWindowButton'", Button.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        MapInfoWindow target = this.target;
        // A second unbind throws, because the target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.infoWindowTitleTextView = null;
        target.infoWindowSubtitleTextView = null;
        target.infoWindowButton = null;
    }
}
