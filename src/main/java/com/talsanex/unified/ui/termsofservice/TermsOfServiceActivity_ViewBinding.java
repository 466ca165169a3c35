/*
 * Connects the terms activity's scroll view, text view and two button views to its fields, and
 * sends debounced clicks on the decline and accept views to onDeclineClicked and onAgreeClicked.
 * unbind reverses this once: it clears the activity's fields and removes both click listeners.
 */
package com.talsanex.unified.ui.termsofservice;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class TermsOfServiceActivity_ViewBinding implements Unbinder {
  private TermsOfServiceActivity target;

  private View view2131296425;

  private View view2131296262;

  public TermsOfServiceActivity_ViewBinding(final TermsOfServiceActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType finds the view and casts it to the given class, and fails with the
    // description if the id is missing or the type does not match.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ScrollView.class);
    target.contentTextView = Utils.findRequiredViewAsType(source, R.id.content, "field 'contentTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.decline_view, "field 'declineView' and method 'onDeclineClicked'");
    target.declineView = view;
    view2131296425 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeclineClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.accept_view, "field 'acceptView' and method 'onAgreeClicked'");
    target.acceptView = view;
    view2131296262 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAgreeClicked();
      }
    });
  }

  @Override
  public void unbind() {
    TermsOfServiceActivity target = this.target;
    // The target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields drops the activity's references to its views.
    target.scrollView = null;
    target.contentTextView = null;
    target.declineView = null;
    target.acceptView = null;

    // Removing the listeners stops the views from holding the listener objects, which refer back
    // to the activity.
    view2131296425.setOnClickListener(null);
    view2131296425 = null;
    view2131296262.setOnClickListener(null);
    view2131296262 = null;
  }
}
