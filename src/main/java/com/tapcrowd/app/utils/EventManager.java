package com.tapcrowd.app.utils;

/** The current event: its id is the setting "event_id". */
public class EventManager {

    private static final EventManager instance = new EventManager();

    public static EventManager getInstance() {
        return instance;
    }

    public String getEventId() {
        return AppUtils.getSetting("event_id");
    }

    /** The setting "event_name", else the app's name. */
    public String getEventName(android.content.Context context) {
        String name = AppUtils.getSetting("event_name");
        return name.isEmpty() ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : name;
    }

    public String get() {
        return getEventId();
    }
}
