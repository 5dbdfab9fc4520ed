package feedback;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.Cell;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import user.UserSession;

/**
 * The feedback forms (surveys) of a session, from the server: "feedback/list" with eventid,
 * sessionid, registrantid → {items:[{id, title, url}]}. Each becomes a row of the container that
 * opens its form in the web screen.
 */
public class FeedbackLoader {

    public static void load(ViewGroup container, String eventId, String sessionId, Activity activity, boolean agendaStyle, boolean unused, boolean agendaIcons) {
        Map<String, String> form = new HashMap<>();
        form.put("eventid", eventId);
        form.put("sessionid", sessionId);
        form.put("registrantid", UserSession.getUserId(activity));
        NetworkUtils.requestJsonAsync("feedback/list", form, answer -> {
            JSONArray items = answer != null ? answer.optJSONArray("items") : null;
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                Cell row = new Cell(activity, item.optString("title"), null, agendaStyle);
                row.setBackground(ViewUtils.getCellBackground());
                row.setOnClickListener(v -> ActivityLauncher.launch(activity, new Intent().putExtra("url", item.optString("url")), ActivityLauncher.WEBSITE, item.optString("title")));
                container.addView(row);
            }
        });
    }
}
