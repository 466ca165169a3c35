/*
 * Shows the user's upcoming bookings as cards, starts unlock scanning for the first booking in the
 * list, and lets the user refresh the list or cancel a booking. onCreate fills the list from the
 * persisted bookings, and pull-to-refresh replaces it with bookings fetched from UserService. Each
 * fill builds a new adapter and passes the first booking to scanUpcomingBookingCar. The scanned
 * booking is kept in scannedBooking so onResume can restart the scan that onPause stops, and a
 * successful cancellation moves the scan to the next booking before the card is removed.
 * Permission and activity results are forwarded to the BluetoothLockUnlock instance.
 */
package com.talsanex.unified.ui.bookings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.UnlockToken;
import com.talsanex.unified.model.Vehicle;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.ApiErrorInfo;
import com.talsanex.unified.ui.BluetoothLockUnlock;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.util.ui.LockableRecyclerView;
import com.talsanex.unified.util.ui.OkCancelDialog;
import com.talsanex.unified.util.ui.Share;
import com.yalantis.phoenix.PullToRefreshView;

import java.util.List;

public class BookingListActivity extends CarmaActivity implements PullToRefreshView.OnRefreshListener {

    /**
     * Delay between the pull gesture and the reload request; onRefresh posts the reload this many
     * milliseconds later.
     */
    private final int PULL_TO_REFRESH_DELAY_MS = 200;

    /**
     * Replaced on every populateBookings call; the cancel path and the scan callback both read
     * whichever adapter is current.
     */
    private BookingConfirmationCardAdapter bookingConfirmationCardAdapter;

    @BindView(R.id.cardlist_view)
    protected LockableRecyclerView bookingsListView;

    @BindView(R.id.pull_to_refresh)
    PullToRefreshView pullToRefresh;

    @BindView(R.id.booking_confirmation_container)
    RelativeLayout container;

    private final UserService userService = UserService.getInstance();

    /**
     * Receives start and stop calls from the scan logic and the lifecycle, plus the forwarded
     * permission and activity results.
     */
    private BluetoothLockUnlock bluetoothLockUnlock;

    /**
     * Returns null if called before onCreate has run.
     */
    public BluetoothLockUnlock getBluetoothLockUnlock() {
        return bluetoothLockUnlock;
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, BookingListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any bookings are populated, because populateBookings may already call
        // start on it.
        bluetoothLockUnlock = new BluetoothLockUnlock(this);
        setContentView(R.layout.bookings_activity);
        // Binding must follow setContentView so the bound views exist before the list setup below
        // uses them.
        ButterKnife.bind(this);
        setDisplayHomeAsUp();
        bookingsListView.setHasFixedSize(true);
        bookingsListView.setLayoutManager(new LinearLayoutManager(this));
        // Shows the locally persisted upcoming bookings at once; a network reload only happens on
        // pull-to-refresh.
        populateBookings(userService.getUpcomingPersistedBookings());
        pullToRefresh.setOnRefreshListener(this);
    }

    /**
     * Only the first booking is offered for scanning: with bookings [A, B], A is scanned, and B
     * only after A is cancelled. An empty list leaves any earlier scan running.
     */
    public void populateBookings(List<Booking> bookings) {
        bookingConfirmationCardAdapter = new BookingConfirmationCardAdapter(bookings, this);
        bookingsListView.setAdapter(bookingConfirmationCardAdapter);
        if (bookings.size() > 0) {
            scanUpcomingBookingCar(bookings.get(0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the scan that onPause stopped; when scannedBooking is null, such as after the
        // scanned booking was cancelled, the call returns without scanning.
        scanUpcomingBookingCar(scannedBooking);
    }

    /**
     * Last booking handed to bluetoothLockUnlock.start; cleared when that booking is cancelled.
     */
    private Booking scannedBooking;

    void scanUpcomingBookingCar(Booking upcomingBooking) {

        // Bookings that cannot be unlocked are skipped, and scannedBooking keeps its previous
        // value.
        if (upcomingBooking == null || !upcomingBooking.canUnlock())
            return;

        UnlockToken unlockToken = upcomingBooking.getVehicleUnlockToken();
        Vehicle vehicle = upcomingBooking.getVehicle();
        // A booking missing either its unlock token or its vehicle is neither scanned nor
        // remembered.
        if (unlockToken != null && vehicle != null) {
            scannedBooking = upcomingBooking;
            // The callback reads the adapter field when it fires, so it refreshes the adapter
            // current at that moment rather than the one present at start.
            bluetoothLockUnlock.start(unlockToken, upcomingBooking.getBookingId(), () -> {
                //Update CardList Item
                bookingConfirmationCardAdapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Must run while the cancelled booking is still in the adapter list, because it is compared
     * against index 0 and the scan moves to index 1.
     */
    private void reScanNextFirstBooking(Booking bookingToDelete) {
        List<Booking> bookings = bookingConfirmationCardAdapter.getBookingList();
        if (bookings.get(0).getBookingId().equals(bookingToDelete.getBookingId())) {
            // Stopped first so the cancelled booking's scan is not left running when the next one
            // starts.
            bluetoothLockUnlock.stop();
            // onResume restarts no scan for the deleted booking.
            scannedBooking = null;
            // With only one booking left, nothing is scanned after the stop.
            if (bookings.size() > 1) {
                scanUpcomingBookingCar(bookings.get(1));
            }
        }
    }

    @Override
    protected void onPause() {
        bluetoothLockUnlock.stop();
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // The Handler is created on the main thread, so the reload runs there after the delay.
        new Handler().postDelayed(() -> {
            // The activity may be destroyed during the delay; returning here avoids loading into a
            // finished screen.
            if (isDestroyed()) {
                return;
            }
            refreshBookingList();
        }, PULL_TO_REFRESH_DELAY_MS);
    }

    /**
     * Both outcomes clear the pull indicator; success rebuilds the list and restarts scanning for
     * the new first booking, failure reports booking_error_no_available through handleError.
     */
    private void refreshBookingList() {
        userService.getUpcomingBookings()
                .compose(bindToLifecycleWithSpinner())
                .subscribe(bookings -> {
                    pullToRefresh.setRefreshing(false);
                    populateBookings(bookings);
                }, error -> {
                    pullToRefresh.setRefreshing(false);
                    handleError(error, R.string.booking_error_no_available);
                });
    }

    /**
     * Builds one confirm dialog whose text and positive action depend on the cancellation method:
     * CALL_VALET dials a phone number instead of cancelling, while any other method, or null,
     * cancels through cancelCarmaBooking.
     */
    public void onCarmaCancelButtonClick(Booking booking) {
        Analytics.trackEvent(Analytics.Selection.MY_BOOKINGS_SCREEN_CANCEL);
        DialogInterface.OnClickListener confirmListener;
        String message;
        String positiveButton;
        Booking.CancellationMethod cancelMethod = booking.getCancellationMethod();
        if (cancelMethod != null && cancelMethod.equals(Booking.CancellationMethod.CALL_VALET)) {
            message = getString(R.string.cancel_booking_confirmed_driver);
            positiveButton = getString(R.string.call_button);
            confirmListener = (dialog, which) -> {
                // Falls back to the app's configured number when the booking has no phone.
                String phone = booking.getPhone() != null ? booking.getPhone() : getString(R.string.carma_phone_number);
                Share.dial(this, phone);
            };
        } else {
            // Past the refund cutoff, the message states how many hours before the trip the cutoff
            // lies; before it, a general message is shown.
            if (System.currentTimeMillis() > booking.getCancellationRefundCutoffTimestamp()) {
                long cutoffMillis = booking.getTrip().getSchedule().getEffectiveTime() - booking.getCancellationRefundCutoffTimestamp();
                // Integer division truncates: 7,200,000 ms gives 2 and the plural string, while
                // 5,400,000 ms gives 1 and the singular one.
                long cutoffHours = cutoffMillis / 1000 / 60 / 60;
                String hoursString = cutoffHours == 1 ? getString(R.string.cancel_booking_hours_singular) : getString(R.string.cancel_booking_hours_plural, cutoffHours);
                message = getString(R.string.cancel_booking_within_x_hours, hoursString);
            } else {
                message = getString(R.string.cancel_booking_general);
            }
            positiveButton = getString(R.string.confirm_button);
            confirmListener = (dialog, which) -> cancelCarmaBooking(booking);
        }

        new OkCancelDialog(this,
                getString(R.string.cancel_booking_dialog_title),
                message,
                positiveButton,
                getString(R.string.not_now_button),
                confirmListener,
                (dialog, which) -> {
                }).show();
    }

    public void cancelCarmaBooking(Booking booking) {
        userService.cancelZoomBooking(booking)
                .compose(bindToLifecycleWithSpinner())
                .subscribe(() -> {
                    // Must come before deleteBooking, since reScanNextFirstBooking looks for the
                    // cancelled booking at index 0 of the adapter list.
                    reScanNextFirstBooking(booking);
                    bookingConfirmationCardAdapter.deleteBooking(booking);
                    bookingConfirmationCardAdapter.notifyDataSetChanged();
                }, error -> {
                    ApiErrorInfo.ErrorInfo info = ApiErrorInfo.getErrorInfo(error);
                    // Error code 7018 gets the same call dialog as the CALL_VALET path, with no
                    // handler on the negative button; every other error goes to the shared error
                    // dialog.
                    if (info.getErrorCode() == 7018) {
                        new OkCancelDialog(this,
                                getString(R.string.error_default_title),
                                getString(R.string.cancel_booking_confirmed_driver),
                                getString(R.string.call_button),
                                getString(R.string.not_now_button),
                                (dialog, which) -> {
                                    String phone = booking.getPhone() != null ? booking.getPhone() : getString(R.string.carma_phone_number);
                                    Share.dial(this, phone);
                                },
                                null)
                                .show();
                    } else {
                        handleError(info, createErrorDialogBuilder());
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code and grant results are passed on; the permission names are dropped.
        bluetoothLockUnlock.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to bluetoothLockUnlock, whatever its request code.
        bluetoothLockUnlock.onActivityResult(requestCode, resultCode);
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.MY_BOOKINGS;
    }
}
