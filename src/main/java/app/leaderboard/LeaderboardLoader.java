package app.leaderboard;

import android.content.Context;

import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.EventManager;
import com.tapcrowd.app.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import user.UserSession;

/**
 * Fetches a page of the event's leaderboard from the server: the top three, then the places after
 * offset (-1: the page around the signed-in user). Blocks; null when the server gives no answer.
 */
public class LeaderboardLoader {

    public List<DataRecord> fetch(Context context, int offset) {
        Map<String, String> form = new HashMap<>();
        form.put("eventid", EventManager.getInstance().getEventId());
        form.put("offset", String.valueOf(offset));
        form.put("registrant", UserSession.getUser(context).get("id"));
        String answer = NetworkUtils.request("leaderboard", form);
        if (answer == null) return null;
        try {
            JSONArray array = new JSONArray(answer);
            List<DataRecord> entries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                entries.add(DataRecord.fromJson(array.getJSONObject(i)));
            }
            return entries;
        } catch (JSONException e) {
            return null;
        }
    }
}
