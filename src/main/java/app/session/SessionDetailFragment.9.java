package app.session;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import agenda.AgendaListener;
import agenda.AgendaSyncTask;
import com.aventri.connect2023.R;
import com.google.android.material.snackbar.Snackbar;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.agenda.AgendaRequestObject;
import com.tapcrowd.app.modules.agenda.AgendaTimeHelper;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.Configbag;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.EventInfo;
import com.tapcrowd.app.utils.EventTracker;
import com.tapcrowd.app.utils.FeatureFlags;
import com.tapcrowd.app.utils.LabelUtils;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.ShareHelper;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.utils.logging.Logger;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;
import com.tapcrowd.app.views.AgendaActionView;
import com.tapcrowd.app.views.Cell;
import database.Database;
import java.util.ArrayList;
import java.util.List;
import labels.Strings;
import user.UserSession;
import viewmodel.SessionViewModel;

// Shows a session's details in the agenda.
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AgendaListener {

    DataRecord session;
    private DataRecord chatSession;
    private volatile String id;
    private volatile String agendaFlagId;
    View rootView;
    LinearLayout container;
    private int fav = Color.rgb(231, 76, 60);
    private boolean dontSetTitle;
    private boolean staticSession;

    private ImageView iconfav;
    private boolean scheduleModule;
    private boolean saved;
    private TextView availableElement;
    private TextView ratingDescription;
    private LinearLayout favcontainer;
    private Configbag conf;
    private ProgressBar progressBar;
    private String queryAgenda;
    private boolean isLoaded;
    private boolean needsRefresh = false;
    SessionViewModel viewModel;

    public void addToAgenda(Object data) {
        DataRecord chosedSession = (DataRecord) data;
        List<ParcelableNameValuePair> param = new ArrayList<>();
        param.add(new ParcelableNameValuePair("eventid", session.get("eventid")));
        param.add(new ParcelableNameValuePair("sessionid", chosedSession.get("id")));

        AgendaRequestObject agendaResponseObject = new AgendaRequestObject(param, false);
        AsyncInputOperations mRequestObject = new AsyncInputOperations(100020, agendaResponseObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("agendaRequestObject", mRequestObject);
        // If a loader with this id already exists, initLoader would keep its old arguments, so it
        // is restarted with the new bundle instead. forceLoad starts the request at once in either
        // case.
        if (getActivity().getSupportLoaderManager().getLoader(100020) != null)
            getActivity().getSupportLoaderManager().restartLoader(100020, bundle, this).forceLoad();
        else
            getActivity().getSupportLoaderManager().initLoader(100020, bundle, this).forceLoad();
    }

    @Override
    public void onResume() {
        super.onResume();

        showAttendees();
        // A pending invitation to this session for the current attendee shows the accept and
        // decline buttons. Otherwise they are hidden.
        DataRecord attendancequery = Database.getRecord("persprog", "meetingstatus == 'awaiting response' AND sessionid == '" + id + "' AND attendeeid", UserSession.getSelectionArgs(getActivity()));
        if (attendancequery.has("sessionid")) {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
            TextView accept = (TextView) rootView.findViewById(R.id.accept);
            LabelUtils.setLabel(accept, "inbox_action_accept");
            accept.setOnClickListener(this);
            TextView decline = (TextView) rootView.findViewById(R.id.decline);
            LabelUtils.setLabel(decline, "inbox_action_decline");
            decline.setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
        }
        List<DataRecord> records = new ArrayList<>();
        String query = AgendaTimeHelper.getSessionsQuery();

        String filterQry = "  ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
        query = query + filterQry;
        // Limit the session query to the children of this session
        String querySub = query;
        // Swaps the top-level filter for this session's id so that only its children are listed.
        // If the query lacks this exact text, querySub stays as the full query.
        if (query.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
            querySub = query.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", " sessions.parentid='" + id + "'");
        }


        // Outside the schedule module, the direct query keeps only rows with meeting == '0' and
        // joins premium to flag premium sessions.
        if (scheduleModule)
            records = Database.queryRecords(querySub);
        else {
            String q = "Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'  where meeting == '0'  AND sessions.parentid='"+ id + "' ORDER BY  starttime, name COLLATE NOCASE";
            records = Database.queryRecords(q);
        }
        if (container != null) {
            container.removeAllViews();

            // Inside this loop, session is the child record and not the session the fragment
            // shows.
            for (DataRecord session : records) {
                if (!scheduleModule) {
                    container.addView(createSessionView(session));

                } else {
                    // Rows nested under a session are drawn without the side line.
                    View convert = getLayoutInflater().inflate(R.layout.agenda_recycle_view, null);
                    convert.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    convert.findViewById(R.id.side_line).setVisibility(View.GONE);
                    container.addView(convert);
                    SessionViewHolder holder = new SessionViewHolder(convert);
                    bindSession(holder, session);
                }
            }

        }

        if (conf != null) {
            conf.refresh();
        }


        // The sync runs only after the first load and only when the device is online.
        if (isLoaded) {
            if (NetworkUtils.isOnline(getActivity()) && isLoaded)
                new AgendaSyncTask(SessionDetailFragment.this).execute();
        }
    }

     public void updateUnreadBadge(Cell cell){
        viewModel.getData().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {

                if(chatSession!=null){

                // A count above 9 is capped, so 12 shows as "9+". Zero or less hides the badge.
                // Nothing changes while chatSession is null.
                if(count>0){
                    cell.badge.setVisibility(View.VISIBLE);
                    if(count<=9)
                     cell.badge.setText(count.toString());
                    else
                        cell.badge.setText("9+");
                }else
                    cell.badge.setVisibility(View.GONE); }}
        });


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is kept so the fragment can find its session again after being recreated.
        outState.putString("id", id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an id there is nothing to show, so the user is sent to pick a session.
        if (!session.has("id")) {
            ActivityLauncher.launchSessionPicker(SessionDetailFragment.this);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_agenda:
                toggleSchedule();
                break;
            case R.id.view_review:
            case R.id.view_review_agenda:
            case R.id.view_rating:
                DataRecord tag = (DataRecord) v.getTag();
                showRatingDialog(tag);
                break;
            // Accept updates attendance directly. Decline first opens a screen that returns its
            // result under DECLINE_REQUEST_CODE.
            case R.id.accept:
                updateAttendance(v.getId());
                break;
            case R.id.decline:
                Intent resultIntent = new Intent();
                resultIntent.putExtra("id", session.get("id"));
                ActivityLauncher.startForResult(getActivity(), resultIntent, ActivityLauncher.DECLINE_REQUEST_CODE, session.get("name"));
                break;
        }
    }

    public void setPosition(Integer position) {
        // Null and negative positions are ignored.
        if (position != null && position > -1)
            viewModel.getData().uropiwpdzxcmvxn(position);
    }

    @Override
    public boolean onBackPressed() {
        // A false result is sent only when nothing changed. When a refresh is needed, the caller
        // is left to receive a different result.
        if (!needsRefresh)
            finishWithResult(false);
        return super.onBackPressed();
    }

    public void shareSession() {
        String name = session.get("name");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, EventInfo.getInstance().getEventName(getActivity()));
        intent.putExtra(Intent.EXTRA_TEXT, name);
        ShareHelper.share(getActivity(), name, null, Strings.get("session_action_share"));

        // An empty id is tracked when the session has none.
        EventTracker.instance.track("share", "session", session.getOrDefault("id", ""));
    }

    /**
     * Removes the local agenda row. The star and saved change only when the removed session is the
     * one shown here. updatedSessionData, when given, is stored as an agenda entry.
     */
    public void removeFromAgenda(Object data, Object updatedSession) {

        DataRecord record = (DataRecord) data;
        DataRecord updatedSessionData = (DataRecord) updatedSession;

        String sessionId = record.get("id");
        ContentValues values = new ContentValues();
        values.put("sessionid", record.get("id"));
        values.put("eventid", EventInfo.getInstance().getEventId());

        try {
            Database.delete("myagenda", "sessionid", sessionId);
        } catch (Exception e) {
            Logger.error("REMOVE AGENDA LOCALLY", "Error while updating db MY AGENDA REMOVE LOCALLY " + e.getMessage());
        }

        if(scheduleModule && sessionId.equalsIgnoreCase(id)){
            if(staticSession) {
                showRegistrationRequired(availableElement, ratingDescription, favcontainer);
            }else{
                iconfav.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                iconfav.setContentDescription(Strings.get("general_label_add_agenda"));}

            saved = false;

        }

        if (updatedSessionData != null) {
            updatedSessionData.fields.put("ismyagenda", "1");
            saveAgendaLocally(updatedSessionData, true);
        }
        hideProgress();

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case 100021:
            case 100020:
                // A null response only hides the progress and shows a generic message.
                if (data == null) {
                    hideProgress();
                    Toast.makeText(getContext(), Strings.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }

                DataRecord currentSessionData = (DataRecord) data;
                hideProgress();


                // The error branch needs both keys to be present. Only a message containing
                // "maximum capacity" marks the session full locally. It then reloads the record
                // and replaces the action area with the full label.
                if (currentSessionData.get("message") != null && currentSessionData.get("errormessage") != null) {
                    if (currentSessionData.get("message").contains("maximum capacity")) {
                        ContentValues sessionsvalues = new ContentValues();
                        sessionsvalues.put("isfull", "1");
                        Database.update("sessions", sessionsvalues, "id = '" + id + "' AND eventid = '" + EventInfo.getInstance().getEventId() + "'");
                        session = Database.getRecord("sessions", "id", id);
                        favcontainer.removeAllViews();
                        favcontainer.addView(new AgendaActionView(getActivity(), Strings.get("session_label_full"), fav, fav, true));
                        availableElement.setVisibility(View.GONE);
                        ratingDescription.setVisibility(View.GONE);
                    }
                    Toast.makeText(getActivity(), currentSessionData.get("message"), Toast.LENGTH_SHORT).show();
                } else if (currentSessionData.get("id") != null) {
                    String isMyAgenda = currentSessionData.get("ismyagenda");
                    // "1" means the session is now in the agenda and "0" means it was removed. The
                    // star and saved change only when the response is for this fragment's session,
                    // compared without regard to case.
                    if (isMyAgenda.equalsIgnoreCase("1")) {
                        if (scheduleModule && staticSession)
                            if (currentSessionData.get("id").equalsIgnoreCase(id))
                                showRegisteredState(availableElement, ratingDescription, favcontainer, false);

                        if (currentSessionData.get("id").equalsIgnoreCase(id)) {
                            iconfav.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_filled, Strings.getColor("actionImageOverlayColor")));
                            saved = true;
                            iconfav.setContentDescription(Strings.get("general_label_remove_agenda"));
                        }

                    } else if (isMyAgenda.equalsIgnoreCase("0")) {
                        if (scheduleModule && staticSession)
                            if (currentSessionData.get("id").equalsIgnoreCase(id)) {
                                showRegistrationRequired(availableElement, ratingDescription, favcontainer);
                                // After a removal the session has a free place again, so a stored
                                // full flag is cleared and the record is reloaded.
                                if (session.get("isfull").equalsIgnoreCase("1")) {
                                    ContentValues sessionsvalues = new ContentValues();
                                    sessionsvalues.put("isfull", "0");
                                    Database.update("sessions", sessionsvalues, "id = '" + id + "' AND eventid = '" + EventInfo.getInstance().getEventId() + "'");
                                    session = Database.getRecord("sessions", "id", id);
                                }
                            }
                        if (currentSessionData.get("id").equalsIgnoreCase(id)) {
                            iconfav.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                            saved = false;
                            iconfav.setContentDescription(Strings.get("general_label_add_agenda"));
                        }
                        // A removal may come with a session that has to be added in its place
                        if (currentSessionData.get("sessionIdToAdd") != null && loader.getId() == 100021) {
                            DataRecord sessionToAddRecord = new DataRecord();
                            sessionToAddRecord.fields.put("id", currentSessionData.get("sessionIdToAdd"));
                            addToAgenda(sessionToAddRecord);
                        }
                    }
                    // The agenda is reloaded after both an add and a removal.
                    loadAgendaEvent();

                } else {
                    hideProgress();
                    if (currentSessionData.has("errormessage")) {
                        Snackbar.make(rootView, currentSessionData.get("errormessage"), Snackbar.LENGTH_LONG).show();
                    }
                }

                break;
            case 100032:
                // Reloads the record first so that isfull reflects the latest update. The
                // registered view is only rebuilt when the first child still shows the registered
                // label.
                session = Database.getRecord("sessions", "id", id);
                if (session.get("isfull").equalsIgnoreCase("1")) {
                    TextView reg = (TextView) favcontainer.getChildAt(0);
                    if (reg != null && reg.getText() != null && reg.getText().toString().equalsIgnoreCase(Strings.get("session_label_registered")))
                        showRegisteredState(availableElement, ratingDescription, favcontainer, true);
                }
                break;
            case 100034:
                // The agenda icon is redrawn from saved only in the schedule module, while the
                // details are bound in every case.
                if (progressBar != null) hideProgress();
                if (!StringUtils.isEmpty(queryAgenda)) {
                    List<DataRecord> reusltSessionRec = Database.queryRecords(queryAgenda);
                    // saved follows the first row's ismyagenda. Any value other than "0" or "1",
                    // or no row at all, leaves saved unchanged.
                    if (reusltSessionRec.size() > 0) {
                        session = reusltSessionRec.get(0);
                        if (session.get("ismyagenda") != null) {
                            if (session.get("ismyagenda").equalsIgnoreCase("0"))
                                saved = false;
                            else if (session.get("ismyagenda").equalsIgnoreCase("1"))
                                saved = true;
                        }
                    }
                }
                if (scheduleModule) {
                    // The flag is read again on each load, so a change for this event is picked
                    // up.
                    agendaFlagId = FeatureFlags.getValue("107", EventInfo.getInstance().getEventId());
                    if(saved){
                        iconfav.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_filled, Strings.getColor("actionImageOverlayColor")));
                        iconfav.setContentDescription(Strings.get("general_label_remove_agenda"));
                    }
                    else
                    {
                        iconfav.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                        iconfav.setContentDescription(Strings.get("general_label_add_agenda"));}
                }
                bindSessionDetails(new ArrayList<>());
                break;

        }
    }

}
