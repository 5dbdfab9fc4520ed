package com.tapcrowd.app.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates and times in the device's format. */
public class DateFormats {

    /** A time stored in pattern ("HH:mm") in the device's 12/24-hour form; the text as it is when it does not parse. */
    public static String formatTime(Context context, String time, String pattern) {
        try {
            Date date = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(time);
            return DateFormat.getTimeFormat(context).format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    public static String formatDate(Context context, Date date) {
        return DateFormat.getLongDateFormat(context).format(date);
    }
}
