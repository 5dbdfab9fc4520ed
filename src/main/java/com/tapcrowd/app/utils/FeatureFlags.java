package com.tapcrowd.app.utils;

import database.Database;

/** Which modules an event has: a row of the launchers table with that module type. */
public class FeatureFlags {

    public static final String MODULE_SESSION = "10";

    private static DataRecord launcher(String moduleTypeId, String eventId) {
        return Database.query("launchers", "moduletypeid = ? AND eventid = ?", new String[]{moduleTypeId, String.valueOf(eventId)});
    }

    public static boolean isEnabledForEvent(String moduleTypeId, String eventId) {
        return launcher(moduleTypeId, eventId).has("id");
    }

    public static boolean isEnabled(String eventId, String moduleTypeId) {
        return isEnabledForEvent(moduleTypeId, eventId);
    }

    /** In the current event. */
    public static boolean isEnabled(String moduleTypeId) {
        return isEnabledForEvent(moduleTypeId, EventManager.getInstance().getEventId());
    }

    /** The launcher id of the module in the event, "" when it has none. */
    public static String getValue(String moduleTypeId, String eventId) {
        return launcher(moduleTypeId, eventId).get("id", "");
    }

    public static String getLauncherForEvent(String moduleTypeId, String eventId) {
        return getValue(moduleTypeId, eventId);
    }

    public static String getLauncherByType(String moduleTypeId, String eventId) {
        return getValue(moduleTypeId, eventId);
    }

    /** The module's title in the event, "" when it has none. */
    public static String getLabel(String moduleTypeId, String eventId) {
        return launcher(moduleTypeId, eventId).get("title", "");
    }
}
