/*
 * Binds SearchAddressBaseActivity's listView from a view tree and clears it on unbind; the
 * constructor throws if R.id.listview is absent, and a second unbind throws IllegalStateException
 * because target is nulled by the first.
 */
package com.talsanex.unified.ui.search;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class SearchAddressBaseActivity_ViewBinding implements Unbinder {
  private SearchAddressBaseActivity target;

  public SearchAddressBaseActivity_ViewBinding(SearchAddressBaseActivity target, View source) {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
  }

  @Override
  public void unbind() {
    SearchAddressBaseActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
  }
}
