package com.tapcrowd.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Writes sessions into the device calendar (needs WRITE_CALENDAR). */
public class CalendarHelper {

    /**
     * Inserts an event in the device's first calendar; dates are "yyyy-MM-dd HH:mm:ss" in the
     * event's zone. Returns the new event id, or -1 when it could not be written.
     */
    public static long addToCalendar(Activity activity, String start, String end, String title, String description, String location, boolean allDay) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String zone = AppSettings.getInstance().getTimeZone();
            format.setTimeZone(TimeZone.getTimeZone(zone));
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            values.put(CalendarContract.Events.DTSTART, format.parse(start).getTime());
            values.put(CalendarContract.Events.DTEND, format.parse(end).getTime());
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, zone);
            values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
            Uri uri = activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            return uri != null ? Long.parseLong(uri.getLastPathSegment()) : -1;
        } catch (Exception e) {
            AppUtils.Logger.error("CalendarHelper", "add: " + e);
            return -1;
        }
    }

    public static void showMessage(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
