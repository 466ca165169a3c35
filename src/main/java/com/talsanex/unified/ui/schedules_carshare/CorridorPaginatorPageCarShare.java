/*
 * One corridor page of the car-share schedules screen. It overrides the info text and chat icon,
 * and builds each trip row itself. A row shows the vehicle as its title and the availability
 * window as its subtitle. Its button is set to book, unavailable or expired depending on the trip
 * and corridor state. A second pass marks the button as booked when the signed-in user holds an
 * accepted or checked-in booking on the trip. The static formatter is also used by
 * CSSchedulesActivity for its cutoff message.
 */
package com.talsanex.unified.ui.schedules_carshare;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talsanex.unified.R;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.Vehicle;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.schedules.CorridorPaginatorPage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CorridorPaginatorPageCarShare extends CorridorPaginatorPage {

    /**
     * Shared pattern "h:mm a" in US locale renders times such as "9:30 PM" in both the rows and
     * the activity's cutoff error.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);

    public CorridorPaginatorPageCarShare(Context context) {
        super(context);
    }

    public CorridorPaginatorPageCarShare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected String getCorridorInfoText(Corridor corridor) {
        return activity.getString(R.string.carshare_book_private_use);
    }

    @Override
    protected int getChatIconResource() {
        return R.drawable.schedule_empty_chat_with_us_carshare;
    }

    @Override
    protected View createSchedulesRow(CorridorTrip corridorTrip) {
        // A null row is returned once the activity is gone, so the caller must tolerate null
        // instead of adding it.
        if (isActivityDestroyed()) {
            return null;
        }

        Vehicle vehicle;
        TextView tv;

        View itemView = activity.getLayoutInflater().inflate(R.layout.schedule_row, schedulesListLinearLayout, false);

        // set title text based on car
        TextView titleTv = itemView.findViewById(R.id.schedule_title_textview);
        vehicle = corridorTrip.getVehicle();
        // Title rules: number 7 with model "Civic" gives "Car 7 - Civic", and number 7 with no
        // model gives "Car 7". Number 0 is treated as no number, so the model alone is shown. With
        // no vehicle, or number 0 and no model, the layout's own title text stays.
        if (vehicle != null) {
            int carNumber = vehicle.getNumber();
            if (carNumber != 0) {
                String model = vehicle.getModel();
                if (model != null) {
                    titleTv.setText("Car " + carNumber + " - " + model);
                } else {
                    titleTv.setText("Car " + carNumber);
                }
            } else {
                String model = vehicle.getModel();
                if (model != null) {
                    titleTv.setText(model);
                }
            }
        }

        // the subtitle shows the availability window in car-share blue
        tv = itemView.findViewById(R.id.schedule_subtitle_textview);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.car_share_blue));

        Corridor corridor = UserService.getInstance().getCorridor(corridorTrip);
        // With an unknown corridor the row is returned before the button is configured and before
        // the booking check runs, so it keeps its layout defaults.
        if (corridor == null) {
            return itemView;
        }
        long tripDurationMillis = corridor.getTripDurationMillis();

        TextView availableSeatsButton = itemView.findViewById(R.id.available_seats_button);

        // An expired trip hides the booking button, replaces the subtitle with the expired label
        // and gets no click listener.
        if (corridorTrip.isExpired(tripDurationMillis)) {
            availableSeatsButton.setVisibility(View.INVISIBLE);
            availableSeatsButton.setText("\n\n");
            hideSubtitle(tv, titleTv);
            tv = itemView.findViewById(R.id.departed_textview);
            tv.setText(R.string.carshare_expired);
            itemView.findViewById(R.id.departed_textview).setVisibility(View.VISIBLE);
        } else {
            // A departed trip shows only its return-by time. A trip not yet departed shows the
            // window from the schedule's effective time to the active-until time.
            long activeUntilTime = corridorTrip.getActiveUntilTime(tripDurationMillis);
            // set schedule subtitle -- include the active-until time if trip is already departed
            if (corridorTrip.isDeparted()) {
                tv.setText(getContext().getString(R.string.carshare_return_by, sdf.format(activeUntilTime)));
            } else {
                // include effective time if not yet departed
                long effectiveTime = corridorTrip.getSchedule().getEffectiveTime();
                tv.setText(getContext().getString(R.string.carshare_available_time_window,
                        sdf.format(effectiveTime), sdf.format(activeUntilTime)));
            }

            // The button books only when seats remain and the trip is active. Otherwise it shows
            // the booked label on the unavailable background and gets no click listener.
            if (corridorTrip.getAvailableSeats() > 0 && corridorTrip.isActive()) {
                ViewCompat.setBackgroundTintList(availableSeatsButton, ContextCompat.getColorStateList(getContext(), R.color.car_share_blue));
                availableSeatsButton.setText(getContext().getString(R.string.carshare_book_car));
                addClickListener(availableSeatsButton, corridorTrip);
            } else {
                availableSeatsButton.setText(R.string.schedules_one_seat_booked);
                availableSeatsButton.setBackgroundResource(R.drawable.layout_no_available_seats_button);
            }
        }

        // mark the button as booked if the current user holds an active booking on this trip
        List<Booking> bookings = corridorTrip.getBookingsV2();
        // This pass runs after the branch above, so it also relabels expired or unavailable rows.
        // A match needs an ACCEPTED or CHECKED_IN booking whose member id, as a string, equals the
        // signed-in username.
        if (bookings != null && bookings.size() > 0) {
            for (Booking booking : bookings) {
                String state = booking.getState();
                boolean isSeatBlocked = "ACCEPTED".equals(state) || "CHECKED_IN".equals(state);
                AppState appState = AppState.getInstance(activity);
                if (isSeatBlocked && appState.userExists() && booking.getUser() != null &&
                        String.valueOf(booking.getUser().getMemberId()).equals(appState.getUser().getUsername())) {
                    availableSeatsButton.setBackgroundResource(R.drawable.layout_booked_seats_button);
                    availableSeatsButton.setText(R.string.schedules_one_seat_booked);
                    // existBooking is only set here and never cleared, so one matching row leaves
                    // it true for the page.
                    existBooking = true;
                }
            }
        }

        return itemView;
    }


}
