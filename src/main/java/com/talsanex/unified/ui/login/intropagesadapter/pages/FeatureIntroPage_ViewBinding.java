/*
 * Looks up a FeatureIntroPage's container and its four feature icons in a source view and assigns
 * them to the page's fields. unbind nulls those fields. Each binding object can be unbound only
 * once.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

/**
 * Butterknife binder.
 * @see FeatureIntroPage
 */
public class FeatureIntroPage_ViewBinding implements Unbinder {
  private FeatureIntroPage target;

  public FeatureIntroPage_ViewBinding(FeatureIntroPage target, View source) {
    this.target = target;

    // The container is bound as a RelativeLayout because the page reads its width and height to
    // find the orbit center. Each lookup throws if its id is missing or its type differs.
    target.iconContainer = Utils.findRequiredViewAsType(source, R.id.icon_container, "field 'iconContainer'", RelativeLayout.class);
    target.featureTop = Utils.findRequiredViewAsType(source, R.id.feature_top, "field 'featureTop'", ImageView.class);
    target.featureRight = Utils.findRequiredViewAsType(source, R.id.feature_right, "field 'featureRight'", ImageView.class);
    target.featureBottom = Utils.findRequiredViewAsType(source, R.id.feature_bottom, "field 'featureBottom'", ImageView.class);
    target.featureLeft = Utils.findRequiredViewAsType(source, R.id.feature_left, "field 'featureLeft'", ImageView.class);
  }

  @Override
  public void unbind() {
    FeatureIntroPage target = this.target;
    // target was already cleared by an earlier unbind, so this call is rejected before any field
    // is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iconContainer = null;
    target.featureTop = null;
    target.featureRight = null;
    target.featureBottom = null;
    target.featureLeft = null;
  }
}
