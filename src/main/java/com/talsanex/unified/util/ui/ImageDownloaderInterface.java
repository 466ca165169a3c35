/*
 * Contract for loading an image source into a view, with optional placeholder and completion
 * callback.
 */
package com.talsanex.unified.util.ui;

import android.widget.ImageView;

import com.talsanex.unified.ui.CarmaActivity;

public interface ImageDownloaderInterface {
    void load(CarmaActivity activity,
              String src,
              ImageView view,
              int placeholder,
              ImageLoadingResult callback);
}
