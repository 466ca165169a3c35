/*
 * Looks up a PersonalTripsPage's clouds, sun, store and store container in a source view and
 * assigns them to the page's fields. unbind nulls all five fields and marks this binding as spent,
 * so unbinding again throws.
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
 * @see PersonalTripsPage
 */
public class PersonalTripsPage_ViewBinding implements Unbinder {
  private PersonalTripsPage target;

  public PersonalTripsPage_ViewBinding(PersonalTripsPage target, View source) {
    this.target = target;

    target.bigCloud = Utils.findRequiredViewAsType(source, R.id.big_cloud, "field 'bigCloud'", ImageView.class);
    target.littleCloud = Utils.findRequiredViewAsType(source, R.id.little_cloud, "field 'littleCloud'", ImageView.class);
    target.sun = Utils.findRequiredViewAsType(source, R.id.sun, "field 'sun'", ImageView.class);
    target.store = Utils.findRequiredViewAsType(source, R.id.store, "field 'store'", ImageView.class);
    // The page reads storeContainer's position and width together with the store's position and
    // size to place the other images, so both lookups must succeed. A missing id or a wrong type
    // makes the lookup throw.
    target.storeContainer = Utils.findRequiredViewAsType(source, R.id.store_container, "field 'storeContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    PersonalTripsPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first is what makes a repeated unbind detectable.
    this.target = null;

    target.bigCloud = null;
    target.littleCloud = null;
    target.sun = null;
    target.store = null;
    target.storeContainer = null;
  }
}
