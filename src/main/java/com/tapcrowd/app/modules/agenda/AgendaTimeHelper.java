package com.tapcrowd.app.modules.agenda;

import android.content.ContentValues;
import android.content.Context;

import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.DimenUtils;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import database.Database;
import user.UserSession;

/**
 * The agenda's SQL and times, and its requester: the server calls of the agenda loader, which
 * keep the local agenda (table myagenda) and the sessions' full/closed flags in step.
 * <p>
 * Endpoints (form posts, JSON answers):
 * <ul>
 * <li>100020 "agenda/add" eventid, sessionid, registrantid → {id, ismyagenda:"1"}, or
 * {message, errormessage} (message holds "maximum capacity" when the session is full)</li>
 * <li>100021 "agenda/remove" eventid, sessionid, parentid (the session to add instead, if any),
 * registrantid → {id, ismyagenda:"0", sessionIdToAdd (the parentid, if sent)}</li>
 * <li>100032 "agenda/event" eventid, appid → {sessions:[{id, isfull, isclosed}]}</li>
 * <li>100034 "agenda/list" eventid, registrantid → {sessions:[session id, …]}, stored unless the
 * agenda is local (it then lives on the device)</li>
 * </ul>
 */
public class AgendaTimeHelper {

    public static final int ADD = 100020, REMOVE = 100021, EVENT = 100032, LIST = 100034;

    /**
     * Top-level sessions with ismyagenda ("1"/"0"), premium, extraline, speakernames and
     * trackscolor (comma-separated). Callers swap the parent filter and may append ORDER BY.
     */
    public static String getAgendaQuery() {
        return "SELECT sessions.*, CASE WHEN EXISTS (SELECT 1 FROM myagenda WHERE myagenda.sessionid = sessions.id) THEN '1' ELSE '0' END AS ismyagenda,"
                + " premium.tableId AS premium, premium.extraline AS extraline,"
                + " (SELECT group_concat(speakers.firstname || ' ' || speakers.name, ', ') FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid = speakers.id WHERE speaker_session.sessionid = sessions.id) AS speakernames,"
                + " (SELECT group_concat(tracks.color) FROM tracks INNER JOIN sessiontracks ON sessiontracks.trackid = tracks.id WHERE sessiontracks.sessionid = sessions.id) AS trackscolor"
                + " FROM sessions LEFT OUTER JOIN premium ON premium.tableId = sessions.id AND premium.tablename = 'session'"
                + " WHERE (sessions.parentid = 0 OR sessions.parentid IS NULL)";
    }

    public static String getSessionsQuery() {
        return getAgendaQuery();
    }

    /** "9h30", "9:30" or "09:30" as "09:30"; "" for none. */
    public static String normalizeTime(String time) {
        String[] parts = String.valueOf(time).replace('h', ':').split(":");
        if (parts.length < 2) return "";
        return String.format("%2s:%2s", parts[0].trim(), parts[1].trim()).replace(' ', '0');
    }

    /** hForm "9h30" with its minutes "30". */
    public static String normalizeTime(String hForm, String minutes) {
        return normalizeTime(hForm.split("h")[0] + ":" + minutes);
    }

    /** The agenda's server side is on unless the setting "agenda_time" is "0". */
    public static boolean isEnabled() {
        return !"0".equals(AppUtils.getSetting("agenda_time"));
    }

    public static int dp(int dp) {
        return DimenUtils.dpToPx(dp);
    }

    /** Stand-in: the agenda list screen, outside this program, redraws the session's row when shown again. */
    public static void refresh(String sessionId) {
        AppUtils.Logger.debug("Agenda", "refresh " + sessionId);
    }

    public AgendaTimeHelper(Context context) {
    }

    /** Runs the loader's operation (off the main thread); the answer as a record, null on failure or an unknown operation. */
    public DataRecord request(AsyncInputOperations input) {
        AgendaRequestObject request = (AgendaRequestObject) input.getRequestObject();
        Map<String, String> form = new LinkedHashMap<>();
        for (ParcelableNameValuePair pair : request.getParams()) form.put(pair.getName(), pair.getValue());
        form.put("parentid", request.getParentId());
        form.put("registrantid", UserSession.getUserId(AppUtils.getContext()));
        int operation = input.getOperationId();
        String path = operation == ADD ? "agenda/add" : operation == REMOVE ? "agenda/remove" : operation == EVENT ? "agenda/event" : operation == LIST ? "agenda/list" : null;
        JSONObject answer = path != null ? NetworkUtils.requestJson(path, form) : null;
        if (answer == null) return null;
        DataRecord record = DataRecord.fromJson(answer);
        JSONArray sessions = answer.optJSONArray("sessions");
        String eventId = form.get("eventid");
        if (operation == ADD && "1".equals(record.get("ismyagenda"))) {
            store(form.get("sessionid"), eventId, form.get("registrantid"));
        } else if (operation == REMOVE && "0".equals(record.get("ismyagenda"))) {
            Database.delete("myagenda", "sessionid", form.get("sessionid"));
        } else if (operation == EVENT && sessions != null) {
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("isfull", session.optString("isfull", "0"));
                values.put("isclosed", session.optString("isclosed", "0"));
                Database.update("sessions", values, "id = ?", new String[]{session.optString("id")});
            }
        } else if (operation == LIST && sessions != null && !AgendaManager.getInstance().isLocalMode()) {
            Database.delete("myagenda", "eventid", String.valueOf(eventId));
            for (int i = 0; i < sessions.length(); i++) store(sessions.optString(i), eventId, form.get("registrantid"));
        }
        return record;
    }

    private static void store(String sessionId, String eventId, String registrantId) {
        Database.delete("myagenda", "sessionid", sessionId);
        ContentValues values = new ContentValues();
        values.put("sessionid", sessionId);
        values.put("eventid", eventId);
        values.put("registrantid", registrantId);
        Database.insert("myagenda", values);
    }
}
