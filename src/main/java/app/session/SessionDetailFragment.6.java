package app.session;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import androidx.loader.app.LoaderManager;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.voting.PollObject;
import com.tapcrowd.app.utils.BroadcastUtils;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.FeatureFlags;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.ViewUtils;
import f9.Strings;
import java.util.ArrayList;
import java.util.List;
import p8.AgendaListener;
import p8.PollsCallback;
import x8.Database;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>, AgendaListener {

    private String feedbackId;
    private PollsCallback agendaCallback;
    private boolean isLoaded;
    private boolean inAgenda;
    private boolean isActive;
    private boolean isInAgenda;
    private String agendaId;
    private boolean isFirstLoad;
    private volatile String sessionId;
    private volatile String launcherId;
    DataRecord session;
    private String allowRatings = "";
    private String allowReviews = "";
    private List<PollObject> pollObjects = new ArrayList<>();
    private boolean needsRefresh = false;

    private void promptSessionRating(String sessionid) {
        // Requires session to be set. Each flag counts only when it is exactly "1", and a missing
        // key counts as off.
        boolean allowRating = session.containsKey("allowSessionRating") && session.get("allowSessionRating").equals("1");
        boolean allowReviews = session.containsKey("allowsessionreview") && session.get("allowsessionreview").equals("1");

        // The local allowReviews shadows the field, hence this.allowReviews. Both the session flag
        // and the fragment flag must be "1". The fields start as "", so no prompt happens until
        // they are set.
        if ((allowRating && allowRatings.equals("1")) || (allowReviews && this.allowReviews.equals("1"))) {
            this.startLoadTask(feedbackId, sessionid);
        }
    }

    public void refreshPolls() {
        // Until a callback is attached, pollObjects is left unchanged.
        if (agendaCallback != null) {
            pollObjects = loadVotingPolls();
            agendaCallback.updatePolls(pollObjects);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result that carries the "AGENDA_KEY_REFRESH_DATA" extra marks a refresh and
        // finishes with a result. Without that extra, nothing happens and the super call below is
        // skipped.
        if (resultCode == 6989) {
            if (data == null) {
                // Each early return in this method also skips super.onActivityResult.
                return;
            }
            if (!data.hasExtra("AGENDA_KEY_REFRESH_DATA")) {
                return;
            }
            needsRefresh = true;
            finishWithResult(true);
        } else if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            String type = data.getStringExtra("KEY_TYPE");
            // only a review result ("2") prompts for a session rating
            if (StringUtils.isEmpty(type) || !"2".equals(type)) {
                return;
            }
            promptSessionRating(sessionId);
        } else if (resultCode == 415) {
            // Acts only when no intent came back. It then hands the activity's caller a deep link,
            // e.g. launcherId "12" and sessionId "34" give "/launcherId:12/detailId:34". A
            // non-null intent falls through to the super call.
            if (data == null) {
                data = new Intent();
                data.putExtra("eventid", session.get("eventid"));
                data.putExtra("linktomodule", "/launcherId:" + launcherId + "/detailId:" + sessionId);
                getActivity().setResult(415, data);
                getActivity().finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoaded = (FeatureFlags.isEnabled("105") || FeatureFlags.isEnabled("110"));

        Bundle bundle = getArguments();
        // Requires arguments to be set. Absent keys leave the flags at false.
        if (bundle.containsKey("isFromAgenda")) {
            inAgenda = bundle.getBoolean("isFromAgenda");
        }

        if (bundle.containsKey("isFromAgendaMeeting")) {
            isActive = bundle.getBoolean("isFromAgendaMeeting");
        }
        if (bundle.containsKey("isModuleAgenda")) {
            isFirstLoad = bundle.getBoolean("isModuleAgenda");
        }
        if (bundle.containsKey("myagenda")) {
            String ismyagenda = getArguments().getString("myagenda");
            // Values other than "1" or "0" (case-insensitive) leave isInAgenda unchanged.
            if (ismyagenda != null) {
                if (ismyagenda.equalsIgnoreCase("1"))
                    isInAgenda = true;
                else if (ismyagenda.equalsIgnoreCase("0"))
                    isInAgenda = false;
            }
        }
        if (bundle.containsKey("isChildAgenda")) {
            getArguments().getBoolean("isChildAgenda");
        }

        setHasOptionsMenu(true);

        // Register the launcher update receiver
        BroadcastUtils.registerReceiver(getContext(),
                getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", unreadReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // check if the session is already in the agenda
        if (inAgenda) {
            if (!StringUtils.isEmpty(sessionId)
                    && !StringUtils.isEmpty(agendaId)) {
                final List<DataRecord> sess = Database.getAgendaItems(agendaId);
                if (sess.size() > 0) {
                    session = sess.get(0);
                    if (session.get("ismyagenda") != null) {
                        if (session.get("ismyagenda")
                                .equalsIgnoreCase("0")) {
                            isInAgenda = false;
                        } else if (session.get("ismyagenda")
                                .equalsIgnoreCase("1"))
                            isInAgenda = true;
                    }
                }
            }
        } else {
            session = Database.getFirstRow("sessions", "id", sessionId);
        }

        // Requires session to be non-null here. When the agenda lookup is skipped or finds no
        // rows, session keeps whatever value it already had.
        if ((FeatureFlags.isEnabledForEvent("10", session.get("eventid")) || FeatureFlags.isEnabledForEvent("107", session.get("eventid")))
                && session.getOrDefault("meeting", "0").equals("0")) {
            MenuItem item = menu.add(0, 498, 0, Strings.getString("session_action_share"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(ViewUtils.getTintedDrawable(getActivity(), com.aventri.connect2023.R.drawable.icon_share, Strings.getColor("navigationColor")));
        }
    }

}
