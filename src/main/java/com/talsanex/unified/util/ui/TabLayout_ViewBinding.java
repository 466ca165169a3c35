/*
 * Finds the four views TabLayout needs in its inflated hierarchy and assigns them to its fields.
 * It also routes the scroll view's touches to TabLayout.onTouchListener. findRequiredView fails
 * with the quoted description when an id is missing, and castView fails when a view has the wrong
 * type. unbind clears the fields and removes the touch listener, using the scroll view kept in
 * horizontalBarView.
 */
package com.talsanex.unified.util.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class TabLayout_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the binding as cleared.
   */
  private TabLayout target;

  private View horizontalBarView;

  /**
   * Suppressed because the touch listener never calls performClick.
   */
  @SuppressLint("ClickableViewAccessibility")
  public TabLayout_ViewBinding(TabLayout target, View source) {
    this.target = target;

    target.tabButton = Utils.findRequiredView(source, R.id.map_tab_button, "field 'tabButton'");
    View view;
    // The same view serves both as the field and as the touch source.
    view = Utils.findRequiredView(source, R.id.map_horizontal_bar, "field 'horizontalScrollView' and method 'onTouchListener'");
    target.horizontalScrollView = Utils.castView(view, R.id.map_horizontal_bar, "field 'horizontalScrollView'", MapTabHorizontalScrollViewNoFling.class);
    horizontalBarView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // TabLayout's return value decides whether the scroll view's own touch handling runs too.
        return target.onTouchListener(p0, p1);
      }
    });
    target.titlesContainer = Utils.findRequiredViewAsType(source, R.id.titles_container, "field 'titlesContainer'", LinearLayout.class);
    target.selectedTitlesContainer = Utils.findRequiredViewAsType(source, R.id.selected_titles_container, "field 'selectedTitlesContainer'", MaskableLinearLayout.class);
  }

  @Override
  public void unbind() {
    TabLayout target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabButton = null;
    target.horizontalScrollView = null;
    target.titlesContainer = null;
    target.selectedTitlesContainer = null;

    // Removes the touch listener so that the view no longer calls into the TabLayout.
    horizontalBarView.setOnTouchListener(null);
    horizontalBarView = null;
  }
}
