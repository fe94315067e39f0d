package com.velnenor.smartconnect.hostapp.ellis.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for date and time formatting.
 */
public class TimeUtils {

    /**
     * @param context
     *            The application context.
     * @return Returns true if the 24-hour clock is enabled on the device.
     */
    public static boolean is24HourClock(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * Format a date into a String in the 24-hour clock.
     *
     * @param date the date to format
     * @return The date formatted as a String in the 24-hour clock.
     */
    public static String formatTo24Hour(Date date){
        // The skeleton lets the locale decide order and separators; for example 14:05 may come out
        // as "14:05" or with other separators depending on locale.
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "HHmm");
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Format a date into a String in the 12-hour clock.
     *
     * @param date the date to format
     * @return The date formatted as a String in the 12-hour clock.
     */
    public static String formatTo12Hour(Date date){
        // The "a" asks for an AM/PM marker, so 14:05 renders like "02:05 PM" in a US-style locale;
        // the exact pattern is chosen per locale.
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "hhmma");
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Formats a time into the active time notation (12-/24-hour).
     *
     * @param context the context used to read the clock setting
     * @param hourOfDay the hour, in 24-hour time, to format
     * @param minute the minute to format
     * @return time
     */
    public static String formatTime(Context context, int hourOfDay, int minute) {
        //Whatever calendar is ok, as we are using it only for time formatting
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are set; date, seconds and milliseconds keep the current values,
        // which the hour/minute patterns never print.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // The device clock setting picks the notation, independent of what the hourOfDay argument
        // looks like.
        if(is24HourClock(context)){
            return formatTo24Hour(calendar.getTime());
        }
        return formatTo12Hour(calendar.getTime());
    }
}
