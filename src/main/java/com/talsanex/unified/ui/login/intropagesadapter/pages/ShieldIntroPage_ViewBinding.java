/*
 * Looks up a ShieldIntroPage's shield and its two dashed icons in a source view and assigns them
 * to the page's fields. unbind nulls the three fields and throws if it is called again.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

/**
 * Butterknife binder.
 * @see ShieldIntroPage
 */
public class ShieldIntroPage_ViewBinding implements Unbinder {
  private ShieldIntroPage target;

  public ShieldIntroPage_ViewBinding(ShieldIntroPage target, View source) {
    this.target = target;

    // Each lookup fails when its id is missing or the view is not an ImageView. The quoted field
    // name appears in that error.
    target.linkedInIcon = Utils.findRequiredViewAsType(source, R.id.intro_linked_dashed, "field 'linkedInIcon'", ImageView.class);
    target.facebookInIcon = Utils.findRequiredViewAsType(source, R.id.intro_facebook_dashed, "field 'facebookInIcon'", ImageView.class);
    target.shield = Utils.findRequiredViewAsType(source, R.id.intro_shield, "field 'shield'", ImageView.class);
  }

  @Override
  public void unbind() {
    ShieldIntroPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.linkedInIcon = null;
    target.facebookInIcon = null;
    target.shield = null;
  }
}
