/*
 * RecyclerView adapter that shows a user's bookings as cards, or one placeholder card when the
 * list is empty. The view type comes from the booking's corridor through UserService and picks the
 * placeholder layout or the shared card layout; a commute or carshare corridor then sets the
 * header, date text and tints. onBindViewHolder checks trip, corridor id, schedule and vehicle in
 * turn, and on the first missing piece blanks the card's texts and asks the activity for an error
 * dialog. The adapter keeps the list it is given and calls back into BookingListActivity for
 * cancel clicks and dialogs.
 */
package com.talsanex.unified.ui.bookings;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.Position;
import com.talsanex.unified.model.Vehicle;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.BluetoothLockUnlock;
import com.talsanex.unified.util.GoogleMapsApp;
import com.talsanex.unified.util.StringUtils;
import com.talsanex.unified.util.dates.DayOfTheWeek;
import com.talsanex.unified.util.dates.TimeFormatter;
import com.talsanex.unified.util.ui.ImageDownloaderBuilder;
import com.talsanex.unified.util.ui.ImageDownloaderInterface;
import com.talsanex.unified.util.ui.ImageLoadingResult;
import com.talsanex.unified.util.ui.UI;

import java.util.List;

class BookingConfirmationCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Host activity, used for map links, strings, image loading, dialogs and cancel callbacks.
   */
  private BookingListActivity activity;
  private final List<Booking> bookingList;

  public List<Booking> getBookingList() {
    return bookingList;
  }

  BookingConfirmationCardAdapter(final List<Booking> bookingList, BookingListActivity activity) {
    this.bookingList = bookingList;
    this.activity = activity;
  }

  // View types: 10 = empty card, 30 = commute booking, 40 = carshare booking
  @Override
  public int getItemViewType(final int position) {
    // An empty list still reports one item (see getItemCount), so position 0 gets the placeholder
    // type without indexing the list.
    if (bookingList.size() == 0)
      return 10;
    Booking booking = bookingList.get(position);
    Corridor corridor = UserService.getInstance().getCorridor(booking.getTrip());
    // A booking whose corridor UserService cannot find also gets the placeholder card.
    if (corridor == null)
      return 10;

    return corridor.getCorridorType() == Corridor.Type.COMMUTE ? 30 : 40;
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    final View bookingCardView;
    // All other types share the card layout; commute and carshare differ only in binding.
    if (viewType == 10) {
      bookingCardView = inflater.inflate(R.layout.bookings_card_empty, parent, false);
      return new EmptyViewHolder(bookingCardView);
    }
    bookingCardView = inflater.inflate(R.layout.bookings_card_carma, parent, false);
    return new CarmaCardViewHolder(bookingCardView);
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
    // Placeholder cards carry no data to bind.
    if (viewHolder == null || viewHolder instanceof EmptyViewHolder) {
      return;
    }
    final CarmaCardViewHolder holder = (CarmaCardViewHolder) viewHolder;
    final Booking booking = bookingList.get(position);

    // Query relevant corridor information
    final CorridorTrip trip = booking.getTrip();
    if (trip == null) {
      onBadData(holder);
      return;
    }
    Integer corridorId = trip.getCorridorId();
    // A corridor id of 0 counts as bad data.
    if (corridorId == 0) {
      onBadData(holder);
      return;
    }
    holder.setCorridorId(corridorId);

    // Corridor information
    final Position origin = trip.getOrigin();
    // Each branch sets both text and listener, so a recycled card never keeps the previous
    // booking's address or map link.
    if (origin != null) {
      holder.departureAddress.setText(StringUtils.defaultIfNullOrEmpty(origin.getAlias(),
          ""));
      holder.departureAddress.setOnClickListener(
          v -> GoogleMapsApp.open(activity, origin.getLatitude(), origin.getLongitude()));
    } else {
      holder.departureAddress.setText("");
      holder.departureAddress.setOnClickListener(null);
    }


    final Position destination = trip.getDestination();
    if (destination != null) {
      holder.arrivalAddress.setText(StringUtils.defaultIfNullOrEmpty(destination.getAlias(),
          ""));
      holder.arrivalAddress.setOnClickListener(
          v -> GoogleMapsApp.open(activity, destination.getLatitude(),
              destination.getLongitude()));
    } else {
      holder.arrivalAddress.setText("");
      holder.arrivalAddress.setOnClickListener(null);
    }


    // Departure information
    if (trip.getSchedule() == null) {
      // Both bind methods read the schedule's effective time, so a missing schedule stops binding
      // here; addresses already set are blanked again by onBadData.
      onBadData(holder);
      return;
    }

    Vehicle vehicle = trip.getVehicle();
    if (vehicle == null) {
      onBadData(holder);
      return;
    }

    // Set information that appears to both commute and carsharing bookings.
    ImageDownloaderInterface imageDownloader = ImageDownloaderBuilder.create();
    // With a URL, the default car image shows while loading and is restored on failure.
    if (!StringUtils.isNullOrEmpty(vehicle.getImageUrl())) {
      imageDownloader.load(this.activity, vehicle.getImageUrl(), holder.carImageView,
          R.drawable.default_car_image,
          new ImageLoadingResult() {
            @Override
            public void onSuccess() {
              holder.carImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
              holder.carImageView.setImageResource(R.drawable.default_car_image);
              holder.carImageView.setVisibility(View.VISIBLE);
            }
          });
    } else {
      // A recycled card drops the previous vehicle's photo.
      holder.carImageView.setImageResource(R.drawable.default_car_image);
    }
    holder.carModelTextView.setText(vehicle.getMakeAndModel());

    // Cost and its title are shown or hidden together.
    if (booking.getPrice() != null) {
      holder.tripCost.setText(booking.getPrice().getTotal().getFormattedAmount());
      holder.tripCost.setVisibility(View.VISIBLE);
      holder.tripCostTitle.setVisibility(View.VISIBLE);
    } else {
      holder.tripCost.setVisibility(View.GONE);
      holder.tripCostTitle.setVisibility(View.GONE);
    }
    holder.departureAddress.setVisibility(View.VISIBLE);
    holder.arrivalAddress.setVisibility(View.VISIBLE);

    // The cast assumes the image sits in a LinearLayout; the top margin is 10 dp converted to this
    // device's pixels.
    final LinearLayout.LayoutParams imageMargins =
        (LinearLayout.LayoutParams) holder.carImageView.getLayoutParams();
    imageMargins.setMargins(0, UI.DPToPixel(activity, 10), 0, 0);
    holder.carImageView.setLayoutParams(imageMargins);

    holder.cancelBookingView.setOnClickListener(
        v -> activity.onCarmaCancelButtonClick(booking));

    // Only the first card can show the lock/unlock control, and only when the booking allows
    // unlocking; otherwise the button's parent container is hidden.
    if (position == 0 && booking.canUnlock()) {
      BluetoothLockUnlock.updateLockUnlockButton(holder.lockUnlockButton, booking.getBookingId(), booking.getVehicle());
    } else {
      ((View) holder.lockUnlockButton.getParent()).setVisibility(View.GONE);
    }

    // Special settings for commute and carshare bookings.
    if (getItemViewType(position) == 30) {
      // getItemViewType repeats the corridor lookup to choose the variant: 30 is commute, and
      // anything else reaching here is treated as carshare.
      bindCommuteDetails(holder, trip);
    } else {
      bindCarshareDetails(holder, trip);
    }
  }

  /**
   * Commute cards clear any header tint a carshare card left on a recycled holder, tint the lock
   * button with the primary colour, and show the schedule's date and time.
   */
  private void bindCommuteDetails(final CarmaCardViewHolder holder, final CorridorTrip trip) {

    Long effectiveTime = trip.getSchedule().getEffectiveTime();

    holder.departingLabel.setText(R.string.booking_title_date);
    holder.departureDate.setText(TimeFormatter.scheduleDateAndTime(activity, effectiveTime));

    // Set commute specific strings
    ViewCompat.setBackgroundTintList(holder.bookingHeader, null);
    holder.bookingHeader.setText(R.string.booking_title_commute);
    ViewCompat.setBackgroundTintList(holder.lockUnlockButton,
        ContextCompat.getColorStateList(activity, R.color.colorPrimary));
  }

  /**
   * With no corridor the method returns before setting any text, so the card keeps what the holder
   * showed before.
   */
  private void bindCarshareDetails(final CarmaCardViewHolder holder, final CorridorTrip trip) {
    Corridor corridor = UserService.getInstance().getCorridor(trip);
    if (corridor == null)
      return;

    holder.departingLabel.setText(R.string.ccs_reservation_pickup);

    // Set Carshare specific strings
    long startTime = trip.getSchedule().getEffectiveTime();
    // The return time is derived from the trip and the corridor's trip length in milliseconds.
    long endTime =
        trip.getActiveUntilTime(corridor.getTripDurationMillis());


    // Carshare format: "{date} from {startTime} (return by {endTime})"
    String date = DayOfTheWeek.scheduleDate(activity, startTime);
    String formattedStartTime = TimeFormatter.toHourAndMinute(startTime);
    String formattedEndTime = TimeFormatter.toHourAndMinute(endTime);
    // For example, a date text D, start 9:00 and end 11:00 give "D from 9:00 (return by 11:00)",
    // with the times as toHourAndMinute formats them.
    holder.departureDate.setText(
        String.format("%s from %s (return by %s)", date, formattedStartTime, formattedEndTime));

    ViewCompat.setBackgroundTintList(holder.bookingHeader,
        ContextCompat.getColorStateList(activity, R.color.car_share_blue));
    holder.bookingHeader.setText(R.string.booking_title_carshare);
    ViewCompat.setBackgroundTintList(holder.lockUnlockButton,
        ContextCompat.getColorStateList(activity, R.color.car_share_blue));

  }

  private void clearUI(CarmaCardViewHolder holder) {
    holder.departureDate.setText("");
    holder.departureAddress.setText("");
    holder.arrivalAddress.setText("");
    holder.tripCost.setText("");
  }

  /**
   * Shows a dialog for every card bound with bad data; the message's _title resource, if found,
   * becomes the title.
   */
  private void onBadData(CarmaCardViewHolder holder) {
    if (holder != null) {
      clearUI(holder);
    }
    activity.createErrorDialogBuilder(R.string.booking_error_bad_data).buildAndShow(activity);
  }

  @Override
  public int getItemCount() {
    // Never 0: an empty list yields one placeholder row.
    return bookingList.size() > 0 ? bookingList.size() : 1;
  }

  /**
   * Removes by equals from the shared list only; the RecyclerView is not notified here.
   */
  void deleteBooking(final Booking bookingToDelete) {
    bookingList.remove(bookingToDelete);
  }

  private class EmptyViewHolder extends RecyclerView.ViewHolder {
    EmptyViewHolder(final View itemView) {
      super(itemView);
    }
  }

  /**
   * Holds one card's views, filled by ButterKnife, and wires the lock button once per holder.
   */
  static class CarmaCardViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.booking_header) TextView bookingHeader;
    @BindView(R.id.departing_label) TextView departingLabel;
    @BindView(R.id.departure_date) TextView departureDate;
    @BindView(R.id.booking_value_origin) TextView departureAddress;
    @BindView(R.id.booking_value_destination) TextView arrivalAddress;
    @BindView(R.id.booking_value_tripcost) TextView tripCost;
    @BindView(R.id.booking_title_tripcost) TextView tripCostTitle;
    @BindView(R.id.car_model_text_view) TextView carModelTextView;
    @BindView(R.id.car_image_view) ImageView carImageView;
    @BindView(R.id.booking_cancel_view) TextView cancelBookingView;
    @BindView(R.id.lock_unlock_button) Button lockUnlockButton;
    /**
     * Set on each bind that passes the trip and id checks; an earlier bad-data return leaves the
     * previous booking's value.
     */
    int corridorId;

    public void setCorridorId(int corridorId) {
      this.corridorId = corridorId;
    }

    CarmaCardViewHolder(final View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      final int linkColor = ContextCompat.getColor(itemView.getContext(), R.color.carma_blue);
      departureAddress.setTextColor(linkColor);
      arrivalAddress.setTextColor(linkColor);
      // The cast requires the card to be inflated with a BookingListActivity context; any other
      // context throws ClassCastException.
      BookingListActivity context = (BookingListActivity) itemView.getContext();
      lockUnlockButton.setOnClickListener((View view) -> {
        // Each tap logs an analytics event, then hands off to the activity's BluetoothLockUnlock.
        Analytics.trackEvent(Analytics.Selection.MY_BOOKINGS_SCREEN_LOCK_UNLOCK);
        context.getBluetoothLockUnlock().onLockUnlockButtonClicked();
      });
    }
  }
}
