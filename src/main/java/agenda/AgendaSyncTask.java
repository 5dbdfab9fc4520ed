package agenda;

import android.os.AsyncTask;

import com.tapcrowd.app.modules.agenda.AgendaManager;
import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.EventManager;
import com.tapcrowd.app.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import database.Database;
import user.UserSession;

/**
 * Brings the local agenda (table myagenda) in step with the signed-in user's agenda on the server
 * ("agenda/list" eventid, registrantid → {sessions:[session id, …]}): sessions only the server
 * has are saved locally, sessions only the device has are removed, through the listener. Nothing
 * happens in local agenda mode or signed out. Either way the screen's polls reload afterwards.
 */
public class AgendaSyncTask extends AsyncTask<Void, Void, JSONArray> {

    private final AgendaListener listener;
    private final String eventId = EventManager.getInstance().getEventId();

    public AgendaSyncTask(AgendaListener listener) {
        this.listener = listener;
    }

    @Override
    protected JSONArray doInBackground(Void... unused) {
        String user = UserSession.getUserId(AppUtils.getContext());
        if (AgendaManager.getInstance().isLocalMode() || user.isEmpty()) return null;
        Map<String, String> form = new HashMap<>();
        form.put("eventid", eventId);
        form.put("registrantid", user);
        JSONObject answer = NetworkUtils.requestJson("agenda/list", form);
        return answer != null ? answer.optJSONArray("sessions") : null;
    }

    @Override
    protected void onPostExecute(JSONArray sessions) {
        listener.refreshPolls();
        if (sessions == null) return;
        Set<String> local = new HashSet<>();
        for (DataRecord row : Database.queryList("myagenda", "eventid", eventId)) local.add(row.get("sessionid"));
        for (int i = 0; i < sessions.length(); i++) {
            String id = sessions.optString(i);
            if (!local.remove(id)) listener.saveAgendaLocally(record(id), true);
        }
        for (String id : local) listener.removeFromAgenda(record(id), null);
    }

    private static DataRecord record(String sessionId) {
        DataRecord record = new DataRecord();
        record.values.put("id", sessionId);
        return record;
    }
}
