/*
 * Binds the map address search screen's extra views on top of the base search binding. It finds
 * the favourite-locations list, the current-location view and the current-address text in the
 * source view and stores them in the target's fields. It also sends list item taps and debounced
 * clicks back to the target activity. The two views that get listeners are kept in fields of this
 * binding.
 */
package com.talsanex.unified.ui.search;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class SearchMapAddressActivity_ViewBinding extends SearchAddressBaseActivity_ViewBinding {
  private SearchMapAddressActivity target;

  private View view2131296647;

  private View view2131296646;

  public SearchMapAddressActivity_ViewBinding(final SearchMapAddressActivity target, View source) {
    // The base binding wires the shared search views first, so this constructor only handles the
    // fields this subclass adds.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView fails when the id is not in the layout, and the description string names
    // the field and method in that failure.
    view = Utils.findRequiredView(source, R.id.map_search_favorite_location_listview, "field 'favoriteLocationsListView' and method 'onListViewItemClick'");
    target.favoriteLocationsListView = Utils.castView(view, R.id.map_search_favorite_location_listview, "field 'favoriteLocationsListView'", ListView.class);
    view2131296647 = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(
        AdapterView<?> parent,
        View itemView,
        int position,
        long id) {
        // Only the row position reaches the activity; the parent, item view and row id are
        // dropped.
        target.onListViewItemClick(position);
      }
    });
    view = Utils.findRequiredView(source, R.id.map_search_current_location, "field 'currentLocationRippleView' and method 'onCurrentLocationClick'");
    target.currentLocationRippleView = view;
    view2131296646 = view;
    // The debouncing listener ignores repeat clicks that arrive before the first one has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCurrentLocationClick(v);
      }
    });
    // This view gets no listener, so no field of the binding keeps it.
    target.currentAddressTextView = Utils.findRequiredViewAsType(source, R.id.map_search_current_address, "field 'currentAddressTextView'", TextView.class);
  }
}
