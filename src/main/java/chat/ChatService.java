package chat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.BroadcastUtils;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import database.Database;

/**
 * A session chat's new messages, by polling the server every few seconds: "chat/messages" with
 * channel and since (the last message id seen; none on the first call) → {last, messages:[…]}.
 * The first answer only sets where to start. New messages raise the unreadcount of the
 * conversation on that channel and send the broadcast getPackageName()+"ACTION_UPDATE_LAUNCHER".
 * Polling stops once the screen (activity) that subscribed finishes.
 */
public class ChatService {

    private static final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "chat");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, String> lastSeen = new ConcurrentHashMap<>();
    private static final Map<String, ScheduledFuture<?>> polls = new HashMap<>();

    /** Starts following the channel, afresh when it was followed already. */
    public static synchronized void subscribe(Context context, String channelId) {
        ScheduledFuture<?> running = polls.get(channelId);
        if (running != null) running.cancel(false);
        lastSeen.remove(channelId);
        Context app = context.getApplicationContext();
        WeakReference<Context> screen = new WeakReference<>(context);
        polls.put(channelId, poller.scheduleWithFixedDelay(() -> {
            Context owner = screen.get();
            // an exception ends a fixed-delay task: the subscription ends with its screen
            if (owner == null || owner instanceof Activity && (((Activity) owner).isFinishing() || ((Activity) owner).isDestroyed())) throw new CancellationException("screen gone");
            poll(app, channelId);
        }, 0, 5, TimeUnit.SECONDS));
    }

    private static void poll(Context context, String channelId) {
        Map<String, String> form = new HashMap<>();
        form.put("channel", channelId);
        form.put("since", lastSeen.get(channelId));
        JSONObject answer = NetworkUtils.requestJson("chat/messages", form);
        if (answer == null) return;
        JSONArray messages = answer.optJSONArray("messages");
        boolean first = !lastSeen.containsKey(channelId);
        lastSeen.put(channelId, answer.optString("last", ""));
        if (first || messages == null || messages.length() == 0) return;
        DataRecord conversation = Database.findFirst("conversation", "pubnubchannelid", channelId);
        if (!conversation.has("id")) return;
        ContentValues values = new ContentValues();
        values.put("unreadcount", String.valueOf(Integer.parseInt(conversation.get("unreadcount", "0")) + messages.length()));
        Database.update("conversation", values, "id = ?", new String[]{conversation.get("id")});
        BroadcastUtils.send(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER");
        AppUtils.Logger.log("ChatService", messages.length() + " new in " + channelId);
    }
}
