/*
 * Looks up a CarIntroPage's front and back wheel views in a source view and stores them in its
 * fields. unbind clears those fields again, and because target is nulled first, a second unbind
 * throws IllegalStateException.
 */
package com.talsanex.unified.ui.login.intropagesadapter.pages;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

/**
 * Butterknife binder.
 * @see CarIntroPage
 */
public class CarIntroPage_ViewBinding implements Unbinder {
  private CarIntroPage target;

  public CarIntroPage_ViewBinding(CarIntroPage target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing or the view is not an ImageView. The
    // quoted text names the field in that error.
    target.frontWheel = Utils.findRequiredViewAsType(source, R.id.front_wheel, "field 'frontWheel'", ImageView.class);
    target.backWheel = Utils.findRequiredViewAsType(source, R.id.back_wheel, "field 'backWheel'", ImageView.class);
  }

  @Override
  public void unbind() {
    // Copies target and nulls the stored one before clearing fields, so a repeated call reaches
    // the throw instead of touching the page again.
    CarIntroPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.frontWheel = null;
    target.backWheel = null;
  }
}
