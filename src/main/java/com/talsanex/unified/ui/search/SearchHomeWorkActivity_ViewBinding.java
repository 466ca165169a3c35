/*
 * Extends the base binding so listView is bound first, then binds clearButton and routes its
 * clicks to onClearButtonClick through a DebouncingOnClickListener, which drops further clicks
 * until a re-enable posted to the main thread has run. The constructor throws if the clear button
 * view is missing.
 */
package com.talsanex.unified.ui.search;

import android.view.View;
import android.widget.Button;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class SearchHomeWorkActivity_ViewBinding extends SearchAddressBaseActivity_ViewBinding {
  private SearchHomeWorkActivity target;

  private View view2131296529;

  public SearchHomeWorkActivity_ViewBinding(final SearchHomeWorkActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.home_work_address_clear_button, "field 'clearButton' and method 'onClearButtonClick'");
    target.clearButton = Utils.castView(view, R.id.home_work_address_clear_button, "field 'clearButton'", Button.class);
    view2131296529 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearButtonClick();
      }
    });
  }
}
