package app.session;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.dasdvswewpowieq_2;
import com.aventri.connect2023.R;
import com.tapcrowd.app.modules.voting.PollObject;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.EventSettings;
import com.tapcrowd.app.utils.Constants;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.Cell;
import com.tapcrowd.app.views.AgendaRowView;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends com.tapcrowd.app.BaseFragment implements View.OnClickListener, androidx.loader.app.LoaderManager.LoaderCallbacks<Object>, polls.AgendaListener {

    View rootView;
    LinearLayout container;
    Cell calendarButton;
    private Cell agendaCell;

    private boolean isInAgenda;
    private boolean hasFullBanner;
    private ImageView starIcon;
    private LinearLayout headerLayout;
    private TextView titleView;
    private TextView subtitleView;
    private LinearLayout actionsLayout;
    private String sessionTitle;
    private ProgressBar progressBar;
    private boolean isLoading;
    private DataRecord conversationRecord;
    private String startDate;
    private String endDate;

    private ProgressDialog loadingDialog;
    private SessionLoadTask sessionLoadTask;

    private boolean isActive;

    DataRecord session;
    private volatile String sessionId, launcherId;
    private EventSettings confbagHelper;


    viewmodel.SessionViewModel viewModel;
    private String regRoles = Constants.ROLE_ATTENDEE;
    private String allowRatingsText = "";
    private String allowReviewsText = "";
    private List<PollObject> pollObjects = new ArrayList<>();
    private polls.PollAdapter agendaCallback;
    private RecyclerView recyclerView;
    private int maxItems;

    private boolean allowReviews, allowRatings;


    private int columnCount;
    private int accentColor = Color.rgb(231, 76, 60);
    private int colorRegistrationRequired = Color.rgb(243, 156, 18);
    private int colorRegistered = Color.rgb(46, 204, 113);
    private boolean questionsEnabled;
    private String feedbackId;
    /**
     * Runs after a failed registration is acknowledged. It closes any showing progress dialog,
     * then finishes the host activity and passes that activity's intent to k2. Nothing happens
     * when the activity or its intent is null. It returns true, so the message counts as handled.
     */
    private Handler dismissHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Activity activity = H();
            if (activity != null) {
                Intent intent = activity.getIntent();

                if (intent != null) {
                    activity.finish();
                    k2(intent);
                }
            }

            return true;
        }
    });
    /**
     * Shows the "registrationErrorMessage" string from the message data in an OK-only dialog.
     * Pressing OK hands on to dismissHandler, so an error always ends by leaving this screen.
     */
    private Handler errorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            com.tapcrowd.app.views.CustomDialog.OnButtonClickListener dismissListener = new com.tapcrowd.app.views.CustomDialog.OnButtonClickListener() {

                @Override
                public void onButtonClick(View view, com.tapcrowd.app.views.CustomDialog dialog) {
                    dialog.dismiss();
                    dismissHandler.sendEmptyMessage(0);
                }
            };

            String errorMessage = message.getData().getString("registrationErrorMessage");
            AgendaRowView.showDialog(getContext(), false, "", errorMessage,
                localization.Strings.getString("general_alert_button_ok"), dismissListener);

            return false;
        }
    });
    /**
     * The reload is started before the count is read. The badge changes only when
     * conversationRecord exists and has "unreadcount". A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            forwardLoadSession(SessionDetailFragment.this);
            if (conversationRecord != null && conversationRecord.has("unreadcount")) {
                setUnreadCount(Integer.parseInt(conversationRecord.getOrDefault("unreadcount", "0")));
            }
        }
    };
    private boolean receiverRegistered = false;


    /**
     * Answers a meeting invitation. Only R.id.accept counts as accepting; any other view id
     * declines. The loading dialog cannot be cancelled, so the screen stays blocked until one of
     * the two callbacks closes it.
     */
    private void updateAttendance(final int viewId) {

        loadingDialog = new ProgressDialog(H());
        loadingDialog.setMessage(localization.Strings.getString("general_alert_message_loading"));
        loadingDialog.setCancelable(false);

        loadingDialog.show();
        meetings.DataLoader.respondToMeeting(H(), new meetings.DataLoader.Callback() {
            @Override
            public void onSuccess() {
                final String status;
                if (viewId == R.id.accept) {
                    status = "confirmed";
                } else {
                    status = "declined";
                }

                ContentValues values = new ContentValues();
                values.put("meetingstatus", status);
                // Mirrors the server answer in the local persprog row for this session and the
                // current attendee, so later reads show the new status before a sync.
                database.Database.update("persprog", values, "sessionid = " + sessionId + " AND attendeeid = " + account.UserSession.getAttendeeId(getContext()));

                forwardResetViews(SessionDetailFragment.this);

                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if(status.equalsIgnoreCase("confirmed")) {
                    com.tapcrowd.app.utils.Tracker.INSTANCE.trackEvent("acceptmeeting", "session", sessionId);
                } else {
                    com.tapcrowd.app.utils.Tracker.INSTANCE.trackEvent("declinemeeting", "session", sessionId);
                }
                // The accept and decline buttons are hidden only on success. After an error they
                // stay visible so the user can try again.
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                // Each callback closes the dialog itself because nothing else clears it.
                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                AgendaRowView.showAlert(H(), false, "", message);
            }
        }, sessionId, viewId == R.id.accept);
    }



    /**
     * Adds one question action, only when allowQandA is "1". The isAgendaIcon flag chooses the
     * agenda-style cell and icon over the plain action cell.
     */
    private void addQuestionButton(boolean isAgendaIcon) {
        //If session allows Q&A
        if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {
            DataRecord regInfo = database.Database.selectFirst("registrant", "id", account.UserSession.getRegistrant(H()).get("id"));
            regRoles = (regInfo.getOrDefault("reg_roles", ""));

            if (StringUtils.isEmpty(regRoles)) {
                regRoles = Constants.ROLE_ATTENDEE;
            } else {
                // Only the first listed role counts, for example "speaker,attendee" gives
                // "speaker". An empty value falls back to the attendee role.
                String[] regRolesArray = regRoles.split(",");
                if (regRolesArray != null) {
                    regRoles = regRolesArray[0];
                }
            }

            //Check if regRole is speaker
            if (regRoles.equalsIgnoreCase(Constants.ROLE_SPEAKER)) {
                //If registrant id is in one of the session speaker ids
                String loggedInRegId = account.UserSession.getRegistrantId(H());

                // A speaker keeps the speaker role only if this registrant is linked to this
                // session through speaker_session.
                String query =
                    "SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + session.get("id") + " AND speakers.registrantid= " + loggedInRegId;
                List<DataRecord> speakerInfo = database.Database.rawQuery(query);
                if (speakerInfo == null || speakerInfo.isEmpty()) {
                    //A speaker who does not belong to this session is treated as an attendee
                    regRoles = Constants.ROLE_ATTENDEE;
                }
            }

            DataRecord questionSettings = database.Database.selectFirst("questionsettings", "eventid",
                session.get("eventid"));
            // Anonymous questions are allowed only when allowanonymous is "1". A missing value
            // counts as "0".
            boolean anonymousAllowed = questionSettings.optString("allowanonymous", "0", false).equalsIgnoreCase("1");

            // Despite its name, onlyAttendees is true for every role except attendee.
            // questionsEnabled is a field and is set only when displayquestions is present, so
            // otherwise it keeps its earlier value.
            boolean onlyAttendees = false;
            if (Constants.ROLE_ATTENDEE.equals(regRoles)) {
                if (questionSettings.has("displayquestions")) {
                    questionsEnabled = questionSettings.get("displayquestions")
                        .equalsIgnoreCase("1");
                }
            } else {
                //Any other role always gets the questions list
                onlyAttendees = true;
            }

            //If questions are not displayed for this user, only offer asking a question
            if (!questionsEnabled && !onlyAttendees) {
                // The button title comes from the first launcher whose moduletypeid is "102". The
                // click opens the ask-a-question screen and passes the anonymous flag along.
                DataRecord launcher = database.Database.selectFirst("launchers", "moduletypeid", "102");
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.tapcrowd.app.utils.Tracker.INSTANCE.trackEvent("askaquestion", "session", sessionId);

                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.get("eventid"));
                        intent.putExtra("anonymous", anonymousAllowed);
                        ActivityLauncher.launch(H(), intent, ActivityLauncher.ASK_QUESTION, session.get("name"));
                    }
                };

                Cell cell = isAgendaIcon ?
                    ViewUtils.addAgendaActionCell(rootView, launcher.get("title"),
                        onClickListener, ViewUtils.getTintedDrawable(H(), R.drawable.icon_question_agenda, localization.Strings.getColor("actionImageOverlayColor"))) :
                    ViewUtils.addActionCell(rootView, launcher.get("title"),
                        onClickListener, ViewUtils.getTintedDrawable(H(), R.drawable.icon_question, localization.Strings.getColor("actionImageOverlayColor")));
                cell.setBackgroundDrawable(ViewUtils.getCellBackground());
            } else {
                // Roles other than attendee, and attendees allowed to see questions, get the full
                // questions list with a fixed localized title.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.tapcrowd.app.utils.Tracker.INSTANCE.trackEvent("askaquestion", "session", sessionId);

                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.get("eventid"));
                        intent.putExtra("sessionname", session.get("name"));
                        ActivityLauncher.launch(H(), intent, ActivityLauncher.QUESTIONS, session.get("name"));
                    }
                };

                Cell cell = isAgendaIcon ?
                    ViewUtils.addAgendaActionCell(rootView, localization.Strings.getString(Constants.KEY_ASK_QUESTION),
                        onClickListener, ViewUtils.getTintedDrawable(H(), R.drawable.icon_question_agenda, localization.Strings.getColor("actionImageOverlayColor"))) :
                    ViewUtils.addActionCell(rootView, localization.Strings.getString(Constants.KEY_ASK_QUESTION),
                        onClickListener, ViewUtils.getTintedDrawable(H(), R.drawable.icon_question, localization.Strings.getColor("actionImageOverlayColor")));
                cell.setBackgroundDrawable(ViewUtils.getCellBackground());
            }
        }
    }


    /**
     * Builds a horizontal, snapping list of the session's polls. It sits under a thin separator
     * inside a new container added to rootView.
     */
    private void setupRecyclerView() {
        pollObjects = loadVotingPolls();
        recyclerView = new RecyclerView(H());
        ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recyclerView.setLayoutParams(params);
        // These margins are set on the object already assigned to recyclerView, so they take
        // effect at the next layout.
        params.setMargins(0, 0, 0, 12);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(H(), RecyclerView.HORIZONTAL, false);
        layoutManager.B0(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setPadding(8, 0, 8, 0);
        View separator = new View(H());
        // The separator is 1dp high with a 2dp bottom margin. The container margins and list
        // padding below are raw pixels, not dp.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1));
        lParams.setMargins(0, 0, 0, ViewUtils.dpToPx(2));
        separator.setLayoutParams(lParams);
        separator.setBackgroundColor(Color.parseColor("#f4f6f8"));
        LinearLayout linearLayout = ViewUtils.addContainer(rootView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(12, 6, 12, 6);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.addView(separator);
        linearLayout.addView(recyclerView);
        agendaCallback = new polls.PollAdapter(pollObjects, this, H(), "10", true);
        new dasdvswewpowieq_2().attachToRecyclerView(recyclerView);
        recyclerView.uropiwpdzxcmvxn(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The layout manager is told both when scrolling settles and on every scroll step.
                // The adapter also hears about every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    linearLayoutManager.c1();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                linearLayoutManager.c1();
                agendaCallback.onListScrolled();
            }
        });
        // The adapter is attached last, after snapping and the scroll listener are in place.
        recyclerView.setAdapter(agendaCallback);
    }

    /**
     * Reads a settings flag. Empty and "0" (any case) give false, any other text such as "1" gives
     * true. A null value throws inside the try and also gives false.
     */
    private boolean isEnabledFlag(String value) {
        try {
            if (value.isEmpty()) {
                return false;
            } else {
                return !(value.equalsIgnoreCase("0"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
