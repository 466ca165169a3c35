/*
 * Connects CorridorInformationActivity to its layout. The constructor looks up each required view
 * by id, stores it in the activity's fields and attaches click listeners that call the activity's
 * handlers. Views that carry a click handler are also kept here so that unbind can detach their
 * listeners. unbind nulls every field it set and works only once per binding; a second call
 * throws.
 */
package com.talsanex.unified.ui.schedules;

import android.support.annotation.CallSuper;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.schedules.imagesliderlib.SliderLayout;

public class CorridorInformationActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private CorridorInformationActivity target;

  /**
   * The views that have click listeners, kept only so unbind can remove those listeners.
   */
  private View fromAddressView;
  private View toAddressView;
  private View routeMapView;
  private View valetChatView;
  private View valetCallView;

  public CorridorInformationActivity_ViewBinding(CorridorInformationActivity target, View source) {
    this.target = target;

    target.corridorFromName = Utils.findRequiredViewAsType(source, R.id.corridor_info_from_name, "field 'corridorFromName'", TextView.class);
    // findRequiredView throws if the id is not in the layout. The description names the field and
    // method for that error message.
    View corridorInfoFromAddress = Utils.findRequiredView(source, R.id.corridor_info_from_address, "field 'corridorFromAddress' and method 'onAddressFromClick'");
    // castView fails with a message naming the field if the view found is not a TextView.
    target.corridorFromAddress = Utils.castView(corridorInfoFromAddress, R.id.corridor_info_from_address, "field 'corridorFromAddress'", TextView.class);
    this.fromAddressView = corridorInfoFromAddress;
    // DebouncingOnClickListener filters out repeated clicks that come in quick succession, so a
    // fast double tap does not call the handler twice.
    corridorInfoFromAddress.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddressFromClick();
      }
    });

    target.corridorToName = Utils.findRequiredViewAsType(source, R.id.corridor_info_to_name, "field 'corridorToName'", TextView.class);
    View corridorInfoToAddress = Utils.findRequiredView(source, R.id.corridor_info_to_address, "field 'corridorToAddress' and method 'onAddressToClick'");
    target.corridorToAddress = Utils.castView(corridorInfoToAddress, R.id.corridor_info_to_address, "field 'corridorToAddress'", TextView.class);
    this.toAddressView = corridorInfoToAddress;
    corridorInfoToAddress.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddressToClick();
      }
    });

    View corridorRouteMap = Utils.findRequiredView(source, R.id.corridor_route_map, "field 'corridorRouteMap' and method 'onMapClick'");
    target.corridorRouteMap = Utils.castView(corridorRouteMap, R.id.corridor_route_map, "field 'corridorRouteMap'", ImageView.class);
    this.routeMapView = corridorRouteMap;
    corridorRouteMap.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onMapClick is the only handler here that receives the clicked view.
        target.onMapClick(p0);
      }
    });

    target.scheduleSlider = Utils.findRequiredViewAsType(source, R.id.corridor_page_slider, "field 'scheduleSlider'", SliderLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'appBarLayout'", AppBarLayout.class);
    target.activityTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title_textview, "field 'activityTitle'", TextView.class);
    target.podInfoName = Utils.findRequiredViewAsType(source, R.id.pod_info_name, "field 'podInfoName'", TextView.class);
    // The divider field is a plain View, so no typed lookup is needed.
    target.routeDirectionsDivider = Utils.findRequiredView(source, R.id.corridor_route_directions_divider, "field 'routeDirectionsDivider'");
    target.routeDirectionsTitle = Utils.findRequiredViewAsType(source, R.id.corridor_route_directions_title, "field 'routeDirectionsTitle'", TextView.class);
    target.routeDirectionsBody = Utils.findRequiredViewAsType(source, R.id.corridor_route_directions_body, "field 'routeDirectionsBody'", TextView.class);
    // The chat and call buttons have no field in the activity, only a click handler.
    View corridorInfoValetChat = Utils.findRequiredView(source, R.id.corridor_info_valet_chat, "method 'onChatButtonClick'");
    this.valetChatView = corridorInfoValetChat;
    corridorInfoValetChat.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChatButtonClick();
      }
    });

    View corridorInfoValetCall = Utils.findRequiredView(source, R.id.corridor_info_valet_call, "method 'onCallButtonClick'");
    this.valetCallView = corridorInfoValetCall;
    corridorInfoValetCall.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CorridorInformationActivity target = this.target;
    // Bindings can be cleared only once, and this check makes a second unbind fail at once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, activity code that touches these fields sees null.
    target.corridorFromName = null;
    target.corridorFromAddress = null;
    target.corridorToName = null;
    target.corridorToAddress = null;
    target.corridorRouteMap = null;
    target.scheduleSlider = null;
    target.toolbar = null;
    target.appBarLayout = null;
    target.activityTitle = null;
    target.podInfoName = null;
    target.routeDirectionsDivider = null;
    target.routeDirectionsTitle = null;
    target.routeDirectionsBody = null;

    // Each anonymous listener captures the activity, so removing the listeners breaks the chain of
    // references from the views back to it.
    fromAddressView.setOnClickListener(null);
    fromAddressView = null;
    toAddressView.setOnClickListener(null);
    toAddressView = null;
    routeMapView.setOnClickListener(null);
    routeMapView = null;
    valetChatView.setOnClickListener(null);
    valetChatView = null;
    valetCallView.setOnClickListener(null);
    valetCallView = null;
  }
}
