/*
 * Looks up each view of a booking card by id and stores it in the matching field of a
 * CarmaCardViewHolder, then clears those fields on unbind. ButterKnife.bind in the holder's
 * constructor creates this binding; one binding serves one holder, and unbind may be called only
 * once.
 */
package com.talsanex.unified.ui.bookings;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class BookingConfirmationCardAdapter$CarmaCardViewHolder_ViewBinding implements Unbinder {
  private BookingConfirmationCardAdapter.CarmaCardViewHolder target;

  /**
   * Each lookup throws if the id is missing from source or the view has another type, naming the
   * quoted field in the error, so the card layout must contain all eleven views.
   */
  public BookingConfirmationCardAdapter$CarmaCardViewHolder_ViewBinding(BookingConfirmationCardAdapter.CarmaCardViewHolder target,
      View source) {
    this.target = target;

    target.bookingHeader = Utils.findRequiredViewAsType(source, R.id.booking_header, "field 'bookingHeader'", TextView.class);
    target.departingLabel = Utils.findRequiredViewAsType(source, R.id.departing_label, "field 'departingLabel'", TextView.class);
    target.departureDate = Utils.findRequiredViewAsType(source, R.id.departure_date, "field 'departureDate'", TextView.class);
    target.departureAddress = Utils.findRequiredViewAsType(source, R.id.booking_value_origin, "field 'departureAddress'", TextView.class);
    target.arrivalAddress = Utils.findRequiredViewAsType(source, R.id.booking_value_destination, "field 'arrivalAddress'", TextView.class);
    target.tripCost = Utils.findRequiredViewAsType(source, R.id.booking_value_tripcost, "field 'tripCost'", TextView.class);
    target.tripCostTitle = Utils.findRequiredViewAsType(source, R.id.booking_title_tripcost, "field 'tripCostTitle'", TextView.class);
    target.carImageView = Utils.findRequiredViewAsType(source, R.id.car_image_view, "field 'carImageView'", ImageView.class);
    target.carModelTextView = Utils.findRequiredViewAsType(source, R.id.car_model_text_view, "field 'carModelTextView'", TextView.class);
    target.cancelBookingView = Utils.findRequiredViewAsType(source, R.id.booking_cancel_view, "field 'cancelBookingView'", TextView.class);
    target.lockUnlockButton = Utils.findRequiredViewAsType(source, R.id.lock_unlock_button, "field 'lockUnlockButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BookingConfirmationCardAdapter.CarmaCardViewHolder target = this.target;
    // A second unbind throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so the binding counts as spent even if a later line
    // fails.
    this.target = null;

    target.bookingHeader = null;
    target.departingLabel = null;
    target.departureDate = null;
    target.departureAddress = null;
    target.arrivalAddress = null;
    target.tripCost = null;
    target.tripCostTitle = null;
    target.carModelTextView = null;
    target.carImageView = null;
    target.cancelBookingView = null;
    target.lockUnlockButton = null;
  }
}
