package com.talsanex.unified.util.dates;

import android.content.Context;

import com.talsanex.unified.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

/**
 * Date helpers for schedule labels. Today is judged in the device time zone, while the public
 * tomorrow check uses UTC.
 */
public class DayOfTheWeek {
    /**
     * Returns true if the input date is equal "today" date.
     */
    public static boolean isToday(long time) {
        // Both calendars use the device default zone. Any two instants on the same calendar day
        // match, whatever their time of day.
        Calendar today = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns true if the input date is equal "tomorrow" date.
     */
    public static boolean isTomorrow(long time) {
        // Tomorrow is judged in UTC, while isToday uses the device zone, so near midnight the two
        // checks can disagree.
        return isTomorrow(time, "UTC");
    }

    private static boolean isTomorrow(long time, String timeZone) {
        return isWithinDaysFuture(time, 1, timeZone);
    }

    /**
     * <p>Checks if the first Calendar date is after the second Calendar date
     * ignoring time of day.</p>
     *
     * @param cal1 the first date, not altered, not null
     * @param cal2 the second date, not altered, not null
     * @return true if cal1 date is after cal2 date ignoring time of day
     * @throws IllegalArgumentException if either date is <code>null</code>
     */
    private static boolean isAfterDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("[DayOfTheWeek] - The dates must not be null");
        }
        // Compare era first, then year, then day of year. This orders BC and AD dates correctly
        // and keeps different years with equal day numbers apart.
        if (cal1.get(Calendar.ERA) < cal2.get(Calendar.ERA)) return false;
        if (cal1.get(Calendar.ERA) > cal2.get(Calendar.ERA)) return true;
        if (cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR)) return false;
        if (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) return true;
        return cal1.get(Calendar.DAY_OF_YEAR) > cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * <p>Checks if the specified date is between now and the next number of days future</p>
     *
     * @param time     the date to check
     * @param days     number of days from now
     * @param timeZone Use a specific timezone or use phone timezone
     * @return true if within the specified number of days
     * @throws IllegalArgumentException if the date is 0
     */
    private static boolean isWithinDaysFuture(long time, int days, String timeZone) {
        // Zero is rejected with an exception, so an epoch timestamp passed to isTomorrow or
        // scheduleDate throws.
        if (time == 0) {
            throw new IllegalArgumentException("[DayOfTheWeek] - The date must not be 0");
        }
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        Calendar futureLimit = Calendar.getInstance();
        // The zone is set after the add. setTimeZone keeps each instant and only reinterprets its
        // fields, so all three are then compared in the same zone.
        futureLimit.add(Calendar.DAY_OF_YEAR, days);

        if (timeZone != null) {
            date.setTimeZone(TimeZone.getTimeZone(timeZone));
            today.setTimeZone(TimeZone.getTimeZone(timeZone));
            futureLimit.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        // Accepts days strictly after today and up to today plus days. With days = 1 this means
        // exactly tomorrow.
        return isAfterDay(date, today) && !isAfterDay(date, futureLimit);
    }


    /**
     * Returns a date text representation for display.
     * <p/>
     * If the input date is equal to "today" date it will return the string "Today".
     * If the input date is equal to "tomorrow" date it will return the string "Tomorrow".
     * If the input date is within the next week it will return the name of the day i.e "Monday".
     * If the input date is after the next week it will include the numbered day i.e "Fri 12 Aug".
     */
    public static String scheduleDate(final Context context, long time) {
        return scheduleDate(context, time, "UTC");
    }

    static String scheduleDate(final Context context, long time, String timeZone) {
        String scheduleDate;
        if (isToday(time)) {
            scheduleDate = context.getResources().getString(R.string.today);
        } else if (isTomorrow(time, timeZone)) {
            scheduleDate = context.getString(R.string.tomorrow);
        } else {
            // Whole days between the starts of both days, in the default zone. For example, today
            // Monday and target Tuesday next week gives 8. Past dates give negative numbers.
            Days days = Days.daysBetween(new DateTime().withTimeAtStartOfDay(), new DateTime(time).withTimeAtStartOfDay());
            int daysNumber = days.getDays();
            DateTime date = new DateTime(time);

            // Seven or more days ahead shows the short name plus the date, e.g. "Tue 12 Aug".
            // Otherwise, including past dates, the full weekday name is shown.
            if (daysNumber > 6) {
                String dayAndMonth = TimeFormatter.toDate(time);
                scheduleDate = DateTimeFormat.forPattern("E").print(date) + " " + dayAndMonth;
            } else {
                scheduleDate = DateTimeFormat.forPattern("EEEE").print(date);
            }
        }
        return scheduleDate;
    }

    public enum FirstWeekDay {
        SUNDAY,
        MONDAY
    }

    public static String getDayOfTheWeek(Context context,
                                         int dayOfWeek,
                                         FirstWeekDay firstDay) {

        // Converts a Monday-based 1..7 index to Calendar constants: 1 (Mon) becomes 2 = MONDAY, 6
        // becomes 7 = SATURDAY, 7 (Sun) becomes 1 = SUNDAY.
        if (firstDay == FirstWeekDay.MONDAY) {
            dayOfWeek = (dayOfWeek % 7) + 1;
        }
        // Calendar.SATURDAY has no case, so it and any out-of-range value keep this default.
        int day = R.string.saturday;

        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                day = R.string.sunday;
                break;
            case Calendar.MONDAY:
                day = R.string.monday;
                break;
            case Calendar.TUESDAY:
                day = R.string.tuesday;
                break;
            case Calendar.WEDNESDAY:
                day = R.string.wednesday;
                break;
            case Calendar.THURSDAY:
                day = R.string.thursday;
                break;
            case Calendar.FRIDAY:
                day = R.string.friday;
                break;
        }
        return context.getString(day);
    }

}
