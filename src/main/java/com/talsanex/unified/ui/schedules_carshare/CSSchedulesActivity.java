/*
 * Car-share version of the schedules screen: it builds its pages with a car-share layout, skips
 * the parent's from-time check and replaces the booking flow with its own checks. A trip click
 * first passes a cutoff-time test, then branches on the user's driver-license status. Only an OK
 * status reaches the confirmation dialog that calls createBooking. Errors and prompts are shown as
 * simple AlertDialogs.
 */
package com.talsanex.unified.ui.schedules_carshare;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.Menu;

import butterknife.OnClick;

import com.talsanex.unified.R;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.CarmaCreditCard;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.Price;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.driverlicense.EnterDriverLicenseActivity;
import com.talsanex.unified.ui.schedules.CorridorPaginatorAdapter;
import com.talsanex.unified.ui.schedules.SchedulesActivity;

public class CSSchedulesActivity extends SchedulesActivity {

    // provide 30-minute grace period for booking a car
    // "cutoff" booking window is 30-minutes before the schedule's active-until time
    private static long GRACE_PERIOD = 1800000;


    /**
     * Carries the corridor under the same extras key the parent screen reads, so the activity
     * opens on that corridor's schedules.
     */
    public static Intent createIntent(Context context, Corridor corridor) {
        Intent intent = new Intent(context, CSSchedulesActivity.class);
        intent.putExtra("schedules_intent_extras_key", corridor);
        return intent;
    }


    @Override
    protected CorridorPaginatorAdapter createAdapter() {
        // The layout passed here decides which page view the adapter inflates for each corridor.
        return new CorridorPaginatorAdapter(this, R.layout.cs_schedules_corridor_page);
    }

    @Override
    protected boolean isFromTimeInvalid(CorridorTrip trip) {
        // bypass the from-time check for car share
        return false;
    }


    /**
     * Runs the car-share checks in order (corridor lookup, cutoff time, license status), and each
     * failing step returns or shows a dialog so later steps never run.
     */
    @Override
    protected void onTripClickFinalValidations(CorridorTrip trip, CarmaCreditCard creditCard) {
        // Without a corridor the trip duration needed for the cutoff is unknown, so the click is
        // silently ignored.
        Corridor corridor = UserService.getInstance().getCorridor(trip);
        if (corridor == null) {
            return;
        }

        // compute the "cutoff" time -- 30 minutes before the active-until time
        long cutoffTime = trip.getActiveUntilTime(corridor.getTripDurationMillis()) - GRACE_PERIOD;
        // Example: if the trip is active until 10:00, the cutoff is 9:30, and a click at 9:30 or
        // later fails with the cutoff shown as "9:30 AM" using the page's shared formatter.
        if (System.currentTimeMillis() >= cutoffTime) {
            showError(R.string.booking_failed_title,
                    getString(R.string.carshare_cutoff_failed, CorridorPaginatorPageCarShare.sdf.format(cutoffTime)));
            return;
        }

        // Status comes from the stored user, so a license submitted elsewhere only counts once
        // that user record reflects it.
        User.DriverLicenseStatus status = AppState.getInstance(this).getUser().getDriverLicenseCheckStatus();
        switch (status) {
            // Only an OK license leads to a booking. PENDING, FAILED and TIMED_OUT each show an
            // explanation and stop there.
            case OK:
                bookSeat(trip, creditCard);
                break;
            case PENDING:
                showError(R.string.carshare_booking_checking_title, R.string.carshare_booking_checking);
                break;
            case FAILED:
            case TIMED_OUT:
                showError(R.string.carshare_booking_license_failed_title, R.string.carshare_booking_license_failed);
                break;

            // Any other status, including ones not listed above, gets the offer to enter a driver
            // license. Confirming opens the license screen rather than booking.
            default:
                // otherwise offer to submit a driver license
                new AlertDialog.Builder(this)
                        .setTitle(R.string.carshare_confirm_booking_title)
                        .setMessage(R.string.carshare_confirm_booking)
                        .setPositiveButton(R.string.button_apply, (dialog, which) -> startActivity(EnterDriverLicenseActivity.createIntent(this, null)))
                        .setNegativeButton(R.string.cancel_button, (dialog, which) -> {})
                        .create().show();
        }
    }


    /**
     * Shows the price and card to the user and books only if they press the book button. The
     * booking itself is done by createBooking.
     */
    private void bookSeat(CorridorTrip trip, CarmaCreditCard creditCard) {
        Price price = trip.getDriverPrice();
        // The driver price is preferred and the general trip price is the fallback. If both are
        // missing the dialog shows "-".
        if (price == null) price = trip.getPrice();
        String formattedPrice = (price != null ? price.getTotal().getFormattedAmount() : "-");
        String creditCardLast4 = creditCard.getLast4Numbers();

        new AlertDialog.Builder(this)
                .setTitle(R.string.carshare_book_car_confirmation)
                .setMessage(getString(R.string.schedules_confirm_booking_body1, formattedPrice, creditCardLast4))
                .setPositiveButton(R.string.button_book,  (dialog, which) -> createBooking(trip))
                .setNegativeButton(R.string.cancel_button, (dialog, which) -> {})
                .create().show();
    }

    /**
     * A single OK button closes the dialog and does nothing else, so errors never change any
     * state.
     */
    private void showError(int titleRes, String errorMessage) {
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.ok,  (dialog, which) -> {})
                .create().show();
    }

    // convenience method for showing errors
    private void showError(int titleRes, int messageRes) {
        showError(titleRes, getString(messageRes));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // no options menu for car share
        return false;
    }

    @Override
    @OnClick
    public void onSliderClick() {
        // nothing to do for car share
    }

}
