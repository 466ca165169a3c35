/*
 * Connects the confirmation activity's view fields to views in its layout by id, and routes taps
 * on the OK and Return buttons to the activity's handlers. unbind undoes both. A view missing from
 * the layout makes the lookup throw, naming the quoted field in its message. The constructor
 * expects source to already hold the inflated layout, so it must run after the activity sets its
 * content view.
 */
package com.talsanex.unified.ui.home;

import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class CarmaReservationConfirmedActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null target means the bindings were already released.
   */
  private CarmaReservationConfirmedActivity target;

  /**
   * Kept so unbind can detach the click listeners later.
   */
  private View okButtonClickView;
  private View returnButtonClickView;

  public CarmaReservationConfirmedActivity_ViewBinding(CarmaReservationConfirmedActivity target,
      View source) {
    this.target = target;

    View view;
    target.bookingHeader = Utils.findRequiredViewAsType(source, R.id.booking_header, "field 'bookingHeader'", TextView.class);
    target.grayOverlay = Utils.findRequiredView(source, R.id.carma_booking_gray_overlay, "field 'grayOverlay'");
    target.confirmTitle = Utils.findRequiredViewAsType(source, R.id.carma_booking_confirmed_title, "field 'confirmTitle'", TextView.class);
    target.cardContainer = Utils.findRequiredViewAsType(source, R.id.carma_booking_confirmation_data_box, "field 'cardContainer'", CardView.class);
    target.departingTextView = Utils.findRequiredViewAsType(source, R.id.departing_label, "field 'departingTextView'", TextView.class);
    target.departureDateTextView = Utils.findRequiredViewAsType(source, R.id.departure_date, "field 'departureDateTextView'", TextView.class);
    target.tripCostTextView = Utils.findRequiredViewAsType(source, R.id.booking_value_tripcost, "field 'tripCostTextView'", TextView.class);
    target.originAddressTextView = Utils.findRequiredViewAsType(source, R.id.booking_value_origin, "field 'originAddressTextView'", TextView.class);
    target.destinationAddressTextView = Utils.findRequiredViewAsType(source, R.id.booking_value_destination, "field 'destinationAddressTextView'", TextView.class);
    target.carImageView = Utils.findRequiredViewAsType(source, R.id.car_image_view, "field 'carImageView'", ImageView.class);
    // One lookup serves both the field and the click listener; the cast checks that the view
    // really is a Button.
    view = Utils.findRequiredView(source, R.id.carma_booking_ok_button, "field 'okButton' and method 'onOkButtonClick'");
    target.okButton = Utils.castView(view, R.id.carma_booking_ok_button, "field 'okButton'", Button.class);
    okButtonClickView = view;
    // The debouncing listener drops taps that arrive before the main thread's next pass. A fast
    // double tap therefore reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.carma_booking_return_button, "field 'returnButton' and method 'onReturnButtonClick'");
    target.returnButton = Utils.castView(view, R.id.carma_booking_return_button, "field 'returnButton'", Button.class);
    returnButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReturnButtonClick(p0);
      }
    });
    target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.returnButtonWrapper = Utils.findRequiredViewAsType(source, R.id.carma_booking_return_button_wrapper, "field 'returnButtonWrapper'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    CarmaReservationConfirmedActivity target = this.target;
    // A second unbind fails at once instead of touching bindings already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point, any use of these fields in the activity finds null.
    target.bookingHeader = null;
    target.grayOverlay = null;
    target.confirmTitle = null;
    target.cardContainer = null;
    target.departingTextView = null;
    target.departureDateTextView = null;
    target.tripCostTextView = null;
    target.originAddressTextView = null;
    target.destinationAddressTextView = null;
    target.carImageView = null;
    target.okButton = null;
    target.returnButton = null;
    target.emptyView = null;
    target.returnButtonWrapper = null;

    // Removing the listeners stops the buttons from calling into the activity once it is unbound.
    okButtonClickView.setOnClickListener(null);
    okButtonClickView = null;
    returnButtonClickView.setOnClickListener(null);
    returnButtonClickView = null;
  }
}
