/*
 * Writes each tracked action to the app log as one line: action, type, id, the optional extra,
 * then the shared parameter map. All five static fields point to the same instance, so a parameter
 * set through any of them appears on every later event from all of them. trackEvent,
 * trackWithExtra and trackView all end in the four-argument track.
 */
package com.tapcrowd.app.utils;

import java.util.HashMap;
import java.util.Map;

/** Analytics stand-in: each event goes to the app log. */
public class Tracker {

    public static final Tracker eventTracker = new Tracker();
    public static final Tracker EventTracker = eventTracker;
    public static final Tracker events = eventTracker;
    public static final Tracker instance = eventTracker;
    public static final Tracker INSTANCE = eventTracker;

    private final Map<String, String> parameters = new HashMap<>();

    /** A parameter sent with every later event; null removes it. */
    public void setParameter(String key, String value) {
        if (value == null) parameters.remove(key);
        else parameters.put(key, value);
    }

    public void track(String action, String type, String id, String extra) {
        // For example, with parameter lang=en set, track("view", "session", "7") logs "view
        // session 7 {lang=en}".
        AppUtils.Logger.log("Tracker", action + " " + type + " " + id + (extra != null ? " " + extra : "") + " " + parameters);
    }

    public void track(String action, String type, String id) {
        track(action, type, id, null);
    }

    public void trackEvent(String action, String type, String id) {
        track(action, type, id);
    }

    public void trackEvent(String action, String type, String id, String extra) {
        track(action, type, id, extra);
    }

    public void trackWithExtra(String action, String type, String id, String extra) {
        track(action, type, id, extra);
    }

    /** A screen view. */
    public void trackView(String type, String id) {
        track("view", type, id);
    }
}
