package agenda;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.tapcrowd.app.modules.voting.PollObject;
import com.tapcrowd.app.utils.DimenUtils;
import com.tapcrowd.app.utils.NetworkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import database.Database;
import localization.Strings;
import user.UserSession;

/**
 * Poll cards: the question and a button per option; a tap votes through the server ("polls/vote"
 * with eventid, pollid, answer, registrantid, moduletypeid → {} or {error}), the vote is kept in
 * votingpolls.voted and the polls reload. While shown, the polls reload every 30 seconds, later
 * while the list scrolls.
 */
public class PollAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final long REFRESH_MS = 30000;

    private List<PollObject> polls;
    private AgendaListener listener;
    private final Context context;
    private final String moduleTypeId;
    private final boolean horizontal;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        public void run() {
            if (listener != null) listener.refreshPolls();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    public PollAdapter(List<PollObject> polls, AgendaListener listener, Context context, String moduleTypeId, boolean horizontal) {
        this.polls = polls;
        this.listener = listener;
        this.context = context;
        this.moduleTypeId = moduleTypeId;
        this.horizontal = horizontal;
        handler.postDelayed(refresh, REFRESH_MS);
    }

    public void updatePolls(List<PollObject> polls) {
        this.polls = polls;
        notifyDataSetChanged();
    }

    /** Scrolling puts the next reload off, so cards do not change under the finger. */
    public void onListScrolled() {
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, REFRESH_MS);
    }

    public void stop() {
        handler.removeCallbacks(refresh);
    }

    public void release() {
        listener = null;
        polls = new java.util.ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = DimenUtils.dpToPx(12, context);
        card.setPadding(pad, pad, pad, pad);
        card.setLayoutParams(new RecyclerView.LayoutParams(horizontal ? DimenUtils.dpToPx(280, context) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(card) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PollObject poll = polls.get(position);
        LinearLayout card = (LinearLayout) holder.itemView;
        card.removeAllViews();
        TextView question = new TextView(context);
        question.setText(poll.question);
        question.setTypeface(null, Typeface.BOLD);
        card.addView(question);
        for (String option : poll.options) {
            Button button = new Button(context);
            button.setText(option.equals(poll.voted) ? "✓ " + option : option);
            button.setEnabled(poll.voted == null);
            button.setOnClickListener(v -> vote(poll, option));
            card.addView(button);
        }
    }

    private void vote(PollObject poll, String option) {
        Map<String, String> form = new HashMap<>();
        form.put("eventid", poll.eventId);
        form.put("pollid", poll.id);
        form.put("answer", option);
        form.put("registrantid", UserSession.getUserId(context));
        form.put("moduletypeid", moduleTypeId);
        NetworkUtils.requestJsonAsync("polls/vote", form, answer -> {
            String error = answer == null ? Strings.get("general_alert_message_something_wrong") : answer.optString("error");
            if (!error.isEmpty()) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                return;
            }
            ContentValues values = new ContentValues();
            values.put("voted", option);
            Database.update("votingpolls", values, "id = ?", new String[]{poll.id});
            if (listener != null) listener.refreshPolls();
        });
    }
}
