package com.tapcrowd.app.utils;

/** Analytics stand-in: each event goes to the app log. */
public class Tracker {

    public static final Tracker eventTracker = new Tracker();
    public static final Tracker EventTracker = eventTracker;

    public void track(String action, String type, String id) {
        AppUtils.Logger.log("Tracker", action + " " + type + " " + id);
    }
}
