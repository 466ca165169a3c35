/*
 * A started service that keeps fetching a booking until its payment state leaves "PENDING", then
 * sends the result back through a Messenger and stops. Each fetch is delayed, and the delay
 * doubles after every PENDING answer up to a cap. Failed fetches are retried a limited number of
 * times before the error is sent. Replies use arg1 -1 for a Booking and 0 for a Throwable, both
 * under SERIALIZED_ENTITY_BUNDLE_KEY. All fetches are held in compositeDisposable, which onDestroy
 * disposes.
 */
package com.talsanex.unified.ui.schedules;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.talsanex.unified.model.Booking;
import com.talsanex.unified.service.UserService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class BookingPaymentStatePollingService extends Service {

  private final static String SERIALIZED_ENTITY_INTENT_KEY = "booking_intent_key";
  public final static String SERIALIZED_ENTITY_BUNDLE_KEY = "booking_bundle_key";
  private final static String HANDLER_INTENT_KEY = "handler_intent_key";

  private CompositeDisposable compositeDisposable = new CompositeDisposable();
  private final UserService userService = UserService.getInstance();
  private Booking booking = null;
  private Messenger messenger = null;
  /**
   * Successive delays run 500, 1000, 2000 and 4000 ms, then 5000 ms for every fetch after that.
   */
  private int pollingDelayMS = 500;
  private final int MAX_POLLING_DELAY_MS = 5000;
  /**
   * Never reset, so it counts errors over the whole poll. Failures one through five retry at the
   * current delay, and the sixth failure is sent to the handler.
   */
  private int pollingErrorCounter = 0;
  private final int MAX_ERROR_COUNTER = 5;
  private final int MAX_WAITING_TIME_MS = 30000;
  private boolean waitingTimeExpired = false;
  private long firstCallTimestamp = 0;

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  public static Intent createIntent(final Context context, final Booking booking, final Messenger messenger) {
    final Intent intent = new Intent(context, BookingPaymentStatePollingService.class);
    intent.putExtra(SERIALIZED_ENTITY_INTENT_KEY, booking);
    intent.putExtra(HANDLER_INTENT_KEY, messenger);
    return intent;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    compositeDisposable.dispose();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    booking = (Booking) intent.getSerializableExtra(SERIALIZED_ENTITY_INTENT_KEY);
    messenger = intent.getParcelableExtra(HANDLER_INTENT_KEY);
    // The 30 second wait for PAYMENT_TAKING_LONG is measured from this timestamp.
    firstCallTimestamp = System.currentTimeMillis();
    startPolling();
    // With START_NOT_STICKY, the system does not restart the service after killing it, and a
    // killed poll sends nothing.
    return START_NOT_STICKY;
  }

  private void startPolling() {
    // A new fetch is subscribed only from a callback of the previous one, so only one fetch is in
    // flight at a time; results are handled on the main thread.
    compositeDisposable.add(userService
                                .getZoomBooking(booking)
                                .delaySubscription(pollingDelayMS, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    this::processState,
                                    e -> {
                                      if (++pollingErrorCounter <= MAX_ERROR_COUNTER) {
                                        startPolling();
                                      } else {
                                        sendMessage(0, e, true);
                                      }
                                    }
                                )
    );
  }

  private void processState(final Booking booking) {
    if (booking.getPaymentState() != null && booking.getPaymentState().equals("PENDING")) {
      // After 30 seconds, PAYMENT_TAKING_LONG is sent once without stopping the service, and
      // polling continues.
      if (!waitingTimeExpired && (System.currentTimeMillis() - firstCallTimestamp) > MAX_WAITING_TIME_MS) {
        waitingTimeExpired = true;
        this.booking.setPaymentState("PAYMENT_TAKING_LONG");
        sendMessage(-1, this.booking, false);
      }
      pollingDelayMS = pollingDelayMS * 2 > MAX_POLLING_DELAY_MS
                       ? MAX_POLLING_DELAY_MS
                       : pollingDelayMS * 2;
      startPolling();
    } else {
      // Only the state and failure code are copied onto the originally passed booking, which is
      // sent back before the service stops.
      this.booking.setPaymentState(booking.getPaymentState());
      this.booking.setPaymentFailureCode(booking.getPaymentFailureCode());
      sendMessage(-1, this.booking, true);
    }
  }

  private void sendMessage(final int arg1, final Serializable serializable, final boolean stopSelf) {
    final Message msg = Message.obtain();
    msg.arg1 = arg1;
    final Bundle bundle = new Bundle();
    bundle.putSerializable(SERIALIZED_ENTITY_BUNDLE_KEY, serializable);
    msg.setData(bundle);
    try {
      // A failed delivery is ignored, and the service still stops when stopSelf is true.
      messenger.send(msg);
    } catch (final RemoteException ignored) {
    }
    if (stopSelf) {
      stopSelf();
    }
  }

}
