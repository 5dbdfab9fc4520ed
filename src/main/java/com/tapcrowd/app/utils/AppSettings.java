package com.tapcrowd.app.utils;

import java.util.TimeZone;

/** Settings of the current event: its time zone is the setting "event_timezone", else the device's. */
public class AppSettings {

    private static final AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    public String getTimeZone() {
        String zone = AppUtils.getSetting("event_timezone");
        return zone.isEmpty() ? TimeZone.getDefault().getID() : zone;
    }

    public static AppSettings getSettings() {
        return getInstance();
    }
}
