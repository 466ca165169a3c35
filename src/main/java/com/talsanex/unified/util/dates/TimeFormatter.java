package com.talsanex.unified.util.dates;

import android.content.Context;

import com.talsanex.unified.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * This is a helper class that provide different date formatting methods.
 */
public class TimeFormatter {
    /**
     * One instance is shared by every caller. Locale.US keeps the AM and PM markers in English.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

    /**
     * Method for transforming a time in milliseconds to an hour in the format h:mm a
     * i.e: 3:30 PM, 6:00 PM
     *
     * @param timeInMillis the date in milliseconds
     * @return a date in the format h:mm a
     */
    public static String toHourAndMinute(long timeInMillis) {
        // Formats in the device default time zone.
        return timeFormat.format(timeInMillis);
    }

    /**
     * Method for transforming date from time in millis to an string in the format d MMM.
     * i.e: 11 Dec
     *
     * @param timeInMillis time in millis to transform.
     * @return a date in the format d MMM.
     */
    public static String toDate(long timeInMillis) {
        // Uses the default zone, and month names follow the default locale.
        DateTime date = new DateTime(timeInMillis);
        return DateTimeFormat.forPattern("d MMM").print(date);
    }

    /**
     * Method for transforming date from time in millis to an string in the format d MMMM y.
     * i.e: 11 December 2015
     *
     * @param timeInMillis time in millis to transform.
     * @return a date in the format d MMMM y.
     */
    public static String toLongDate(long timeInMillis) {
        DateTime date = new DateTime(timeInMillis);
        return DateTimeFormat.forPattern("d MMMM y").print(date);
    }

    /**
     * Method for transforming an hour from minutes in the format 5:30 PM or 7:45 AM
     *
     * @param minutes integer containing hours and minutes to be converted.
     * @return the hour in time format. i.e 5:30 PM, 7:45 AM
     */
    public static String fromMinutesToHourAndMinute(int minutes) {
        // Minutes count from midnight of today in the default zone. For example, 1050 is 17:30,
        // giving "5:30 PM". The calendar is lenient, so 1500 rolls into the next day and prints
        // "1:00 AM".
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
        calendar.set(Calendar.MINUTE, minutes % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return toHourAndMinute(calendar.getTimeInMillis());
    }

    /**
     * format is a Joda pattern. An invalid pattern makes forPattern throw
     * IllegalArgumentException.
     */
    public static String toCCSFormat(long timeInMillis, String format) {
        DateTime date = new DateTime(timeInMillis);
        return DateTimeFormat.forPattern(format).print(date);
    }

    public static String scheduleDateAndTime(final Context context, Long timestamp) {
        // A null timestamp gives an empty label rather than an exception.
        if (timestamp == null) {
            return "";
        }
        return context.getString(R.string.date_at_time,
                DayOfTheWeek.scheduleDate(context, timestamp),
                TimeFormatter.toHourAndMinute(timestamp));
    }
}
