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
}
