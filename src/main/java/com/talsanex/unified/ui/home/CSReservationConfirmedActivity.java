/*
 * Car-share variant of the reservation confirmation screen. It reuses the parent's layout, data
 * loading, Return flow and animations. It then recolours the header, OK button and title in
 * car-share blue and changes the header text. It also replaces the departure line with a pickup
 * line that says when the car must be returned.
 */
package com.talsanex.unified.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;

import com.talsanex.unified.R;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.util.dates.DayOfTheWeek;
import com.talsanex.unified.util.dates.TimeFormatter;

public class CSReservationConfirmedActivity extends CarmaReservationConfirmedActivity {
    /**
     * Uses the same extra keys the parent's onCreate reads, so the inherited setup finds the
     * booking and corridor.
     */
    public static Intent createIntent(Context context, Booking booking, Corridor corridor) {
        Intent intent = new Intent(context, CSReservationConfirmedActivity.class);
        intent.putExtra("carma_booking_intent_key", booking);
        intent.putExtra("carma_corridor_intent_key", corridor);
        return intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: the parent sets the layout and binds the views changed below. The
        // parent has also already called renderDepartureTime, so this class's override has run by
        // now.
        super.onCreate(savedInstanceState);
        
        ViewCompat.setBackgroundTintList(bookingHeader, ContextCompat.getColorStateList(CSReservationConfirmedActivity.this, R.color.car_share_blue));
        bookingHeader.setText(R.string.booking_title_carshare);
        ViewCompat.setBackgroundTintList(okButton, ContextCompat.getColorStateList(CSReservationConfirmedActivity.this, R.color.car_share_blue));
        confirmTitle.setTextColor(getResources().getColor(R.color.car_share_blue));
    }
    
    @Override
    protected void renderDepartureTime(CorridorTrip trip) {
        long pickupTime = trip.getSchedule().getEffectiveTime();
        // Relies on corridor, which the parent assigns from the extras before rendering. The
        // return deadline comes from the trip and the corridor's trip duration.
        long returnTime = trip.getActiveUntilTime(corridor.getTripDurationMillis());
        
        departingTextView.setText(R.string.ccs_reservation_pickup);
        // The three placeholders take, in order, the pickup day, the pickup time and the return
        // time.
        departureDateTextView.setText(String.format("%s from %s (return by %s)", DayOfTheWeek.scheduleDate(this, pickupTime), TimeFormatter.toHourAndMinute(pickupTime), TimeFormatter.toHourAndMinute(returnTime)));
    }
}
