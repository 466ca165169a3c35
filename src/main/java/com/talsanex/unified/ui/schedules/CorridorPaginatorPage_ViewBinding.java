/*
 * Connects a CorridorPaginatorPage to its views. The constructor looks up the date, corridor info,
 * price and list container by id in the source view and stores them in the page's fields, failing
 * if any view is missing or of the wrong type. unbind clears those fields and the held page, and a
 * second call throws IllegalStateException.
 */
package com.talsanex.unified.ui.schedules;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class CorridorPaginatorPage_ViewBinding implements Unbinder {
  private CorridorPaginatorPage target;

  public CorridorPaginatorPage_ViewBinding(CorridorPaginatorPage target, View source) {
    this.target = target;

    target.dateTextView = Utils.findRequiredViewAsType(source, R.id.schedule_date_textview, "field 'dateTextView'", TextView.class);
    target.corridorInfoTextView = Utils.findRequiredViewAsType(source, R.id.schedule_corridor_info, "field 'corridorInfoTextView'", TextView.class);
    target.corridorInfoPrice = Utils.findRequiredViewAsType(source, R.id.price, "field 'corridorInfoPrice'", TextView.class);
    target.schedulesListLinearLayout = Utils.findRequiredViewAsType(source, R.id.schedules_list_container, "field 'schedulesListLinearLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    CorridorPaginatorPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first is what makes a repeated unbind throw.
    this.target = null;

    target.dateTextView = null;
    target.corridorInfoTextView = null;
    target.corridorInfoPrice = null;
    target.schedulesListLinearLayout = null;
  }
}
