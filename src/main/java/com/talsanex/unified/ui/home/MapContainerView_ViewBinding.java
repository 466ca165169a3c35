/*
 * Binds a MapContainerView's view fields and click and touch handlers to children of a source
 * view, and undoes that binding in unbind. The constructor looks up each required child, casts it
 * into the matching target field, and for four of them attaches listeners that forward to target
 * methods. Those four views are kept in private fields so unbind can detach their listeners.
 * unbind may run only once per binding, because it clears the target reference that marks the
 * binding as live.
 */
package com.talsanex.unified.ui.home;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;
import com.talsanex.unified.util.ui.PodListView;

public class MapContainerView_ViewBinding implements Unbinder {
  /**
   * Stays set until unbind and is then nulled, which is how a second unbind call is detected.
   */
  private MapContainerView target;

  /**
   * This and the next three fields keep the views that got listeners, so unbind can remove those
   * listeners after the target fields are cleared.
   */
  private View view2131296391;

  private View view2131296670;

  private View view2131296673;

  private View view2131296637;

  @SuppressLint("ClickableViewAccessibility")
  public MapContainerView_ViewBinding(final MapContainerView target, View source) {
    this.target = target;

    View view;
    // The description string only feeds the error message raised when the source view lacks this
    // child, so it should name the field and method it serves.
    view = Utils.findRequiredView(source, R.id.congratulations, "field 'congratulations' and method 'onClickGreenPanel'");
    target.congratulations = Utils.castView(view, R.id.congratulations, "field 'congratulations'", LinearLayout.class);
    view2131296391 = view;
    // The debouncing listener ignores clicks that arrive before the one in progress has finished,
    // so a fast double tap calls onClickGreenPanel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickGreenPanel(clicked);
      }
    });
    target.congratsDriverTest = Utils.findRequiredViewAsType(source, R.id.congrats_driver_test, "field 'congratsDriverTest'", TextView.class);
    view = Utils.findRequiredView(source, R.id.next_booking, "field 'nextBookingSection' and method 'onBookingPanelClick'");
    target.nextBookingSection = Utils.castView(view, R.id.next_booking, "field 'nextBookingSection'", LinearLayout.class);
    view2131296670 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBookingPanelClick();
      }
    });
    // The header is the one view that gets both a click and a touch listener, and both must be
    // removed in unbind.
    view = Utils.findRequiredView(source, R.id.next_booking_header, "field 'nextBookingHeader', method 'onBookingHeaderClick', and method 'onTouch'");
    target.nextBookingHeader = Utils.castView(view, R.id.next_booking_header, "field 'nextBookingHeader'", RelativeLayout.class);
    view2131296673 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBookingHeaderClick(clicked);
      }
    });
    // If target.onTouch returns true the event is consumed, and Android then skips the view's own
    // touch handling, so the header's click listener does not fire for that gesture.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touched, MotionEvent event) {
        return target.onTouch(event);
    }
    });
    target.nextBookingArrow = Utils.findRequiredViewAsType(source, R.id.next_booking_arrow, "field 'nextBookingArrow'", ImageView.class);
    target.nextBookingScheduleTime = Utils.findRequiredViewAsType(source, R.id.schedule_time, "field 'nextBookingScheduleTime'", TextView.class);
    target.nextBookingScheduleDate = Utils.findRequiredViewAsType(source, R.id.schedule_date, "field 'nextBookingScheduleDate'", TextView.class);
    target.nextBookingScheduleCar = Utils.findRequiredViewAsType(source, R.id.car, "field 'nextBookingScheduleCar'", ImageView.class);
    // grayOverlay is bound as a plain View, so no cast check is made for it.
    target.grayOverlay = Utils.findRequiredView(source, R.id.ccsbooking_gray_overlay, "field 'grayOverlay'");
    target.podListView = Utils.findRequiredViewAsType(source, R.id.pod_listview, "field 'podListView'", PodListView.class);
    view = Utils.findRequiredView(source, R.id.lock_unlock_button, "field 'lockUnlockButton' and method 'onLockUnlockButtonClicked'");
    target.lockUnlockButton = Utils.castView(view, R.id.lock_unlock_button, "field 'lockUnlockButton'", Button.class);
    view2131296637 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLockUnlockButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    MapContainerView target = this.target;
    // Reading and clearing this.target before touching any field makes a repeated unbind throw at
    // once instead of half-clearing state.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.congratulations = null;
    target.congratsDriverTest = null;
    target.nextBookingSection = null;
    target.nextBookingHeader = null;
    target.nextBookingArrow = null;
    target.nextBookingScheduleTime = null;
    target.nextBookingScheduleDate = null;
    target.nextBookingScheduleCar = null;
    target.grayOverlay = null;
    target.podListView = null;
    target.lockUnlockButton = null;

    // Listeners are removed because the anonymous classes hold the target, which would otherwise
    // stay reachable from these views.
    view2131296391.setOnClickListener(null);
    view2131296391 = null;
    view2131296670.setOnClickListener(null);
    view2131296670 = null;
    view2131296673.setOnClickListener(null);
    // The header also carries a touch listener, so it needs one more clear than the other views.
    view2131296673.setOnTouchListener(null);
    view2131296673 = null;
    view2131296637.setOnClickListener(null);
    view2131296637 = null;
  }
}
