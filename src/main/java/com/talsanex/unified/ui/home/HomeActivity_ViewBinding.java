/*
 * Fills the five view fields of HomeActivity by resource id from a source view, failing at bind
 * time if any view is missing or has the wrong type. unbind nulls the same fields so the activity
 * stops holding its views.
 */
package com.talsanex.unified.ui.home;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.util.ui.TabLayout;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.left_drawer, "field 'navigationView'", NavigationView.class);
    target.mapContainerView = Utils.findRequiredViewAsType(source, R.id.root_map_view, "field 'mapContainerView'", MapContainerView.class);
  }

  @Override
  public void unbind() {
    HomeActivity target = this.target;
    // Unbinding twice is an error, because the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tabLayout = null;
    target.drawerLayout = null;
    target.navigationView = null;
    target.mapContainerView = null;
  }
}
