package meetings;

import android.content.Context;

import com.tapcrowd.app.utils.EventManager;
import com.tapcrowd.app.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import localization.Strings;
import user.UserSession;

/**
 * Answers a meeting invitation through the server: "meetings/respond" with eventid, sessionid,
 * attendeeid, status ("confirmed" or "declined") → {} on success, {error: message} otherwise.
 */
public class DataLoader {

    /** Called on the main thread. */
    public interface Callback {
        void onSuccess();

        void onError(String message);
    }

    public static void respondToMeeting(Context context, Callback callback, String sessionId, boolean accept) {
        Map<String, String> form = new HashMap<>();
        form.put("eventid", EventManager.getInstance().getEventId());
        form.put("sessionid", sessionId);
        form.put("attendeeid", UserSession.getUserId(context));
        form.put("status", accept ? "confirmed" : "declined");
        NetworkUtils.requestJsonAsync("meetings/respond", form, answer -> {
            String error = answer == null ? Strings.get("general_alert_message_something_wrong") : answer.optString("error");
            if (error.isEmpty()) callback.onSuccess();
            else callback.onError(error);
        });
    }
}
