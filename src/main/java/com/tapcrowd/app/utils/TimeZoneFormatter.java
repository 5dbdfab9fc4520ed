package com.tapcrowd.app.utils;

import java.util.Locale;
import java.util.TimeZone;

/** The short label of a time zone shown after session times, e.g. "CET". */
public class TimeZoneFormatter {

    public static String getTimeZoneName(String zoneId) {
        return TimeZone.getTimeZone(zoneId).getDisplayName(false, TimeZone.SHORT, Locale.getDefault());
    }

    public static String format(String zoneId) {
        return getTimeZoneName(zoneId);
    }

    /** The label of the event's zone; every event here shares the one zone setting. */
    public static String formatTimeZone(String eventId) {
        return getTimeZoneName(AppSettings.getInstance().getTimeZone());
    }
}
