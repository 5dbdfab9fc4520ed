package com.tapcrowd.app.modules.agenda;

import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.DataRecord;

import java.util.ArrayList;
import java.util.List;

import database.Database;

/**
 * Agenda settings of the current event, from the settings "agenda_local" (the agenda stays on the
 * device), "agenda_readonly", "agenda_overlap" (overlapping sessions allowed), "agenda_hidden",
 * "registration_enabled" (on unless "0") and "registration_hidden"; and the overlap checks
 * against the sessions in the personal agenda (table myagenda).
 */
public class AgendaManager {

    private static final AgendaManager instance = new AgendaManager();

    public static AgendaManager getInstance() {
        return instance;
    }

    private static boolean setting(String name) {
        return "1".equals(AppUtils.getSetting(name));
    }

    public boolean isLocalMode() {
        return setting("agenda_local");
    }

    public boolean isLoggedIn() {
        return isLocalMode();
    }

    public boolean isReadOnly() {
        return setting("agenda_readonly");
    }

    public boolean isLocked() {
        return isReadOnly();
    }

    public boolean isAgendaReadOnly() {
        return isReadOnly();
    }

    public boolean allowsOverlap() {
        return setting("agenda_overlap");
    }

    public boolean hasConflict() {
        return allowsOverlap();
    }

    public boolean isRegistrationEnabled() {
        return !"0".equals(AppUtils.getSetting("registration_enabled"));
    }

    public boolean isRegistrationOpen() {
        return isRegistrationEnabled();
    }

    public boolean isRegistrationHidden() {
        return setting("registration_hidden");
    }

    public boolean isHidden() {
        return setting("agenda_hidden");
    }

    /** The agenda sessions on that date ("dd/MM/yyyy") whose times overlap start-end. */
    public List<DataRecord> getConflicting(String date, String start, String end) {
        List<DataRecord> conflicts = new ArrayList<>();
        String from = AgendaTimeHelper.normalizeTime(start), to = AgendaTimeHelper.normalizeTime(end);
        for (DataRecord session : Database.queryList("sessions", "id IN (SELECT sessionid FROM myagenda) AND date", String.valueOf(date))) {
            String otherFrom = AgendaTimeHelper.normalizeTime(session.get("starttime")), otherTo = AgendaTimeHelper.normalizeTime(session.get("endtime"));
            if (from.compareTo(otherTo) < 0 && otherFrom.compareTo(to) < 0) conflicts.add(session);
        }
        return conflicts;
    }

    public List<DataRecord> getConflictingSessions(String date, String start, String end) {
        return getConflicting(date, start, end);
    }

    public boolean hasConflict(String date, String start, String end) {
        return !getConflicting(date, start, end).isEmpty();
    }

    public boolean hasScheduleConflict(String date, String start, String end) {
        return hasConflict(date, start, end);
    }
}
