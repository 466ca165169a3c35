/*
 * Binds BookingListActivity's three view fields to their layout views, looking each up by id and
 * type in the given source view; unbind clears them again and may be called only once.
 */
package com.talsanex.unified.ui.bookings;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.util.ui.LockableRecyclerView;
import com.yalantis.phoenix.PullToRefreshView;

public class BookingListActivity_ViewBinding implements Unbinder {
  private BookingListActivity target;

  public BookingListActivity_ViewBinding(BookingListActivity target, View source) {
    this.target = target;

    target.pullToRefresh = Utils.findRequiredViewAsType(source, R.id.pull_to_refresh, "field 'pullToRefresh'", PullToRefreshView.class);
    target.bookingsListView = Utils.findRequiredViewAsType(source, R.id.cardlist_view, "field 'bookingsListView'", LockableRecyclerView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.booking_confirmation_container, "field 'container'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    BookingListActivity target = this.target;
    // A second unbind throws, because the target reference was cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pullToRefresh = null;
    target.bookingsListView = null;
    target.container = null;
  }
}
