package com.tapcrowd.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Writes sessions into the device calendar (needs WRITE_CALENDAR, and READ_CALENDAR to list the calendars). */
public class CalendarHelper {

    /**
     * Inserts an event in the device's first writable calendar; dates are "yyyy-MM-dd HH:mm:ss" in the
     * event's zone. Returns the new event id, or -1 when it could not be written.
     */
    public static long addToCalendar(Activity activity, String start, String end, String title, String description, String location, boolean allDay) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String zone = AppSettings.getInstance().getTimeZone();
            format.setTimeZone(TimeZone.getTimeZone(zone));
            long calendarId = firstWritableCalendar(activity);
            if (calendarId < 0) return -1;
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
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

    /** The id of the first calendar, in the provider's order, that takes events; -1 for none. */
    private static long firstWritableCalendar(Activity activity) {
        try (Cursor cursor = activity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getInt(1) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) return cursor.getLong(0);
            }
        }
        return -1;
    }
}
