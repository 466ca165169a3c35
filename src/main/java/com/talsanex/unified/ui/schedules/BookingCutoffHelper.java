/*
 * Static helpers for booking a corridor trip. They decide whether the booking cutoff has passed,
 * build the message shown when it has, and choose the confirmation dialog text and flags. Whether
 * the trip already has a booking with a driver picks which pair of corridor cutoff settings
 * applies. validateBookingCutoffTime and getCutoffExceededBookingMessage both make that choice the
 * same way, so the message names the cutoff that was actually checked. getBookingDialogInfo
 * combines a global feature toggle with the user's driver license check status and returns an
 * immutable BookingDialogInfo.
 */
package com.talsanex.unified.ui.schedules;

import android.content.Context;

import com.talsanex.unified.R;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.util.dates.DayOfTheWeek;
import com.talsanex.unified.util.dates.TimeFormatter;

import java.util.Calendar;

class BookingCutoffHelper {

  /**
   * Checks that the booking is still allowed based on cutoffs
   *
   * @param corridor corridor
   * @param trip trip
   * @return true if booking is allowed. False otherwise.
   */
  static boolean validateBookingCutoffTime(final Corridor corridor, final CorridorTrip trip,
                                           final long currentTime) {
    // When a driver is already booked, the corridor's general booking cutoff applies; otherwise
    // the stricter-named driver booking cutoff applies.
    final boolean hasBookingWithDriver = trip.isThereABookingWithDriver();

    if (hasBookingWithDriver) {
      return !isCutoffTimeExceeded(corridor.getBookingCutoffDay(),
                                  corridor.getBookingCutoffTimeOfDay(),
                                  trip,
                                  currentTime);
    } else {
      return !isCutoffTimeExceeded(corridor.getDriverBookingCutoffDay(),
                                  corridor.getDriverBookingCutoffTimeOfDay(),
                                  trip,
                                  currentTime);
    }
  }

  /**
   * Checks whether the booking cutoff time has been exceeded
   *
   * @return True if cutoff time has been passed
   */
  private static boolean isCutoffTimeExceeded(final Corridor.BookingCutoffDay bookingCutoffDay,
                                              final long bookingCutoffTimeOfDay,
                                              final CorridorTrip trip,
                                              final long currentTime) {
    // The comparison is strictly greater, so a current time equal to the trip's computed cutoff
    // instant still allows booking.
    return currentTime > trip.getCutoffTimeForTrip(bookingCutoffDay, bookingCutoffTimeOfDay);
  }

  /**
   * Obtains a booking message corresponding with the type of cutoff that has been met
   *
   * @param corridor corridor
   * @param trip trip
   * @return A booking message corresponding to the cutoff time that has been exceeded
   */
  static String getCutoffExceededBookingMessage(final Context context,
                                                final Corridor corridor,
                                                final CorridorTrip trip) {
    // The message shows the time of day of the cutoff that validateBookingCutoffTime checked.
    final long effectiveTime = trip.getSchedule().getEffectiveTime();
    // nextEffectiveTime supplies the day that the message offers as the next option.
    final long nextEffectiveTime = trip.getNextEffectiveTime();
    final int bookingCutoffTimeOfDay = trip.isThereABookingWithDriver()
        ? corridor.getBookingCutoffTimeOfDay()
        : corridor.getDriverBookingCutoffTimeOfDay();
    return getCutoffExceededBookingMessage(
        context,
        effectiveTime,
        nextEffectiveTime,
        bookingCutoffTimeOfDay
    );
  }

  /**
   * The hour of the effective time picks the morning or evening template, and the cutoff time of
   * day is formatted for display. The next effective time becomes either "tomorrow" or a weekday
   * phrase.
   */
  private static String getCutoffExceededBookingMessage(
      final Context context,
      final long effectiveTime,
      final long nextEffectiveTime,
      final int bookingCutoffTimeOfDay) {

    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(effectiveTime);
    int messageResId;

    // Calendar.getInstance uses the device's default time zone. For example, a trip at 09:30 local
    // time gets the morning message, and one at 12:00 or later gets the evening message.
    if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
      messageResId = R.string.booking_error_cutoff_exceeded_morning;
    } else {
      messageResId = R.string.booking_error_cutoff_exceeded_evening;
    }

    final String cutoffTimeOfDay = TimeFormatter.fromMinutesToHourAndMinute(bookingCutoffTimeOfDay);
    final String nextWeekDayName;

    // If the next effective time is not tomorrow, its Calendar.DAY_OF_WEEK value is used instead.
    // Calendar numbers Sunday as 1, and the value is passed along with the SUNDAY first-day
    // setting.
    if (DayOfTheWeek.isTomorrow(nextEffectiveTime)) {
      nextWeekDayName = context.getString(R.string.tomorrow).toLowerCase();
    } else {
      final Calendar nextCalendar = Calendar.getInstance();
      nextCalendar.setTimeInMillis(nextEffectiveTime);
      final String nextDayOfTheWeek =
          DayOfTheWeek.getDayOfTheWeek(
              context,
              nextCalendar.get(Calendar.DAY_OF_WEEK),
              DayOfTheWeek.FirstWeekDay.SUNDAY
          ).toLowerCase();
      nextWeekDayName = context.getString(R.string.next_week_day, nextDayOfTheWeek);
    }

    // Only the morning template takes three arguments. Its middle argument is "this" when the
    // effective time is today, and the lowercased "tomorrow" otherwise.
    if (messageResId == R.string.booking_error_cutoff_exceeded_morning) {
      final String weekDayName = DayOfTheWeek.isToday(effectiveTime)
                                 ? context.getString(R.string.this_word)
                                 : context.getString(R.string.tomorrow).toLowerCase();
      return context.getString(
          R.string.booking_error_cutoff_exceeded_morning, cutoffTimeOfDay, weekDayName, nextWeekDayName);
    } else {
      // The evening template takes just the cutoff time and the next-day phrase.
      return context.getString(messageResId, cutoffTimeOfDay, nextWeekDayName);
    }
  }

  /**
   * Get booking dialog info for the specified trip
   *
   * @return a BookingDialogInfo instance for the specified trip
   */
  static BookingDialogInfo getBookingDialogInfo(final Context context,
                                                final CorridorTrip trip,
                                                final String formattedPrice,
                                                final String cardLast4Digits) {
    // Driver-related dialogs appear only when the toggle requires a driver booking and the trip
    // has no driver yet; every other case gets the plain seat booking dialog.
    final boolean isDriverBookingRequired =
        UserService.getInstance().getFeatureToggles().isDriverBookingRequired();

    if (isDriverBookingRequired && !trip.isThereABookingWithDriver()) {
      final AppState appState = AppState.getInstance(context);
      final User.DriverLicenseStatus driverLicenseStatus = appState.getUser().getDriverLicenseCheckStatus();

      // The license status picks one of four dialogs, and only OK allows booking. PENDING, FAILED
      // and TIMED_OUT show a single OK button with a null cancel label. Any other status offers an
      // apply button and is the only case with checkrAllowed true.
      switch (driverLicenseStatus) {
        case OK:
          return new BookingDialogInfo(context.getString(R.string.schedules_confirm_booking_book_driver_seat),
                                       context.getString(R.string.schedules_confirm_booking_body2, formattedPrice, cardLast4Digits),
                                       context.getString(R.string.button_i_drive),
                                       context.getString(R.string.cancel_button),
                                       true,
                                       false);
        case PENDING:
          return new BookingDialogInfo(context.getString(R.string.schedules_confirm_booking_no_driver),
                                       context.getString(R.string.schedules_confirm_booking_body3),
                                       context.getString(R.string.ok),
                                       null,
                                       false,
                                       false);
        case FAILED:
        case TIMED_OUT:
          return new BookingDialogInfo(context.getString(R.string.schedules_confirm_booking_no_driver),
                                       context.getString(R.string.schedules_confirm_booking_body4),
                                       context.getString(R.string.ok),
                                       null,
                                       false,
                                       false);
        default:
          return new BookingDialogInfo(context.getString(R.string.schedules_confirm_booking_no_driver),
                                       context.getString(R.string.schedules_confirm_booking_body5),
                                       context.getString(R.string.button_apply),
                                       context.getString(R.string.cancel_button),
                                       false,
                                       true);
      }
    } else {
      // The price and the card's last four digits fill the body, and booking is allowed.
      return new BookingDialogInfo(context.getString(R.string.schedules_confirm_booking_book_seat),
                                   context.getString(R.string.schedules_confirm_booking_body1, formattedPrice, cardLast4Digits),
                                   context.getString(R.string.button_book),
                                   context.getString(R.string.cancel_button),
                                   true,
                                   false);
    }
  }

  /**
   * Immutable result of getBookingDialogInfo. cancelButton is null in the PENDING, FAILED and
   * TIMED_OUT cases.
   */
  static class BookingDialogInfo {

    private final String dialogTitle;
    private final String dialogBody;
    private final String okButton;
    private final String cancelButton;
    /**
     * True only for the plain booking path and for the OK license status.
     */
    private final boolean bookingAllowed;
    private final boolean checkrAllowed;

    public String getDialogTitle() {
      return dialogTitle;
    }

    public String getDialogBody() {
      return dialogBody;
    }

    public String getOkButton() {
      return okButton;
    }

    public String getCancelButton() {
      return cancelButton;
    }

    public boolean isBookingAllowed() {
      return bookingAllowed;
    }

    public boolean isCheckrAllowed() {
      return checkrAllowed;
    }

    BookingDialogInfo(final String dialogTitle,
                      final String dialogBody,
                      final String okButton,
                      final String cancelButton,
                      final boolean bookingAllowed,
                      final boolean checkrAllowed) {
      this.dialogTitle = dialogTitle;
      this.dialogBody = dialogBody;
      this.okButton = okButton;
      this.cancelButton = cancelButton;
      this.bookingAllowed = bookingAllowed;
      this.checkrAllowed = checkrAllowed;
    }
  }
}
