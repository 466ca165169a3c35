package com.talsanex.unified.ui.schedules.imagesliderlib.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * One slide of a SliderLayout: an image from a URL or a drawable resource. The image is loaded
 * each time the slide's view is built, with onStart before the load and onEnd after it.
 */
public abstract class BaseSliderView {

    public interface ImageLoadListener {
        void onStart(BaseSliderView target);

        void onEnd(boolean result, BaseSliderView target);
    }

    public enum ScaleType {
        CenterCrop
    }

    private final Context context;
    private String url;
    private int resource;
    private ScaleType scaleType = ScaleType.CenterCrop;
    private ImageLoadListener imageLoadListener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public BaseSliderView image(String url) {
        this.url = url;
        this.resource = 0;
        return this;
    }

    public BaseSliderView image(int resource) {
        this.resource = resource;
        this.url = null;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    /**
     * A null listener stops the reports; the listener may do so from its own onEnd.
     */
    public void setOnImageLoadListener(ImageLoadListener listener) {
        this.imageLoadListener = listener;
    }

    /**
     * Builds a new view for the slide each time the pager needs one.
     */
    public abstract View getView();

    /**
     * Reports onStart, then loads the image into target and reports onEnd with the outcome. With
     * no image set, onEnd(false) follows at once.
     */
    protected void bindEventAndShow(ImageView target) {
        if (imageLoadListener != null) {
            imageLoadListener.onStart(this);
        }

        RequestCreator request;
        if (url != null && !url.isEmpty()) {
            request = Picasso.get().load(url);
        } else if (resource != 0) {
            request = Picasso.get().load(resource);
        } else {
            notifyEnd(false);
            return;
        }

        if (scaleType == ScaleType.CenterCrop) {
            target.setScaleType(ImageView.ScaleType.CENTER_CROP);
            request.fit().centerCrop();
        }

        request.into(target, new Callback() {
            @Override
            public void onSuccess() {
                notifyEnd(true);
            }

            @Override
            public void onError(Exception e) {
                notifyEnd(false);
            }
        });
    }

    private void notifyEnd(boolean result) {
        if (imageLoadListener != null) {
            imageLoadListener.onEnd(result, this);
        }
    }
}
