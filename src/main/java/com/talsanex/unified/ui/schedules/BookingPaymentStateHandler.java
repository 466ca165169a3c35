/*
 * Follows a booking's payment state after the booking is made, and reports the outcome either in
 * SchedulesActivity or as a status bar notification. The constructor processes the initial booking
 * right away. A PENDING state starts BookingPaymentStatePollingService once, and the service sends
 * updated bookings or an error back through BookingHandler, which runs processBookingState or
 * notifyBookingError. The activity is held weakly and checked before each use, so results that
 * arrive after it is gone become notifications. Once PAYMENT_TAKING_LONG is seen, useNotification
 * is set and is never cleared. Notification 102 is the "processing" spinner, and notification 101
 * shows the outcome.
 */
package com.talsanex.unified.ui.schedules;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.TaskStackBuilder;

import com.talsanex.unified.R;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.ui.home.HomeActivity;
import com.talsanex.unified.util.StatusBarNotification;
import com.talsanex.unified.util.ui.OkCancelDialog;

import java.lang.ref.WeakReference;

class BookingPaymentStateHandler {

  /**
   * Application context, used for strings, for starting the service and for notifications after
   * the activity may be gone.
   */
  private final Context context;
  private Corridor corridor;
  /**
   * Guards against starting a second polling service if a PENDING booking arrives again.
   */
  private boolean serviceStarted = false;
  private boolean useNotification = false;
  /**
   * Held weakly so that a long poll does not keep a finished activity in memory.
   */
  private WeakReference<SchedulesActivity> schedulesActivityWeakReference;

  BookingPaymentStateHandler(final SchedulesActivity activity, final Corridor corridor, final Booking booking) {
    schedulesActivityWeakReference = new WeakReference<>(activity);
    this.corridor = corridor;
    context = activity.getApplicationContext();
    processBookingState(booking);
  }

  private void processBookingState(final Booking booking) {
    // A null or "FREE" state needs no polling and is reported at once.
    if (booking.getPaymentState() == null || booking.getPaymentState().equals("FREE")) {
      notifyBookingResponse(booking);
    } else {
      switch (booking.getPaymentState()) {
        case "PENDING":
          if (serviceStarted) {
            return;
          }
          // Set before the service starts, so a later PENDING state returns early instead of
          // starting another service.
          serviceStarted = true;
          // The Messenger wraps a BookingHandler bound to the current thread's looper, and the
          // service replies through it.
          context.startService(BookingPaymentStatePollingService.createIntent(context, booking, new Messenger(new BookingHandler())));
          break;
        case "PAYMENT_TAKING_LONG":
          final SchedulesActivity activity = schedulesActivityWeakReference.get();
          if (activity != null && !activity.isDestroyed()) {
            // OK on this dialog finishes the activity; the final result then reaches the user as a
            // notification.
            new OkCancelDialog(
                schedulesActivityWeakReference.get(),
                context.getString(R.string.schedules_booking_payment_taking_long_title),
                context.getString(R.string.schedules_booking_payment_taking_long_body),
                context.getString(R.string.ok),
                (dialog -> killParentActivity())
            ).show();
          }
          // Set even when no dialog could be shown, so every later result and error goes to the
          // status bar.
          useNotification = true;
          showBookingRequestProcessingNotification();
          break;
        // Any other state, including "FAILED", is treated as final.
        default:
          notifyBookingResponse(booking);
          break;
      }
    }
  }

  private void hideSpinner() {
    final SchedulesActivity activity = schedulesActivityWeakReference.get();
    if (activity != null && !activity.isDestroyed())
      activity.hideSpinner();
  }

  private void killParentActivity() {
    final SchedulesActivity activity = schedulesActivityWeakReference.get();
    if (activity != null && !activity.isDestroyed())
      activity.finish();
  }

  private void notifyBookingResponse(final Booking booking) {
    final SchedulesActivity activity = schedulesActivityWeakReference.get();
    // Taken once the user has been told payment is slow, or when the activity is gone, destroyed or
    // collected.
    if (useNotification || activity == null || activity.isDestroyed()) {
      createStatusBarNotification(booking);
    } else {
      // Known failure codes map to specific messages, and any other code gets the generic failure
      // message.
      if ("FAILED".equals(booking.getPaymentState())) {
        int errorMsg;

        switch (booking.getPaymentFailureCode()) {
          case "expired_card":
            errorMsg = R.string.booking_error_expired_card;
            break;
          case "card_declined":
            errorMsg = R.string.booking_error_card_decline;
            break;
          default:
            errorMsg = R.string.booking_error_failed;
            break;
        }

        hideSpinner();
        activity.createErrorDialogBuilder(errorMsg)
            .buildAndShow(activity);
      } else {
        // Any state other than "FAILED" reaching this point is treated as success.
        startBookingConfirmationActivity(booking);
      }
    }
  }

  private void notifyBookingError(final Throwable e) {
    final SchedulesActivity activity = schedulesActivityWeakReference.get();
    // As for a result: once the user has been told payment is slow, or when the activity is gone.
    if (useNotification || activity == null || activity.isDestroyed()) {
      // The error ends the "processing" notification.
      StatusBarNotification.cancelNotification(context, 102);
      StatusBarNotification.createNotification(
          context,
          context.getString(R.string.booking_error_notification_title),
          context.getString(R.string.booking_error_notification_content),
          context.getString(R.string.booking_error_notification_content),
          true,
          null,
          101
      );
    } else {
      activity.handleError(e, R.string.booking_error_failed);
    }
  }

  private void startBookingConfirmationActivity(final Booking booking) {
    final SchedulesActivity activity = schedulesActivityWeakReference.get();
    if (activity != null && !activity.isDestroyed()) {
      // The result intent carries the booking and corridor for HomeActivity.
      activity.setResult(1969, HomeActivity.createIntent(booking, corridor));
      activity.finish();
    }
  }

  private void createStatusBarNotification(final Booking booking) {
    // The payment state becomes part of the title: "FAILED" gives "failed", and underscores turn
    // into spaces. A null state is final like "FREE", and is titled so.
    final String paymentState = booking.getPaymentState() != null ? booking.getPaymentState() : "FREE";
    final String title = context.getString(R.string.schedules_notification_booking_title,
                                           paymentState.toLowerCase().replace("_", " "));
    final String content;
    final int notificationId = 101;
    final Intent lastIntent;
    final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

    if ("FAILED".equals(booking.getPaymentState())) {
      int errorMsg;
      switch (booking.getPaymentFailureCode()) {
        case "expired_card":
          errorMsg = R.string.schedules_notification_booking_content_fail_expired_card;
          break;
        case "card_declined":
          errorMsg = R.string.schedules_notification_booking_content_fail_card_declined;
          break;
        default:
          errorMsg = R.string.schedules_notification_booking_content_fail_default;
          break;
      }
      // The notification content names the trip's destination address and the failure reason.
      content = String.format(context.getString(R.string.schedules_notification_booking_content_fail), booking.getTrip().getDestination().getAddress(),
                              context.getString(errorMsg));
      // A failure opens SchedulesActivity with its parent stack, showing the same title and
      // content; a success opens HomeActivity directly.
      lastIntent = SchedulesActivity.createIntent(context, corridor, title, content);
      taskStackBuilder.addParentStack(SchedulesActivity.class);
    } else {
      content = String.format(context.getString(R.string.schedules_notification_booking_content_success), booking.getTrip().getDestination().getAddress());
      lastIntent = HomeActivity.createIntent(booking, corridor).setClass(context, HomeActivity.class);
    }

    // With request code 1 and FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists
    // gets its extras replaced instead of a new one being created.
    final PendingIntent pendingIntent = taskStackBuilder.addNextIntent(lastIntent)
        .getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

    // cancel the "processing" notification
    StatusBarNotification.cancelNotification(context, 102);

    // Every outcome uses id 101, so a newer outcome replaces an older one in the status bar.
    StatusBarNotification.createNotification(
        context,
        title,
        content,
        content,
        true,
        pendingIntent,
        notificationId
    );
  }

  private void showBookingRequestProcessingNotification() {
    // Id 102 is the spinner that the result and error paths cancel.
    StatusBarNotification.createSpinnerNotification(
        context,
        context.getString(R.string.schedules_pending_notification_title),
        context.getString(R.string.schedules_pending_notification_content),
        context.getString(R.string.schedules_pending_notification_content),
        true,
        102
    );
  }

  private class BookingHandler extends Handler {
    @Override
    public void handleMessage(final Message msg) {
      // An arg1 of -1 carries a Booking, and any other value carries a Throwable. Both use the
      // same bundle key as sendMessage in the polling service.
      if (msg.arg1 == -1) {
        final Booking booking = (Booking) msg.getData().getSerializable(BookingPaymentStatePollingService.SERIALIZED_ENTITY_BUNDLE_KEY);
        processBookingState(booking);
      } else {
        final Throwable error = (Throwable) msg.getData().getSerializable(BookingPaymentStatePollingService.SERIALIZED_ENTITY_BUNDLE_KEY);
        notifyBookingError(error);
      }
    }
  }
}
