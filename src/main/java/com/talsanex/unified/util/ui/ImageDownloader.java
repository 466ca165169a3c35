/*
 * Loads an image from src into an ImageView with Picasso, optionally showing a placeholder
 * resource, and reports the outcome to an ImageLoadingResult. Results are dropped once the
 * activity is destroyed, and a null callback is allowed.
 */
package com.talsanex.unified.util.ui;

import android.widget.ImageView;

import com.talsanex.unified.ui.CarmaActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

class ImageDownloader implements ImageDownloaderInterface {

    @Override
    public void load(final CarmaActivity activity,
                     String src,
                     final ImageView view,
                     int placeholder,
                     final ImageLoadingResult callback) {
        loadPicasso(activity, src, view, placeholder, callback);
    }

    private static void loadPicasso(final CarmaActivity activity,
                                    String src,
                                    ImageView view,
                                    int placeholder,
                                    final ImageLoadingResult callback) {
        try {
            RequestCreator request = Picasso.get().load(src);
            // A placeholder of 0 means none is shown.
            if (placeholder != 0) {
                request.placeholder(placeholder);
            }
            request.into(view, new Callback() {
                @Override
                public void onSuccess() {
                    // Picasso answers later; once the activity is destroyed the result is skipped
                    // so listeners don't act on a finished screen.
                    if (activity.isDestroyed()) {
                        return;
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (activity.isDestroyed()) {
                        return;
                    }
                    if (callback != null) {
                        // Load failures pass null instead of Picasso's exception, so only errors
                        // caught below carry one.
                        callback.onError(null);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while building or starting the request are reported through the
            // same callback.
            if (callback != null) {
                callback.onError(e);
            }
        }
    }
}
