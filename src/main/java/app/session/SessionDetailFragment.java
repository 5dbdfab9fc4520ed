package app.session;

import agenda.AgendaListener;
import agenda.AgendaSyncTask;
import agenda.PollAdapter;
import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import chat.ChatService;
import com.aventri.connect2023.R;
import com.google.android.material.snackbar.Snackbar;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.Gallery;
import com.tapcrowd.app.modules.agenda.AgendaManager;
import com.tapcrowd.app.modules.agenda.AgendaRequestObject;
import com.tapcrowd.app.modules.agenda.AgendaTimeHelper;
import com.tapcrowd.app.modules.voting.PollObject;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.AppSettings;
import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.AppUtils.Logger;
import com.tapcrowd.app.utils.BroadcastUtils;
import com.tapcrowd.app.utils.CalendarHelper;
import com.tapcrowd.app.utils.Constants;
import com.tapcrowd.app.utils.ContentUtils;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.DateFormats;
import com.tapcrowd.app.utils.DocumentUtils;
import com.tapcrowd.app.utils.EventManager;
import com.tapcrowd.app.utils.EventSettings;
import com.tapcrowd.app.utils.FeatureFlags;
import com.tapcrowd.app.utils.ImageLoader;
import com.tapcrowd.app.utils.ImagePagerAdapter;
import com.tapcrowd.app.utils.LabelUtils;
import com.tapcrowd.app.utils.LinkedItemHelper;
import com.tapcrowd.app.utils.Navigator;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.PermissionUtils;
import com.tapcrowd.app.utils.SessionRegistrar;
import com.tapcrowd.app.utils.ShareHelper;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.TimeZoneFormatter;
import com.tapcrowd.app.utils.Tracker;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;
import com.tapcrowd.app.views.AgendaActionView;
import com.tapcrowd.app.views.AgendaRowView;
import com.tapcrowd.app.views.Cell;
import com.tapcrowd.app.views.CustomDialog;
import com.tapcrowd.app.views.ExpandableHtmlDescriptionView;
import database.Database;
import feedback.FeedbackLoader;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import loaders.AgendaLoader;
import localization.Strings;
import rating.RatingDialog;
import user.UserSession;
import viewmodel.SessionViewModel;

/**
 * Session detail screen. It has an agenda-style layout (inAgenda) and a plain layout, and builds
 * its action rows from the local database. Each layout has its own registration
 * controls and header styling. It also acts as the click listener, the loader callback and the agenda
 * listener for its rows.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AgendaListener {

    /**
     * Loader id for the agenda reload started from onCreateView through loadAgendaData; its case
     * in onLoadFinished rereads agendaQuery, updates isInAgenda and the star, and binds the
     * registration block again with bindSessionDetails.
     */
    private static final int AGENDA_STAR_ON_DETAIL = 100034;
	/**
	 * Loader id used by startAgendaStatusLoader for server-side removals. onLoadFinished handles
	 * it in the same case as AgendaTimeHelper.ADD, but only a response under this id may chain an
	 * add through sessionIdToAdd.
	 */
	private final static int REGISTER_LOADER_ID = 100021;
	/**
	 * Loader id used by loadAgendaEvent, which runs after every successful add or remove answer;
	 * its case rereads the session row and redraws the registered tag together with the full tag
	 * when the session has filled up.
	 */
	private final static int AGENDA_EVENT_LOADER_ID = 100032;

	/**
	 * Bundle key for the AsyncInputOperations parcel handed to the loaders; onCreateLoader reads
	 * it back. loadAgendaData and addToAgenda write the literal "agendaRequestObject", which
	 * equals this key, so the two must stay the same text.
	 */
	private final static String AGENDAREQUESTOBJECT = "agendaRequestObject";

	/**
	 * Request code for the document permission; onRequestPermissionsResult matches queued
	 * PendingRequest entries against it to find the document link that waited for the grant.
	 */
	private final static int DOCUMENT_PERMISSION_REQUEST_CODE = 80;
	/**
	 * Request code for the calendar permissions; its branch in onRequestPermissionsResult repeats
	 * the add or remove action of the last clicked calendar cell, read from calendarButton.
	 */
	private final static int ADD_CALENDAR_TO_AGENDA_PERMISSION_REQUEST_CODE = 82;

    /**
     * Inflated once in onCreateView and reused across later calls until onDestroyView sets it to
     * null, which makes the next onCreateView build everything again.
     */
    View rootView;
    /**
     * Child-session list, created only when the session has non-meeting children at build time;
     * onResume clears and refills it, and stays idle while it is null.
     */
    LinearLayout container;
    /**
     * The calendar cell that was clicked last. Its label text is the add/remove state, and the
     * calendar permission result reads it, so it must be set by a click before that result
     * arrives.
     */
    Cell calendarButton;

	/** True when the session is already in the agenda. */
    private boolean isInAgenda;
    /**
     * Set by bindSessionDetails to whether the session needs registration and registration is
     * enabled. In the agenda layout a true value means the register block was built, so
     * registerButtonView, unregisterButtonView and tagContainer are assigned; other methods use it
     * to choose between redrawing that block and redrawing the star.
     */
    private boolean hasFullBanner;
    /**
     * Star icon of the agenda layout; it stays null in the plain layout, where no code path that
     * redraws the star is reached through inAgenda checks.
     */
    private ImageView starIcon;
    /**
     * Progress bar of the agenda layout. setLoading and hideProgress test it for null, so in the
     * plain layout they only toggle the window's touch flag.
     */
    private ProgressBar progressBar;

    /**
     * Shared by updateAttendance and the register/unregister clicks; dismissHandler closes it
     * after a failed registration is acknowledged and onDestroyView drops it.
     */
    private ProgressDialog loadingDialog;

    /**
     * From the "isFromAgendaMeeting" argument, set when the screen is opened from a meeting row;
     * while true, the feedback block is not loaded.
     */
    private boolean isFromAgendaMeeting;

    /**
     * The record every binding method reads. It is replaced from several sources: the sessions
     * table, the first row of agendaQuery (which also carries ismyagenda) or a fresh read after a
     * server answer, so after loadExportedCalendarId or a loader answer it holds the plain
     * sessions row.
     */
    DataRecord session;
    /**
     * sessionId comes from the "id" argument or the saved state; launcherId is set in onCreateView
     * and again in the AGENDA_STAR_ON_DETAIL answer and is used for the confbag action and the
     * link built for result code 415.
     */
    private volatile String sessionId, launcherId;
    /**
     * Created only when the session allows adding to the confbag; onResume refreshes it when
     * present and onDestroyView drops it.
     */
    private EventSettings confbagHelper;


    /**
     * Holds the unread chat count as observable data; setUnreadCount writes to it and
     * updateUnreadBadge observes it for the chat cell's badge.
     */
    SessionViewModel viewModel;
    /**
     * First role from the registrant's comma-separated reg_roles, used to decide which question
     * screen a user gets; it falls back to the attendee role.
     */
    private String regRoles = Constants.ROLE_ATTENDEE;
    /**
     * Polls for this session and event; setupRecyclerView fills it first and refreshPolls reloads
     * it once the adapter exists.
     */
    private List<PollObject> pollObjects = new ArrayList<>();
	private PollAdapter pollAdapter;
    private RecyclerView recyclerView;
    /**
     * Title font color of the theme, used in the plain layout as the register button background
     * and as the tag color.
     */
    private int titleFontColor;

    /**
     * Color of every "full" tag drawn by showRegisteredState, bindSessionDetails and
     * onLoadFinished.
     */
    private int accentColor = Color.rgb(231, 76, 60);
    /**
     * Color of the registration-required tag drawn by showRegistrationRequired.
     */
    private int colorRegistrationRequired = Color.rgb(243, 156, 18);
    /**
     * Color of the registered tag drawn by showRegisteredState.
     */
    private int colorRegistered = Color.rgb(46, 204, 113);
    /**
     * Whether attendees may see the questions list; addQuestionButton changes it only when
     * questionsettings has displayquestions, otherwise its earlier value is kept.
     */
    private boolean questionsEnabled;
    /**
     * Rating mode chosen in onCreateView, "1" for rating and "2" for review. showRatingDialog
     * branches on it and promptSessionRating reuses it as the SessionLoadTask mode.
     */
    private String feedbackId;

    /**
     * Runs after a failed registration is acknowledged. It closes any showing progress dialog,
     * then finishes the host activity and passes that activity's intent to startActivity. Nothing happens
     * when the activity or its intent is null. It returns true, so the message counts as handled.
     */
    private Handler dismissHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = activity.getIntent();

                if (intent != null) {
                    activity.finish();
                    startActivity(intent);
                }
            }

            return true;
        }
    });
    /**
     * Shows a registration error to the user. The message text comes from the
     * "registrationErrorMessage" entry of the message's data, so a missing entry shows a dialog
     * with null text; pressing OK dismisses the dialog and posts to dismissHandler, which restarts
     * the host activity. Returning false lets the Handler's own handleMessage run as well, and a
     * plain Handler leaves that empty.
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
     * chatSession exists and has "unreadcount". A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getConversation();
            if (chatSession != null && chatSession.has("unreadcount")) {
                setUnreadCount(Integer.parseInt(chatSession.getOrDefault("unreadcount", "0")));
            }
        }
    };

	/**
	 * Kept so showAttendees can take the previous cell out of its parent before adding a new one;
	 * otherwise every onResume would stack another attendee cell.
	 */
	private Cell attendeesCell;
	/**
	 * Conversation row for the session chat; getConversation and getOrCreateConversation set it,
	 * and the badge observer updates the badge only while it is non-null.
	 */
	private DataRecord chatSession;
	/**
	 * Chat conversation id, taken from the session's sessionChatConversationId, or from the host
	 * intent's "id" extra when still null at lookup time. The chat cell opens the chat only when
	 * it is non-empty.
	 */
	private String chatConversationId;
	/**
	 * Channel id from the session's pubnubchannelid; when non-empty the chat service is subscribed
	 * to it and it is stored on a newly created conversation row.
	 */
	private String pubnubChannelId;
	/**
	 * Turns true once the user changes the agenda here or a child screen reports a change;
	 * onBackPressed sends the "no refresh" result only while it is still false.
	 */
	private boolean needsRefresh = false;
	/**
	 * The running rating/review load; startLoadTask cancels the previous one before starting
	 * another, and onDestroy cancels it.
	 */
	private SessionLoadTask loadTask;
	/**
	 * Set in onCreate from two feature flags; gates both the poll carousel and the sync started in
	 * onResume.
	 */
	private boolean pollsEnabled;

    /**
     * Tag row of the registration block, assigned in bindSessionDetails only when that block is
     * built; showRegistrationRequired, showRegisteredState and onLoadFinished rebuild its
     * children.
     */
    private LinearLayout tagContainer;
    /**
     * Chooses the agenda layout over the plain one. It comes from the "isFromAgenda" argument and
     * is forced to false for meetings when the session is first read in onCreateView.
     */
    private boolean inAgenda;
    /**
     * The visible register button of the block, kept so code outside bindSessionDetails can switch
     * the block between its states.
     */
    private TextView registerButtonView;
    /**
     * Title background color, used in the plain layout as the register button text color and the
     * tag background.
     */
    private int backgroundColor;
    /**
     * Add-to-agenda row of the agenda layout; hidden when the registration block replaces it or
     * the agenda is hidden.
     */
    private LinearLayout agendaAddLayout;
    private TextView unregisterButtonView;
    /**
     * Agenda query with its top-level filter replaced by this session's id, so its first row is
     * this session with its ismyagenda flag. Empty or unchanged text leaves the reads that depend
     * on it without effect on isInAgenda.
     */
    private String agendaQuery;
    /**
     * From the "isModuleAgenda" argument; when true the agenda reload under AGENDA_STAR_ON_DETAIL
     * is not started in onCreateView.
     */
    private boolean isModuleAgenda;
    /**
     * Event setting for session ratings, "1" when allowed, read in onCreateView;
     * promptSessionRating combines it with the session's own flag.
     */
    private String allowRatings = "";
    /**
     * Event setting for session reviews, "1" when allowed, combined in promptSessionRating with
     * the session's allowsessionreview flag.
     */
    private String allowReviews = "";
    /**
     * Empty area shown in the agenda layout when the session has no image, colored with the
     * navigation bar color.
     */
    private View emptyView;

    /**
     * Answers a meeting request: an id equal to R.id.accept accepts, any other id declines. A
     * non-cancelable loading dialog covers the request; on success the new status is written to
     * the local persprog row for this session and attendee, the attendee list is rebuilt, the
     * choice is tracked and the confirmation buttons are hidden, while on error the dialog closes
     * and the server's message is shown.
     */
    private void updateAttendance(final int viewId) {

        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage(localization.Strings.getString("general_alert_message_loading"));
        loadingDialog.setCancelable(false);

        loadingDialog.show();
        meetings.DataLoader.respondToMeeting(getActivity(), new meetings.DataLoader.Callback() {
            @Override
            public void onSuccess() {
                // Accepting stores "confirmed" and declining stores "declined", the same two
                // values showAttendees maps to the accepted and declined icons.
                final String status;
                if (viewId == R.id.accept) {
                    status = "confirmed";
                } else {
                    status = "declined";
                }

                ContentValues values = new ContentValues();
                values.put("meetingstatus", status);
                // Both ids go through sqlLiteral, so the row is matched on the quoted session id
                // and the quoted attendee id of the current user.
                database.Database.update("persprog", values, "sessionid = " + sqlLiteral(sessionId) + " AND attendeeid = " + sqlLiteral(user.UserSession.getAttendeeId(getContext())));

                // showAttendees reads persprog again, so the attendee icon reflects the status
                // just written before any server refresh.
                showAttendees();

                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if(status.equalsIgnoreCase("confirmed")) {
                    com.tapcrowd.app.utils.Tracker.INSTANCE.trackEvent("acceptmeeting", "session", sessionId);
                } else {
                    com.tapcrowd.app.utils.Tracker.INSTANCE.trackEvent("declinemeeting", "session", sessionId);
                }
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                AgendaRowView.showAlert(getActivity(), false, "", message);
            }
        }, sessionId, viewId == R.id.accept);
    }



    /**
     * Adds one question action row when the session allows Q&A. A user whose first role is
     * attendee, or a speaker not linked to this session, gets the ask-a-question screen unless
     * questions are displayed to attendees, while every other role gets the questions list;
     * isAgendaIcon picks the agenda-styled cell and icon over the plain ones.
     */
    private void addQuestionButton(boolean isAgendaIcon) {
        //If session allows Q&A
        if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {
            // The registrant row of the current user supplies reg_roles; getOrDefault turns a
            // missing column into "", which then becomes the attendee role.
            DataRecord regInfo = database.Database.selectFirst("registrant", "id", user.UserSession.getRegistrant(getActivity()).get("id", ""));
            regRoles = (regInfo.getOrDefault("reg_roles", ""));

            if (StringUtils.isEmpty(regRoles)) {
                regRoles = Constants.ROLE_ATTENDEE;
            } else {
                // Only the first listed role counts, for example "speaker,moderator" becomes
                // "speaker".
                String[] regRolesArray = regRoles.split(",");
                if (regRolesArray != null) {
                    regRoles = regRolesArray[0];
                }
            }

            //Check if regRole is speaker
            if (regRoles.equalsIgnoreCase(Constants.ROLE_SPEAKER)) {
                //If registrant id is in one of the session speaker ids
                String loggedInRegId = user.UserSession.getRegistrantId(getActivity());

                // Looks for a speaker row of this session whose registrantid equals the logged-in
                // registrant; for a speaker of another session the result is empty and the role
                // drops to attendee.
                String query =
                    "SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + sqlLiteral(session.get("id")) + " AND speakers.registrantid= " + sqlLiteral(loggedInRegId);
                List<DataRecord> speakerInfo = database.Database.rawQuery(query);
                if (speakerInfo == null || speakerInfo.isEmpty()) {
                    //A speaker who does not belong to this session is treated as an attendee
                    regRoles = Constants.ROLE_ATTENDEE;
                }
            }

            DataRecord questionSettings = database.Database.selectFirst("questionsettings", "eventid",
                session.get("eventid"));
            // Anonymous questions are allowed only when questionsettings has allowanonymous "1"
            // for the session's event; the flag is passed on to the ask screen as "anonymous".
            boolean anonymousAllowed = questionSettings.optString("allowanonymous", "0", false).equalsIgnoreCase("1");

            // isNotAttendee is true for every role except attendee.
            // questionsEnabled is a field and is set only when displayquestions is present, so
            // otherwise it keeps its earlier value.
            boolean isNotAttendee = false;
            if (Constants.ROLE_ATTENDEE.equals(regRoles)) {
                if (questionSettings.has("displayquestions")) {
                    questionsEnabled = questionSettings.get("displayquestions")
                        .equalsIgnoreCase("1");
                }
            } else {
                //Any other role always gets the questions list
                isNotAttendee = true;
            }

            //If questions are not displayed for this user, only offer asking a question
            if (!questionsEnabled && !isNotAttendee) {
                // The launcher of module type "102" gives the row its title; the click passes
                // session id, event id and the anonymous flag to the ask screen.
                DataRecord launcher = database.Database.selectFirst("launchers", "moduletypeid", "102");
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.tapcrowd.app.utils.Tracker.INSTANCE.trackEvent("askaquestion", "session", sessionId);

                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.get("eventid"));
                        intent.putExtra("anonymous", anonymousAllowed);
                        ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.ASK_QUESTION, session.get("name"));
                    }
                };

                Cell cell = isAgendaIcon ?
                    ViewUtils.addAgendaActionCell(rootView, launcher.get("title"),
                        onClickListener, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_question_agenda, localization.Strings.getColor("actionImageOverlayColor"))) :
                    ViewUtils.addActionCell(rootView, launcher.get("title"),
                        onClickListener, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_question, localization.Strings.getColor("actionImageOverlayColor")));
                cell.setBackgroundDrawable(ViewUtils.getCellBackground());
            } else {
                // The questions-list screen receives the session name instead of the anonymous
                // flag, and the row is labelled with the ask-question text.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.tapcrowd.app.utils.Tracker.INSTANCE.trackEvent("askaquestion", "session", sessionId);

                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.get("eventid"));
                        intent.putExtra("sessionname", session.get("name"));
                        ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.QUESTIONS, session.get("name"));
                    }
                };

                Cell cell = isAgendaIcon ?
                    ViewUtils.addAgendaActionCell(rootView, localization.Strings.getString(Constants.KEY_ASK_QUESTION),
                        onClickListener, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_question_agenda, localization.Strings.getColor("actionImageOverlayColor"))) :
                    ViewUtils.addActionCell(rootView, localization.Strings.getString(Constants.KEY_ASK_QUESTION),
                        onClickListener, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_question, localization.Strings.getColor("actionImageOverlayColor")));
                cell.setBackgroundDrawable(ViewUtils.getCellBackground());
            }
        }
    }


    /**
     * Builds the poll carousel: a horizontal RecyclerView with a separator above it, placed in a
     * new container appended to rootView. The polls are loaded before the adapter is made,
     * PagerSnapHelper makes each fling stop on one poll, and the scroll listener asks for a new
     * layout on every scroll and when scrolling stops so the auto-measured wrap_content height
     * follows the poll now shown, then tells the adapter the list moved.
     */
    private void setupRecyclerView() {
        pollObjects = loadVotingPolls();
        recyclerView = new RecyclerView(getActivity());
        ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recyclerView.setLayoutParams(params);
        // These margins change the same params object already set on the view, so they apply at
        // the next layout pass.
        params.setMargins(0, 0, 0, 12);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setPadding(8, 0, 8, 0);
        View separator = new View(getActivity());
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
        pollAdapter = new PollAdapter(pollObjects, this, getActivity(), "10", true);
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Measuring again once scrolling settles lets the carousel take the height of the
                // poll it stopped on.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    linearLayoutManager.requestLayout();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                linearLayoutManager.requestLayout();
                pollAdapter.onListScrolled();
            }
        });
        recyclerView.setAdapter(pollAdapter);
    }

    /**
     * Reads a flag string: "" gives false, "0" in any case gives false and any other text, such as
     * "1" or "yes", gives true. A null value throws inside isEmpty, which the catch turns into
     * false.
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

	/**
	 * Shows the meeting attendees as one multi-line cell, only for meetings with at least one
	 * attendee. Each line is two spaces plus the full name, and an ImageSpan over the first space
	 * shows the attendee's status icon; tapping the cell opens the attendee's detail when there is
	 * exactly one attendee and the attendee list for the session otherwise.
	 */
	private void showAttendees() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final List<DataRecord> attendees = queryAttendees(sessionId);
		if (session.getOrDefault("meeting", "0").equals("1") && attendees.size() > 0) {
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.meeting_accepted);
			// ImageSpan draws with the drawable's bounds, so each status icon gets a fixed 48 by
			// 48 pixel box; the same three drawables are shared by all lines.
			drawable.setBounds(0, 0, 48, 48);
			Drawable drawable2 = getContext().getResources().getDrawable(R.drawable.meeting_declined);
			drawable2.setBounds(0, 0, 48, 48);
			Drawable drawable3 = getContext().getResources().getDrawable(R.drawable.meeting_pending);
			drawable3.setBounds(0, 0, 48, 48);
			CharSequence label = "";
			final int count = attendees.size();
			for (int i = 0; i < count; i++) {
				DataRecord attendee = attendees.get(i);
				String name = StringUtils.fullName(attendee.get("firstname"), attendee.get("name"));
				// The span covers index 0 to 1, the first space, so the icon replaces it and the
				// second space separates the icon from the name.
				SpannableString string = new SpannableString("  " + name);

				// Icon for the attendee's meeting status
				Drawable d = attendee.getOrDefault("meetingstatus", "").equals("confirmed") ? drawable : // Confirmed
						attendee.getOrDefault("meetingstatus", "").equals("declined") ? drawable2 : // Declined
								drawable3; // Pending

				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
				string.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				// The first line is used as it is because label starts as ""; later lines are
				// joined with a newline, so two attendees give "icon Ann" and "icon Bo" on two
				// lines.
				label = label.equals("") ? string : TextUtils.concat(label, "\n", string);
			}
			// Takes the cell of an earlier call out of the layout before a new one is built.
			if (attendeesCell != null) ((ViewGroup) attendeesCell.getParent()).removeView(attendeesCell);

			attendeesCell = ViewUtils.addCell(rootView, new SpannableString(label), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (attendees.size() == 1) {
						Intent i = new Intent();
						i.putExtra("id", attendees.get(0).get("id"));
						ActivityLauncher.launch(getActivity(), i, ActivityLauncher.ATTENDEE_DETAIL, Strings.getText("attendee_title_detail"));
					} else {
						Intent intent = new Intent();
						intent.putExtra("sessionid", sessionId);
						intent.putExtra("eventid", session.get("eventid"));
						ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.ATTENDEE_LIST, Strings.getText("attendee_title_detail"));
					}
				}
			}, 0, ViewUtils.tintDrawable(getActivity(), R.drawable.icon_contact, Strings.getColor("actionImageOverlayColor")));

			attendeesCell.setBackgroundDrawable(ViewUtils.getCellBackground());
			attendeesCell.setLayoutParams(params);
		}
	}

	/**
	* Queries and returns the conversation associated with this session.
	*/
	private DataRecord getConversation() {
		// When no conversation id is known yet it is taken from the host intent's "id" extra. The
		// row is read again on every call so the receiver gets the latest unreadcount.
		if (chatConversationId == null) {
			chatConversationId = getActivity().getIntent().getStringExtra("id");
		}
		chatSession = Database.selectFirst("conversation", "id", chatConversationId);
		return chatSession;
	}

	/**
	 * Lists the attendees linked to the session through persprog, each with its meetingstatus,
	 * sorted by first name and then name. The id is quoted and escaped by sqlEscapeString, for
	 * example id 42 gives the condition persprog.sessionid == '42', and String.valueOf turns a
	 * null id into the text "null".
	 */
	private List<DataRecord> queryAttendees(String sessionid) {
		String query = String.format("SELECT attendees.*, persprog.meetingstatus FROM attendees" +
						" INNER JOIN persprog ON attendees.id == persprog.attendeeid" +
						" WHERE persprog.sessionid == %1$s" +
						" ORDER BY firstname, name",
				DatabaseUtils.sqlEscapeString(String.valueOf(sessionid)));
		List<DataRecord> attendees = Database.selectAll(query);
		return attendees;
	}

	/**
	 * Returns the cached conversation when set. Otherwise it looks the row up by
	 * chatConversationId and, when no row with an id exists, inserts a conversation built from the
	 * session's event id and name, the channel id and a session-conversation flag, then reads it
	 * back so the returned record holds the stored columns. onCreateView calls it only after
	 * chatConversationId has been set.
	 */
	private DataRecord getOrCreateConversation() {
		if (chatSession == null) {
			if (chatConversationId == null) {
				chatConversationId = getActivity().getIntent().getStringExtra("id");
			}
			chatSession = Database.selectFirst("conversation", "id", chatConversationId);
			if (!chatSession.has("id")) {
				ContentValues values = new ContentValues();
				values.put("id", chatConversationId);
				values.put("pubnubchannelid", pubnubChannelId);
				values.put("eventid", session.get("eventid"));
				values.put("name", session.get("name"));
				values.put("is_session_conversation", Boolean.TRUE);
				Database.insert("conversation", values);
				chatSession = Database.selectFirst("conversation", "id", chatConversationId);
			}
		}
		return chatSession;
	}

	/**
	 * Reads the exported calendar event id of the session, "" when missing. The field session is
	 * replaced by a fresh sessions row as a side effect, so agenda-query columns such as
	 * ismyagenda are no longer present in it afterwards. The removal paths parse the result with
	 * Long.parseLong, while isCalendarEventPresent checks the text first.
	 */
	private String loadExportedCalendarId() {
		String exportedCalendarId = "";
		session = Database.selectFirst("sessions", "id", sessionId);

		try {
			exportedCalendarId = session.getOrDefault("exported_calendar_id", "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return exportedCalendarId;
	}

	/**
	 * Loads the visible polls of this session in the current event with bound parameters;
	 * PollObject.fromCursor turns the rows into objects and the cursor is closed before returning.
	 */
	private List<PollObject> loadVotingPolls() {
		String query = "SELECT * " +
				"FROM votingpolls " +
				"WHERE sessionid = ?" +
				" AND votingpolls.visible = 1" +
				" AND votingpolls.eventid == ?";
		Cursor cursor = Database.getDatabase().rawQuery(query, new String[] {
				String.valueOf(sessionId), String.valueOf(EventManager.getInstance().getEventId()) });

		List<PollObject> pollObjects = new ArrayList<PollObject>();
		PollObject pollObject = new PollObject();

		pollObjects = pollObject.fromCursor(cursor);

		cursor.close();

		return pollObjects;
	}

	/**
	 * Only one rating/review load may run: the previous task is cancelled so a late result cannot
	 * overwrite the newer one. requestId is the task mode, "1" or "2", and sessionId becomes the
	 * task's first parameter.
	 */
	private void startLoadTask(String requestId, String sessionId) {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new SessionLoadTask(this, requestId);
		loadTask.execute(sessionId);
	}

	// Hides the progress bar and makes the window touchable again.
	private void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/*
	 * Adds the session to the agenda or removes it from it, either locally or
	 * online, after checking the connection, the permission, the login,
	 * whether the session is full and whether it conflicts with another session.
	 */
	private void toggleSchedule() {
		// Reads the session again so the full flag, date and times used below are current.
		session = Database.selectFirst("sessions", "id", sessionId);
		// Blocks touches while the action runs. Paths that end here call hideProgress, while the
		// dialog paths leave it to the dialog's buttons or the removal and loader code behind
		// them.
		setLoading();

		// Helper variables, so we do not need to call it everywhere
		final String sessionDate = session.get("date");
		final String sessionStartTime = session.get("starttime");
		final String sessionEndTime = session.get("endtime");
		final boolean isSessionFull = session.get("isfull").equalsIgnoreCase("1");

		// In server mode a connection and a logged-in user id are needed and changes go through
		// loaders; in local mode the myagenda table is written directly.
		if (!AgendaManager.getInstance().isLocalMode()) {
			if (NetworkUtils.isOnline(getActivity())) {
				if (AgendaManager.getInstance().isLocked()) {
					hideProgress();
					Toast.makeText(getActivity(), Strings.getText("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
				} else {
					if (UserSession.getUser(getActivity()) == null
							|| UserSession.getUser(getActivity()).get("id") == null) {
						requestLogin();
						hideProgress();
					} else {
						if (isInAgenda == false) {
							// When the agenda does not allow overlap, a conflicting session
							// triggers a dialog offering to remove the conflicting entries, with
							// this session passed as the one to add in their place; the early
							// return skips the result sent at the end.
							if (!AgendaManager.getInstance().allowsOverlap()) {
								if (AgendaManager.getInstance().hasConflict(sessionDate, sessionStartTime, sessionEndTime)) {
									List<DataRecord> sessions = AgendaManager.getInstance().getConflicting(sessionDate, sessionStartTime, sessionEndTime);
									String message = Strings.getText("persprog_alert_message_already_scheduled_session_delete_prev");
									showRemoveDialog(sessions, false, message, session);
									return;
								}
							}

							// A full session cannot be added; the toast replaces the add and the
							// result is not sent.
							if (isSessionFull) {
								Toast.makeText(getActivity(), Strings.getText("session_label_full"), Toast.LENGTH_LONG).show();
								hideProgress();
								return;
							}
							addToAgenda(session);

						} else {
							// Removing needs a yes from the user; isRemove false makes the confirm
							// button go through startAgendaStatusLoader instead of removing
							// locally.
							List<DataRecord> sessions = new ArrayList<DataRecord>();
							sessions.add(session);
							String message = Strings.getText("agenda_remove_alert_message");
							showConfirmDialog(sessions, false, message, false, null);
						}
					}
				}
			} else {
				hideProgress();
				Toast.makeText(getActivity(), Strings.getText(Constants.NO_CONNECTION), Toast.LENGTH_LONG).show();
			}
		} else {
			if (AgendaManager.getInstance().isLocked()) {
				hideProgress();
				Toast.makeText(getActivity(), Strings.getText("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
			} else {
				if (isInAgenda == false) {
					if (!AgendaManager.getInstance().allowsOverlap()) {
						if (AgendaManager.getInstance().hasConflict(sessionDate, sessionStartTime, sessionEndTime)) {
							List<DataRecord> sessions = AgendaManager.getInstance().getConflicting(sessionDate, sessionStartTime, sessionEndTime);
							String message = Strings.getText("persprog_alert_message_already_scheduled_session_delete_prev");
							// In local mode the conflict dialog removes the conflicting entries
							// locally and saves this session in their place through
							// removeFromAgenda.
							showRemoveDialog(sessions, true, message, session);
							return;
						}
					}

					if (isSessionFull) {
						Toast.makeText(getActivity(), Strings.getText("session_label_full"), Toast.LENGTH_LONG).show();
						hideProgress();
						return;
					}

					// saveAgendaLocally sets isInAgenda to true before the result below is sent.
					saveAgendaLocally(session, false);

				} else {
					List<DataRecord> sessions = new ArrayList<DataRecord>();
					sessions.add(session);
					String message = Strings.getText("agenda_remove_alert_message");
					showConfirmDialog(sessions, true, message, false, null);
				}
			}
		}
		// Reached after an add, a removal prompt, a locked agenda, a login request or a missing
		// connection. In server mode isInAgenda still holds the value from before the loader
		// answers, so that is the status reported here.
		needsRefresh = true;
		finishWithResult(true);
	}

	/**
	 * Chooses between the rate-and-review dialog, the list of ratings and an "already rated"
	 * toast. Event settings default to "0" here, and each permission passed on combines the
	 * session flag with the event flag. In rating mode "1" the user counts as not yet rated when
	 * deviceid and ratingstatus are empty and ownrating is "", "0" or "0.0"; in review mode "2" a
	 * missing record or one without reviewid opens the dialog. Every other case shows the list
	 * when ratings or reviews are shown, and the toast otherwise.
	 */
	private void showRatingDialog(DataRecord attendeePersprog) {
		Tracker.eventTracker.trackEvent("sessionrating", "session", session.get("id"));
		DataRecord rateandreview = Database.selectFirst("ratingsnreviewssettings", "eventid", EventManager.getInstance().getEventId());
		String showratings = rateandreview.getOrDefault("showratings", "0");
		String allowsessionratings = rateandreview.getOrDefault("allowsessionratings", "0");
		String allowsessionreviews = rateandreview.getOrDefault("allowsessionreviews", "0");
		String showreviews = rateandreview.getOrDefault("showreviews", "0");
		String anonymous = rateandreview.getOrDefault("anonymous", "0");
		String sessionmoderation = rateandreview.getOrDefault("sessionmoderation", "0");
		String reviewfeature = FeatureFlags.getValue("106", EventManager.getInstance().getEventId());

		boolean canVoteSession = session.getOrDefault("allowSessionRating", "0").equals("1");
		boolean canReviewSession = session.getOrDefault("allowsessionreview", "0").equals("1");
		// Ratings or reviews can be listed when the event shows either of them.
		boolean hasRegularRatings = showreviews.equals("1") || showratings.equals("1");

		if ("1".equals(feedbackId)) {
			final String attendeeDeviceId = attendeePersprog == null ? "" : attendeePersprog.getOrDefault("deviceid", "");
			final String attendeeRating = attendeePersprog == null ? "" : attendeePersprog.getOrDefault("ownrating", "");
			final String attendeeRatingStatus = attendeePersprog == null ? "" : attendeePersprog.getOrDefault("ratingstatus", "");

			// Worked example: a record with ownrating "0.0", deviceid "" and ratingstatus ""
			// counts as not rated and opens the dialog; ownrating "4" shows the list or the toast.
			if (StringUtils.isEmpty(attendeeDeviceId) && StringUtils.isEmpty(attendeeRatingStatus) && (StringUtils.isEmpty(attendeeRating) || "0.0".equals(attendeeRating) || "0".equals(attendeeRating))) {
				// The anonymous argument is true only when the event allows session reviews, the
				// session allows reviews and the event's anonymous setting is "1".
				new RatingDialog().showRateAndReview(getActivity(), reviewfeature, "2", sessionId, "", session.get("name"), "", "", (canVoteSession && allowsessionratings.equals("1")), (canReviewSession && allowsessionreviews.equals("1")), ((allowsessionreviews.equals("1") && canReviewSession) && anonymous.equals("1")), (sessionmoderation.equals("1")), hasRegularRatings, showreviews.equals("1"), showratings.equals("1"));
			} else {
				if (hasRegularRatings) {
					new RatingDialog().showRatings(getActivity(), "2", sessionId, session.get("name"), showratings.equals("1"), showreviews.equals("1"), "", "", "", (canVoteSession && allowsessionratings.equals("1")), (canReviewSession && allowsessionreviews.equals("1")));
				} else {
					Toast.makeText(getActivity(), Strings.getText("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
				}
			}
		} else if ("2".equals(feedbackId) && (attendeePersprog == null || !attendeePersprog.has("reviewid"))) {
				new RatingDialog().showRateAndReview(getActivity(), reviewfeature, "2", sessionId, "", session.get("name"), "", "", (canVoteSession && allowsessionratings.equals("1")), (canReviewSession && allowsessionreviews.equals("1")), ((allowsessionreviews.equals("1") && canReviewSession) && anonymous.equals("1")), (sessionmoderation.equals("1")), hasRegularRatings, showreviews.equals("1"), showratings.equals("1"));
		} else {
			if (hasRegularRatings) {
				new RatingDialog().showRatings(getActivity(), "2", sessionId, session.get("name"), showratings.equals("1"), showreviews.equals("1"), "", "", "", (canVoteSession && allowsessionratings.equals("1")), (canReviewSession && allowsessionreviews.equals("1")));
			} else {
				Toast.makeText(getActivity(), Strings.getText("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
			}
		}

	}

    /**
     * Asks for a yes before removing the given records. On yes, in the agenda layout with a
     * registration block the block returns to registration-required unless the call comes from a
     * child row (isMove), the star turns empty unless isMove, and each record is removed locally
     * when isRemove or through startAgendaStatusLoader otherwise; for a move the record is flagged
     * ismyagenda "0" and its row holder is bound again. On no the dialog closes and the progress
     * ends.
     */
    private void showConfirmDialog(final List<DataRecord> recordsList,
                                   final boolean isRemove, String message, boolean isMove, final SessionViewHolder holder) {
        CustomDialog.OnPositiveClickListener confirmListener = new CustomDialog.OnPositiveClickListener() {

            @Override
            public void onPositiveClick(View view, CustomDialog dialog) {
                if (inAgenda) {
                    if (hasFullBanner && !isMove) {
                        showRegistrationRequired(registerButtonView, unregisterButtonView, tagContainer);
                    }
                }

                if (!isMove) {
                    starIcon.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                }
                // The accessibility text switches to the add label in every case, including moves
                // where the star image stays as it was.
                starIcon.setContentDescription(Strings.getString("general_label_add_agenda"));
                for (DataRecord rec : recordsList) {
                    if (isRemove) {
                        removeFromAgenda(rec, null);
                    } else {
                        startAgendaStatusLoader(rec, null);
                    }
                    // Only the child-row paths in bindSession pass isMove true, and they pass the
                    // row's holder; toggleSchedule passes false with a null holder, so bindSession
                    // never gets a null holder from here.
                    if (isMove) {
                        rec.values.put("ismyagenda", "0");
                        bindSession(holder, rec);
                    }

                }
                dialog.dismiss();
            }
        };

        CustomDialog.OnNegativeClickListener cancelListener = new CustomDialog.OnNegativeClickListener() {

            @Override
            public void onNegativeClick(View view, CustomDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                    hideProgress();
                }
            }
        };
        AgendaRowView.showAlert(getHostActivity(),
                false, message, "",
                Strings.getString("general_alert_button_yes"),
                Strings.getString("general_alert_button_no"),
                confirmListener, cancelListener);
    }

    /**
     * Asks whether to remove the agenda entries that clash with nextSessionAgenda. On yes the star
     * turns empty and each conflicting record is flagged ismyagenda "0", then removed locally with
     * nextSessionAgenda saved in its place, or removed on the server with nextSessionAgenda as the
     * parent id so the answer can name the session to add through sessionIdToAdd.
     */
    private void showRemoveDialog(final List<DataRecord> recordsList,
                                  final boolean isRemove, String message, final DataRecord nextSessionAgenda) {
        CustomDialog.OnPositiveClickListener confirmListener = new CustomDialog.OnPositiveClickListener() {

            @Override
            public void onPositiveClick(View view, CustomDialog dialog) {
                starIcon.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                starIcon.setContentDescription(Strings.getString("general_label_add_agenda"));
                for (DataRecord rec : recordsList) {
                    rec.values.put("ismyagenda", "0");
                    if (isRemove) {
                        // With several conflicts the replacement is passed for each one;
                        // saveAgendaLocally updates an existing myagenda row, so repeated saves
                        // still leave one row for it.
                        removeFromAgenda(rec, nextSessionAgenda);
                    } else {
                        startAgendaStatusLoader(rec, nextSessionAgenda);
                    }
                }
                dialog.dismiss();

            }
        };

        CustomDialog.OnNegativeClickListener cancelListener = new CustomDialog.OnNegativeClickListener() {

            @Override
            public void onNegativeClick(View view, CustomDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                    hideProgress();
                }
            }
        };

        AgendaRowView.showAlert(getHostActivity(),
                false, message, "",
                Strings.getString("general_alert_button_yes"),
                Strings.getString("general_alert_button_no"),
                confirmListener, cancelListener);
    }


    /**
     * Starts the agenda loader for the current event under the id passed in, which onCreateView
     * passes as AGENDA_STAR_ON_DETAIL; the answer arrives in onLoadFinished under that id. Offline
     * nothing is requested.
     */
    private void loadAgendaData(boolean needToShowProgress, int userId) {
        if (needToShowProgress) {
            setLoading();
        }
        if (NetworkUtils.isOnline(getHostActivity())) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair(
                    "eventid",
                    EventManager.getInstance().getEventId()));

            AgendaRequestObject userAgendaRequestObject = new AgendaRequestObject(params,
                    false);

            AsyncInputOperations data = new AsyncInputOperations(userId,
                    userAgendaRequestObject);
            Bundle loaderParams = new Bundle();
            loaderParams.putParcelable("agendaRequestObject", data);
            // an existing loader is restarted, otherwise a new one is created
            if (getHostActivity().getSupportLoaderManager().getLoader(userId) != null) {
                // restartLoader is needed when the loader already exists so the new Bundle is
                // used; forceLoad starts the load at once in both branches.
                getHostActivity().getSupportLoaderManager().restartLoader(userId, loaderParams, this)
                        .forceLoad();
            } else {
                getHostActivity().getSupportLoaderManager()
                        .initLoader(userId, loaderParams, this)
                        .forceLoad();
            }
        }
    }

    /**
     * Puts the refresh flag and the current isInAgenda into a result intent and hands it both to
     * the host activity and to sendResult under the same result code that onActivityResult accepts
     * from child screens, so a change made deeper in the stack travels back up.
     */
    private void finishWithResult(boolean needToReload) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("AGENDA_KEY_REFRESH_DATA", needToReload);
        returnIntent.putExtra("AGENDA_KEY_STATUS", isInAgenda);
        getHostActivity().setResult(6989, returnIntent);

        sendResult(6989, returnIntent);
    }


    /**
     * Fills the rating cell from the record loaded by SessionLoadTask, which may be null. Mode "1"
     * shows the rating row with stars and a summary text; mode "2" shows the review row of the
     * current layout; any other mode changes nothing.
     */
    private void bindRatingView(final String mode, final DataRecord rec) {
        if ("1".equals(mode)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_review_agenda)
                    .setVisibility(View.GONE);
            rootView.findViewById(R.id.view_rating)
                    .setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating)
                    .setOnClickListener(this);
            rootView.findViewById(R.id.view_rating)
                    .setTag(rec);

            rootView.findViewById(R.id.view_rating_separator_top)
                    .setBackgroundColor(Color.parseColor("#f4f6f8"));
            RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rb_speaker);

            LayerDrawable ratingBarDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
            int drawableLayers = ratingBarDrawable.getNumberOfLayers();
            int textColor = Strings.getColor("textcolor");

            // text color at half opacity
            int speakerRating = Color.parseColor("#7F" + Integer.toHexString(textColor)
                    .substring(2));

            // Each layer of the rating bar drawable is tinted by its index: index 2 takes the
            // overlay color, index 1 is cleared with color 0 in SRC_IN mode and every other index
            // takes the half-opacity text color.
            for (int i = 0; i < drawableLayers; i++) {
                if (i == 2) {
                    ratingBarDrawable.getDrawable(i).setColorFilter(Strings.getColor("actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    ratingBarDrawable.getDrawable(i).setColorFilter(0, PorterDuff.Mode.SRC_IN);
                } else {
                    ratingBarDrawable.getDrawable(i).setColorFilter(speakerRating, PorterDuff.Mode.SRC_ATOP);
                }
            }

            TextView tv_rating_value = (TextView) rootView.findViewById(R.id.tv_rating_value);
            tv_rating_value.setTextColor(textColor);

            TextView tv_rating_description = (TextView) rootView.findViewById(R.id.tv_rating_description);

            tv_rating_description.setTextColor(speakerRating);


            rootView.findViewById(R.id.image_view_arrow).setVisibility(View.GONE);

            DataRecord ratingRow = Database.getFirstRow(
                    "ratingsnreviewssettings", "eventid",
                    EventManager.getInstance().getEventId());
            // Unlike showRatingDialog, a missing showratings value counts as "1" here, so other
            // users' ratings are shown by default.
            String showOtherUserReviews = ratingRow.get(
                    "showratings", "1");
            boolean showRating = showOtherUserReviews.equals("1");

            String averageRating = "";
            String numberOfRatesText = "";
            String deviceRate = "";
            String ownRating = "";
            String numberOfRates = "";
            // A null record leaves the average as "", which selects the no-rating branch below.
            if(rec != null){
                averageRating = rec.get("averagerating", "0.0");
                deviceRate = rec.get("deviceid", "");
                ownRating = rec.get("ownrating", "");
                numberOfRates = rec.get("numberofrates", "");
            }

            // An average of "", "0" or "0.0" means nobody has rated yet, so the bar is set to 0
            // and only a no-rating text is shown.
            if (!StringUtils.isEmpty(averageRating) && !"0.0".equals(averageRating)
                    && !"0".equals(averageRating)) {

                // With an own rating the text says what the user gave, with the count when ratings
                // are shown; without one, an empty deviceid means not yet rated and a set deviceid
                // shows only the count. For example, showRating true, numberofrates "12" and
                // ownrating "4" formats the you-rated label with "12" and "4".
                if (!StringUtils.isEmpty(ownRating)
                        && !"0.0".equals(ownRating)
                        && !"0".equals(ownRating)) {
                    numberOfRatesText = showRating ? String.format(Strings.getString("session_action_label_rate_you_rated_android"), numberOfRates, ownRating)
                            : String.format(Strings.getString("rating_label_you_rated_android"), ownRating);
                } else {
                    if (StringUtils.isEmpty(deviceRate)) {
                        numberOfRatesText = showRating ? String.format(Strings.getString("session_action_label_rate_not_rated_yet_android"), numberOfRates)
                                : Strings.getString("rating_lable_you_not_rated_yet");
                    } else {
                        numberOfRatesText = showRating ? String.format(Strings.getString("rating_label_ratings_android"), numberOfRates) : "";
                    }


                }

                float rateValue = 0.0f;
                try {
                    // An average that does not parse leaves the bar at 0.
                    rateValue = Float.valueOf(averageRating);
                } catch (NumberFormatException e) {

                }

                // When others' ratings are shown, the bar and the number show the average;
                // otherwise they show the user's own rating, which is 0 on the bar and empty text
                // when not rated.
                if(showRating){
                    ratingBar.setRating(rateValue);
                    tv_rating_value.setVisibility(View.VISIBLE);
                    tv_rating_value.setText(averageRating);
                }else {
                    float ownRateValue = 0.0f;
                    try {
                        ownRateValue = Float.parseFloat(ownRating);
                    } catch (NumberFormatException e) {
                        // not rated yet
                    }
                    ratingBar.setRating(ownRateValue);
                    tv_rating_value.setVisibility(View.VISIBLE);
                    tv_rating_value.setText(ownRating);
                }

                tv_rating_description.setText(numberOfRatesText);
            } else {
                ratingBar.setRating(0);
                if (showRating) {
                    tv_rating_description.setText(Strings.getString("session_label_no_rating_yet"));
                } else {
                    tv_rating_description.setText(Strings.getString("rating_lable_you_not_rated_yet"));
                }

            }
        } else if("2".equals(mode)) {
            // review mode
            rootView.findViewById(R.id.view_review_rating)
                    .setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating_separator_top)
                    .setBackgroundColor(Color.parseColor("#f4f6f8"));
            rootView.findViewById(R.id.view_rating).setVisibility(View.GONE);

            int overlayColor = Strings.getColor("actionImageOverlayColor");
            final View reviewContainer;
            final TextView tv_review;
            final ImageView iv_edit;
            final Drawable notesIconDrawable;
            // The agenda layout uses the agenda review views and notes icon and hides the plain
            // ones, and the plain layout does the reverse.
            if (inAgenda) {
                rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
                reviewContainer = rootView.findViewById(R.id.view_review_agenda);
                tv_review = (TextView) rootView.findViewById(R.id.tv_review_agenda);
                iv_edit = (ImageView) rootView.findViewById(R.id.iv_edit_agenda);
                notesIconDrawable = ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_notes_agenda, overlayColor);
            } else {
                rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);
                reviewContainer = rootView.findViewById(R.id.view_review);
                tv_review = (TextView) rootView.findViewById(R.id.tv_review);
                iv_edit = (ImageView) rootView.findViewById(R.id.iv_edit);
                notesIconDrawable = ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_notes_nav, overlayColor);
            }

            reviewContainer.setVisibility(View.VISIBLE);
            // The loaded record travels as the view tag; onClick reads it back and hands it to
            // showRatingDialog.
            reviewContainer.setTag(rec);
            reviewContainer.setOnClickListener(this);

            tv_review.setTextColor(Strings.getColor("textcolor"));
            tv_review.setText(Strings.getString("rating_cell_label_review"));

            iv_edit.setImageDrawable(notesIconDrawable);
        }
    }

    /**
     * Binds one child-session row of the agenda layout: name, premium or normal colors, time
     * range, location, speakers, star or registration tag, click handlers, track color dots, and
     * the row and side-line heights. Rows come from the agenda sessions query, which carries
     * ismyagenda, isfull, isclosed and registrationrequired read below.
     */
    private void bindSession(final SessionViewHolder sessionViewHolder, final DataRecord dataRecord) {
        sessionViewHolder.nameView.setText(dataRecord.get("name"));
        sessionViewHolder.agendaSessionLayout.setAlpha(1.0f);
        // A non-null premium value means a premium row joined to the session; premium rows with an
        // extraline also switch every text and icon to the premium text color.
        if (dataRecord.get("premium") != null) {
            sessionViewHolder.agendaSessionLayout.setBackgroundColor(Strings.getThemeColor("premiumCellBgColor"));
            if (dataRecord.get("extraline") != null) {
                sessionViewHolder.premiumExtraLineView.setVisibility(View.VISIBLE);
                sessionViewHolder.premiumExtraLineView.setText(dataRecord.get("extraline"));
                sessionViewHolder.nameView.setTextColor(Strings.getThemeColor("premiumCellTextColor"));
                sessionViewHolder.premiumExtraLineView.setTextColor(Strings.getThemeColor("premiumCellTextColor"));
                sessionViewHolder.dateTimeView.setTextColor(Strings.getThemeColor("premiumCellTextColor"));
                sessionViewHolder.locationView.setTextColor(Strings.getThemeColor("premiumCellTextColor"));
                sessionViewHolder.speakersView.setTextColor(Strings.getThemeColor("premiumCellTextColor"));
                sessionViewHolder.speakerImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_inline_speaker1, Strings.getThemeColor("premiumCellTextColor")));
                sessionViewHolder.locationImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_location_agenda1, Strings.getThemeColor("premiumCellTextColor")));
            } else {
                sessionViewHolder.premiumExtraLineView.setVisibility(View.GONE);
                sessionViewHolder.nameView.setTextColor(Strings.getThemeColor("textcolor"));
                sessionViewHolder.premiumExtraLineView.setTextColor(Strings.getThemeColor("textcolor"));
                sessionViewHolder.dateTimeView.setTextColor(Strings.getThemeColor("textcolor"));
                sessionViewHolder.locationView.setTextColor(Strings.getThemeColor("textcolor"));
                sessionViewHolder.speakersView.setTextColor(Strings.getThemeColor("textcolor"));
                sessionViewHolder.speakerImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_inline_speaker, Strings.getThemeColor("textcolor")));
                sessionViewHolder.locationImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_location_agenda, Strings.getThemeColor("textcolor")));
            }
        } else {
            sessionViewHolder.premiumExtraLineView.setVisibility(View.GONE);
            sessionViewHolder.agendaSessionLayout.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.white));
            sessionViewHolder.nameView.setTextColor(Strings.getThemeColor("textcolor"));
            sessionViewHolder.premiumExtraLineView.setTextColor(Strings.getThemeColor("textcolor"));
            sessionViewHolder.dateTimeView.setTextColor(Strings.getThemeColor("textcolor"));
            sessionViewHolder.locationView.setTextColor(Strings.getThemeColor("textcolor"));
            sessionViewHolder.speakersView.setTextColor(Strings.getThemeColor("textcolor"));
            sessionViewHolder.speakerImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_inline_speaker2, Strings.getThemeColor("textcolor")));
            sessionViewHolder.locationImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_location_agenda2, Strings.getThemeColor("textcolor")));
        }
        // Times stored with "h" are rewritten with ":" before formatting, for example "9h30"
        // becomes "9:30", then the start and end are joined with "-" and the time zone name.
        sessionViewHolder.dateTimeView.setText(StringUtils.join(
                DateFormats.formatTime(this.getContext(), dataRecord.getOrDefault("starttime", "").replace("h", ":"), "HH:mm"), "-",
                DateFormats.formatTime(this.getContext(), dataRecord.getOrDefault("endtime", "").replace("h", ":"), "HH:mm"),
                TimeZoneFormatter.getTimeZoneName(AppSettings.getSettings().getTimeZone())));
        // Meetings show their "location" column and sessions their "locationname" column; without
        // one the location line is hidden.
        if (dataRecord.getOrDefault("meeting", "0").equals("0")) {
            if (dataRecord.has("locationname")) {
                sessionViewHolder.showLocation(dataRecord.get("locationname"));
            }
            else {
                sessionViewHolder.hideLocation();
            }
        }
        else {
            if (dataRecord.has("location")) {
                sessionViewHolder.showLocation(dataRecord.get("location"));
            }
            else {
                sessionViewHolder.hideLocation();
            }
        }
        if (dataRecord.get("speakernames") != null) {
            sessionViewHolder.speakerLayout.setVisibility(View.VISIBLE);
            sessionViewHolder.speakersView.setText(dataRecord.get("speakernames"));
        }
        else {
            sessionViewHolder.speakerLayout.setVisibility(View.GONE);
        }
        // The star is filled when ismyagenda is "1" and empty otherwise, in premium or normal
        // colors; meetings never show a star.
        if (dataRecord.getOrDefault("meeting", "0").equals("0")) {
            if (dataRecord.get("premium") != null && dataRecord.get("ismyagenda").equalsIgnoreCase("1")) {
                sessionViewHolder.starView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_star_agenda_filled1, Strings.getThemeColor("premiumCellTextColor")));
                sessionViewHolder.starView.setContentDescription(Strings.getString("general_label_remove_agenda"));
            }
            else if (dataRecord.get("premium") != null && dataRecord.get("ismyagenda").equalsIgnoreCase("0")) {
                sessionViewHolder.starView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_star_agenda, ContextCompat.getColor(this.getContext(), R.color.dark_grey)));
                sessionViewHolder.starView.setContentDescription(Strings.getString("general_label_add_agenda"));
            }
            else if (dataRecord.get("premium") == null && dataRecord.get("ismyagenda").equalsIgnoreCase("1")) {
                sessionViewHolder.starView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_star_agenda_filled, Strings.getThemeColor("actionImageOverlayColor")));
                sessionViewHolder.starView.setContentDescription(Strings.getString("general_label_remove_agenda"));
            }
            else if (dataRecord.get("premium") == null && dataRecord.get("ismyagenda").equalsIgnoreCase("0")) {
                sessionViewHolder.starView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_star_agenda, ContextCompat.getColor(this.getContext(), R.color.dark_grey)));
                sessionViewHolder.starView.setContentDescription(Strings.getString("general_label_add_agenda"));
            }
            else {
                sessionViewHolder.starView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_star_agenda, ContextCompat.getColor(this.getContext(), R.color.dark_grey)));
                sessionViewHolder.starView.setContentDescription(Strings.getString("general_label_add_agenda"));
            }
        }
        else {
            sessionViewHolder.starView.setVisibility(View.GONE);
        }
        if (dataRecord.getOrDefault("meeting", "0").equals("0")) {
            if (AgendaManager.getInstance().isReadOnly()) {
                sessionViewHolder.starView.setVisibility(View.GONE);
            }
            else {
                sessionViewHolder.starView.setVisibility(View.VISIBLE);
            }
            // The registration tag replaces the star only when the session needs registration,
            // registration is open and the agenda is not read-only. Full wins over closed, closed
            // over registered, and registered over registration-required.
            if (dataRecord.get("registrationrequired").equalsIgnoreCase("1") && AgendaManager.getInstance().isRegistrationOpen()) {
                if (!AgendaManager.getInstance().isReadOnly()) {
                    sessionViewHolder.tagContainer.setVisibility(View.VISIBLE);
                    final boolean isFull = dataRecord.get("isfull").equalsIgnoreCase("1");
                    final boolean isClosed = dataRecord.get("isclosed").equalsIgnoreCase("1");
                    final boolean isInMyAgenda = dataRecord.get("ismyagenda").equalsIgnoreCase("1");
                    sessionViewHolder.tagContainer.removeAllViews();
                    if (isFull) {
                        sessionViewHolder.tagContainer.addView(new AgendaActionView(this.getContext(), sessionViewHolder.labelFull, sessionViewHolder.labelFullTextColor, sessionViewHolder.labelFullBgColor));
                    }
                    else if (isClosed) {
                        sessionViewHolder.tagContainer.addView(new AgendaActionView(this.getContext(), sessionViewHolder.labelClosed, sessionViewHolder.labelClosedTextColor, sessionViewHolder.labelClosedBgColor));
                    }
                    else if (isInMyAgenda) {
                        sessionViewHolder.tagContainer.addView(new AgendaActionView(this.getContext(), sessionViewHolder.labelRegistered, sessionViewHolder.labelRegisteredTextColor, sessionViewHolder.labelRegisteredBgColor));
                    }
                    else if (isClosed || isFull || isInMyAgenda) {
                        sessionViewHolder.tagContainer.setVisibility(View.GONE);
                    }
                    else {
                        sessionViewHolder.tagContainer.addView(new AgendaActionView(this.getContext(), sessionViewHolder.labelRegistrationRequired, sessionViewHolder.labelRegistrationRequiredTextColor, sessionViewHolder.labelRegistrationRequiredBgColor));
                    }
                    sessionViewHolder.starView.setVisibility(View.GONE);
                }
                else {
                    sessionViewHolder.tagContainer.setVisibility(View.GONE);
                }
            }
            else {
                sessionViewHolder.tagContainer.setVisibility(View.GONE);
            }
        }
        else {
            sessionViewHolder.tagContainer.setVisibility(View.GONE);
            sessionViewHolder.starView.setVisibility(View.GONE);
        }
        // Tapping a row opens its detail as a new activity: meetings carry isFromAgendaMeeting,
        // sessions carry the agenda flags and their myagenda value so the opened screen starts
        // with the right star.
        sessionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (dataRecord.getOrDefault("meeting", "0").equals("1")) {
                    final Intent intent = new Intent();
                    intent.putExtra("id", dataRecord.get("id"));
                    intent.putExtra("isFromAgendaMeeting", true);
                    ActivityLauncher.launch(SessionDetailFragment.this.getContext(), intent, ActivityLauncher.SESSION_DETAIL, Strings.getString("session_title_detail"), ActivityLauncher.Target.Activity, false);
                }
                else {
                    final Intent intent = new Intent();
                    intent.putExtra("id", dataRecord.get("id"));
                    intent.putExtra("isFromAgenda", true);
                    intent.putExtra("isChildAgenda", true);
                    intent.putExtra("myagenda", dataRecord.get("ismyagenda"));
                    ActivityLauncher.launch(SessionDetailFragment.this.getContext(), intent, ActivityLauncher.SESSION_DETAIL, Strings.getString("session_title_detail"), ActivityLauncher.Target.Activity, false);
                }
            }
        });
        if (dataRecord.getOrDefault("meeting", "0").equals("0")) {
            final boolean inMyAgenda = dataRecord.get("ismyagenda").equalsIgnoreCase("1");
            // Adds the session to or removes it from the personal agenda
            sessionViewHolder.starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    SessionDetailFragment.this.setLoading();
                    final String date = dataRecord.get("date");
                    final String startTime = dataRecord.get("starttime", "");
                    final String endTime = dataRecord.get("endtime", "");
                    // Times are converted to the "h" form before being split, so the element at
                    // index 1 is the minutes part. For example, "9:30" becomes "9h30" with minutes
                    // "30". A missing time, or one with neither ":" nor "h", has no minutes and
                    // overlaps nothing.
                    final String startValue = startTime.replace(":", "h");
                    final String startMinutes = startValue.contains("h") ? startValue.split("h")[1] : "";
                    final String endValue = endTime.replace(":", "h");
                    final String endMinutes = endValue.contains("h") ? endValue.split("h")[1] : "";
                    // Both times are rebuilt from their "h" form and minutes so AgendaManager
                    // compares them in one format.
                    final String normalizedStart = AgendaTimeHelper.normalizeTime(startValue, startMinutes);
                    final String normalizedEnd = AgendaTimeHelper.normalizeTime(endValue, endMinutes);
                    final boolean isFull = dataRecord.get("isfull").equalsIgnoreCase("1");
                    // A user who is logged in to the agenda changes it locally; otherwise the
                    // change needs a network and a current user and goes to the server, and
                    // without a user the session is loaded again instead.
                    if (AgendaManager.getInstance().isLoggedIn()) {
                        if (AgendaManager.getInstance().isReadOnly()) {
                            Snackbar.make(view, Strings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                            SessionDetailFragment.this.hideProgress();
                        }
                        else if (!inMyAgenda) {
                            // The conflict dialog opens only when AgendaManager.hasConflict() is
                            // false and hasScheduleConflict finds an overlap for this date and the
                            // normalized times; the early return skips the result below.
                            if (!AgendaManager.getInstance().hasConflict() && AgendaManager.getInstance().hasScheduleConflict(date, normalizedStart, normalizedEnd)) {
                                final List<DataRecord> conflictingSessions = AgendaManager.getInstance().getConflictingSessions(date, normalizedStart, normalizedEnd);
                                SessionDetailFragment.this.showRemoveDialog(conflictingSessions, true, Strings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), dataRecord);
                                return;
                            }
                            if (isFull) {
                                Snackbar.make(view, Strings.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                SessionDetailFragment.this.hideProgress();
                                return;
                            }
                            // The record is flagged before saving so the rebind right after shows
                            // the filled star without waiting for a reload.
                            dataRecord.values.put("ismyagenda", "1");
                            SessionDetailFragment.this.saveAgendaLocally(dataRecord, false);
                            SessionDetailFragment.this.bindSession(sessionViewHolder, dataRecord);
                        }
                        else {
                            final List<DataRecord> list = new ArrayList<DataRecord>();
                            list.add(dataRecord);
                            // isMove true with this holder makes the confirm button rebind this
                            // row with ismyagenda "0" after removing it.
                            SessionDetailFragment.this.showConfirmDialog(list, true, Strings.getString("agenda_remove_alert_message"), true, sessionViewHolder);
                        }
                    }
                    else if (NetworkUtils.isNetworkAvailable(SessionDetailFragment.this.getContext())) {
                        if (AgendaManager.getInstance().isReadOnly()) {
                            Snackbar.make(view, Strings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                            SessionDetailFragment.this.hideProgress();
                        }
                        else if (UserSession.getCurrentUser(SessionDetailFragment.this.getContext()) != null && UserSession.getCurrentUser(SessionDetailFragment.this.getContext()).get("id") != null) {
                            if (!inMyAgenda) {
                                if (!AgendaManager.getInstance().hasConflict() && AgendaManager.getInstance().hasScheduleConflict(date, normalizedStart, normalizedEnd)) {
                                    final List<DataRecord> conflictingSessions2 = AgendaManager.getInstance().getConflictingSessions(date, normalizedStart, normalizedEnd);
                                    SessionDetailFragment.this.showRemoveDialog(conflictingSessions2, false, Strings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), dataRecord);
                                    SessionDetailFragment.this.hideProgress();
                                    return;
                                }
                                if (isFull) {
                                    Snackbar.make(view, Strings.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                    SessionDetailFragment.this.hideProgress();
                                    return;
                                }
                                // The row shows the filled star at once, while the server answer
                                // later updates the detail's own star only when it concerns the
                                // detail's session.
                                dataRecord.values.put("ismyagenda", "1");
                                SessionDetailFragment.this.addToAgenda(dataRecord);
                                SessionDetailFragment.this.bindSession(sessionViewHolder, dataRecord);
                            }
                            else {
                                final List<DataRecord> sessions = new ArrayList<DataRecord>();
                                sessions.add(dataRecord);
                                SessionDetailFragment.this.showConfirmDialog(sessions, false, Strings.getString("agenda_remove_alert_message"), true, sessionViewHolder);
                            }
                        }
                        else {
                            SessionDetailFragment.this.loadSession();
                            SessionDetailFragment.this.hideProgress();
                        }
                    }
                    else {
                        Snackbar.make(view, Strings.getString(Constants.noNetworkError), Snackbar.LENGTH_LONG).show();
                        SessionDetailFragment.this.hideProgress();
                    }
                    // Every path that does not return early reports a change to the host,
                    // including the read-only and offline messages.
                    SessionDetailFragment.this.needsRefresh = true;
                    SessionDetailFragment.this.finishWithResult(true);
                }
            });
        }
        // Measuring with 0, the unspecified spec, gives the row's natural height, used below to
        // size the row and its side line.
        sessionViewHolder.agendaSessionLayout.measure(0, 0);
        final int measuredHeight = sessionViewHolder.agendaSessionLayout.getMeasuredHeight();
        final String tracksColor = dataRecord.get("trackscolor");
        String[] trackColors = null;
        if (tracksColor != null) {
            // trackscolor is a comma-separated list, for example "#FF0000, ,#00FF00" gives three
            // dots where the blank middle entry is drawn black and the others are trimmed and
            // parsed; Color.parseColor throws IllegalArgumentException on text it cannot parse.
            trackColors = tracksColor.split(",");
        }
        List<String> trackList = new LinkedList<String>();
        if (trackColors != null && trackColors.length > 0) {
            trackList = new LinkedList<String>(Arrays.asList(trackColors));
        }
        // Up to five track colour circles, black where a colour is blank
        if (trackList.size() > 0) {
            final int defaultColor = ContextCompat.getColor(this.getContext(), R.color.black);
            // With more than five colors only the first five are drawn.
            if (trackList.size() >= 5) {
                sessionViewHolder.trackCircle1.setColor(StringUtils.isBlank(trackList.get(0)) ? defaultColor : Color.parseColor(trackList.get(0).trim()));
                sessionViewHolder.trackCircle2.setColor(StringUtils.isBlank(trackList.get(1)) ? defaultColor : Color.parseColor(trackList.get(1).trim()));
                sessionViewHolder.trackCircle3.setColor(StringUtils.isBlank(trackList.get(2)) ? defaultColor : Color.parseColor(trackList.get(2).trim()));
                sessionViewHolder.trackCircle4.setColor(StringUtils.isBlank(trackList.get(3)) ? defaultColor : Color.parseColor(trackList.get(3).trim()));
                sessionViewHolder.trackCircle5.setColor(StringUtils.isBlank(trackList.get(4)) ? defaultColor : Color.parseColor(trackList.get(4).trim()));
                sessionViewHolder.trackColor1View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor2View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor3View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor4View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor5View.setVisibility(View.VISIBLE);
            }
            else if (trackList.size() == 4) {
                sessionViewHolder.trackCircle1.setColor(StringUtils.isBlank(trackList.get(0)) ? defaultColor : Color.parseColor(trackList.get(0).trim()));
                sessionViewHolder.trackCircle2.setColor(StringUtils.isBlank(trackList.get(1)) ? defaultColor : Color.parseColor(trackList.get(1).trim()));
                sessionViewHolder.trackCircle3.setColor(StringUtils.isBlank(trackList.get(2)) ? defaultColor : Color.parseColor(trackList.get(2).trim()));
                sessionViewHolder.trackCircle4.setColor(StringUtils.isBlank(trackList.get(3)) ? defaultColor : Color.parseColor(trackList.get(3).trim()));
                sessionViewHolder.trackColor1View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor2View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor3View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor4View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor5View.setVisibility(View.GONE);
            }
            else if (trackList.size() == 3) {
                sessionViewHolder.trackCircle1.setColor(StringUtils.isBlank(trackList.get(0)) ? defaultColor : Color.parseColor(trackList.get(0).trim()));
                sessionViewHolder.trackCircle2.setColor(StringUtils.isBlank(trackList.get(1)) ? defaultColor : Color.parseColor(trackList.get(1).trim()));
                sessionViewHolder.trackCircle3.setColor(StringUtils.isBlank(trackList.get(2)) ? defaultColor : Color.parseColor(trackList.get(2).trim()));
                sessionViewHolder.trackColor1View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor2View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor3View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor4View.setVisibility(View.GONE);
                sessionViewHolder.trackColor5View.setVisibility(View.GONE);
            }
            else if (trackList.size() == 2) {
                sessionViewHolder.trackCircle1.setColor(StringUtils.isBlank(trackList.get(0)) ? defaultColor : Color.parseColor(trackList.get(0).trim()));
                sessionViewHolder.trackCircle2.setColor(StringUtils.isBlank(trackList.get(1)) ? defaultColor : Color.parseColor(trackList.get(1).trim()));
                sessionViewHolder.trackColor1View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor2View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor3View.setVisibility(View.GONE);
                sessionViewHolder.trackColor4View.setVisibility(View.GONE);
                sessionViewHolder.trackColor5View.setVisibility(View.GONE);
            }
            else if (trackList.size() == 1) {
                sessionViewHolder.trackCircle1.setColor(StringUtils.isBlank(trackList.get(0)) ? defaultColor : Color.parseColor(trackList.get(0).trim()));
                sessionViewHolder.trackColor1View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor2View.setVisibility(View.GONE);
                sessionViewHolder.trackColor3View.setVisibility(View.GONE);
                sessionViewHolder.trackColor4View.setVisibility(View.GONE);
                sessionViewHolder.trackColor5View.setVisibility(View.GONE);
            }
            else {
                sessionViewHolder.trackCircle1.setColor(ContextCompat.getColor(this.getContext(), R.color.grey));
                sessionViewHolder.trackColor1View.setVisibility(View.VISIBLE);
                sessionViewHolder.trackColor2View.setVisibility(View.GONE);
                sessionViewHolder.trackColor3View.setVisibility(View.GONE);
                sessionViewHolder.trackColor4View.setVisibility(View.GONE);
            }
        }
        else {
            // A session without track colors still shows one grey dot.
            sessionViewHolder.trackCircle1.setColor(ContextCompat.getColor(this.getContext(), R.color.grey));
            sessionViewHolder.trackColor1View.setVisibility(View.VISIBLE);
            sessionViewHolder.trackColor2View.setVisibility(View.GONE);
            sessionViewHolder.trackColor3View.setVisibility(View.GONE);
            sessionViewHolder.trackColor4View.setVisibility(View.GONE);
            sessionViewHolder.trackColor5View.setVisibility(View.GONE);
        }
        ((GradientDrawable)((LayerDrawable)sessionViewHolder.trackColor1View.getDrawable()).findDrawableByLayerId(R.id.track_border_circle)).setColor(ContextCompat.getColor(this.getContext(), R.color.white));
        sessionViewHolder.detailsView.measure(0, 0);
        final int measuredHeight2 = sessionViewHolder.detailsView.getMeasuredHeight();
        int height;
        if (measuredHeight > measuredHeight2) {
            height = measuredHeight;
        }
        else {
            height = measuredHeight2;
        }
        sessionViewHolder.agendaSessionLayout.getLayoutParams().height = height + 45;
        final ViewGroup.LayoutParams layoutParams = sessionViewHolder.sideLineView.getLayoutParams();
        layoutParams.height = height + 30;
        sessionViewHolder.sideLineView.setBackground(ViewUtils.createRoundedBackground(0x66CCCCCC));
        sessionViewHolder.sideLineView.requestLayout();
        // Meetings show the meeting icon instead of the dots, and the side line takes the taller
        // of the row and the icon plus 30.
        if (dataRecord.getOrDefault("meeting", "0").equals("1")) {
            sessionViewHolder.meetingImageView.setVisibility(View.VISIBLE);
            sessionViewHolder.meetingImageView.setImageDrawable(ViewUtils.getTintedDrawable(this.getContext(), R.drawable.icon_timeline_meeting, Strings.getThemeColor("actionImageOverlayColor")));
            sessionViewHolder.detailsView.setVisibility(View.GONE);
            sessionViewHolder.meetingImageView.measure(0, 0);
            final int measuredHeight3 = sessionViewHolder.meetingImageView.getMeasuredHeight();
            int meetingHeight;
            if (measuredHeight > measuredHeight3) {
                meetingHeight = measuredHeight;
            }
            else {
                meetingHeight = measuredHeight3;
            }
            sessionViewHolder.sideLineView.getLayoutParams().height = meetingHeight + 30;
            sessionViewHolder.sideLineView.requestLayout();
        }
        else {
            sessionViewHolder.meetingImageView.setVisibility(View.GONE);
            sessionViewHolder.detailsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chat needs feature flag "101" and at least one messagingsettings row with enablechat '1' for
     * the session's event.
     */
    private boolean isChatEnabled() {
        return FeatureFlags.isEnabled("101") && Database.countRows("messagingsettings", "enablechat = '1' AND eventid", session.get("eventid")) > 0;
    }

    /**
     * Switches the registration block to "not registered": register visible, unregister hidden and
     * a single registration-required tag. removeAllViews empties the container first, so the
     * lookup below finds no child and a new tag is added.
     */
    private void showRegistrationRequired(TextView registerButton, TextView unregisterButton, LinearLayout tagContainer) {

        registerButton.setVisibility(View.VISIBLE);
        unregisterButton.setVisibility(View.GONE);
        tagContainer.removeAllViews();

        TextView tagView = (TextView) tagContainer.getChildAt(0);

        if (tagView == null) {

            tagContainer.addView(new AgendaActionView(getActivity(), Strings.getString("session_label_registrationrequired"), colorRegistrationRequired, colorRegistrationRequired, true));

        } else {

            if (Strings.getString("session_label_registered").equalsIgnoreCase(tagView.getText().toString())) {

                tagView.setText(Strings.getString("session_label_registrationrequired"));

            } else if (!Strings.getString("session_label_registrationrequired").equalsIgnoreCase(tagView.getText().toString())) {

                tagContainer.addView(new AgendaActionView(getActivity(), Strings.getString("session_label_registrationrequired"), colorRegistrationRequired, colorRegistrationRequired, true));

            }

        }

    }

    /**
     * Switches the registration block to "registered": unregister visible, register hidden. The
     * container is emptied, a full tag is added first when isFull, then a registered tag follows,
     * so isFull true gives "Full, Registered" and false gives "Registered" alone.
     */
    private void showRegisteredState(TextView registerButton, TextView unregisterButton, LinearLayout tagContainer, boolean isFull) {

        registerButton.setVisibility(View.GONE);
        unregisterButton.setVisibility(View.VISIBLE);

        tagContainer.removeAllViews();
        if (isFull) {
            tagContainer.addView(new AgendaActionView(getActivity(), Strings.getString("session_label_full"), accentColor, accentColor, true));
        }

        TextView tagView = (TextView) tagContainer.getChildAt(0);

        // With no full tag the container is empty here and the registered tag becomes its only
        // child.
        if (tagView == null) {

            tagContainer.addView(new AgendaActionView(getActivity(), Strings.getString("session_label_registered"), colorRegistered, colorRegistered, true));

        } else {

            if (tagView.getText().toString().equalsIgnoreCase(Strings.getString("session_label_registrationrequired"))) {

                tagView.setText(Strings.getString("session_label_registered"));

            } else if (!tagView.getText().toString().equalsIgnoreCase(Strings.getString("session_label_registered"))) {

                tagContainer.addView(new AgendaActionView(getActivity(), Strings.getString("session_label_registered"), colorRegistered, colorRegistered, true));

            }

        }

    }

    private void setLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            // Block touches on the window while loading
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Binds the registration block, the image pager, the date and time and the header colors.
     * onCreateView calls it with the list that later feeds the gallery, and the
     * AGENDA_STAR_ON_DETAIL answer calls it again with a new empty list to redraw the block from
     * the reloaded session.
     */
    private void bindSessionDetails(final List<String> imageList) {

        SessionRegistrar registrar = new SessionRegistrar(getActivity(), rootView, SessionRegistrar.Kind.session, sessionId, session.get("eventid"));
        // Registration is required only when the session says so and registration is enabled for
        // the agenda; the same value decides hasFullBanner.
        boolean isRegistrationRequired = (session.getOrDefault("registrationrequired", "").equals("1") && AgendaManager.getInstance().isRegistrationEnabled());
        hasFullBanner = isRegistrationRequired;

        // The block appears when the registrar allows registering, or in the agenda layout
        // whenever registration is required.
        if ((registrar.canRegister() && isRegistrationRequired) || (inAgenda && isRegistrationRequired )) {

            final Context applicationContext = getContext();
            RelativeLayout sessionFullLayout;

            // Each layout has its own registration container; the one for the current layout is
            // shown and the other hidden.
            if(inAgenda) {
                sessionFullLayout = (RelativeLayout) rootView.findViewById(R.id.session_registration_container);
                rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
            } else {
                sessionFullLayout = (RelativeLayout) rootView.findViewById(R.id.session_registration_container_prev);
                rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
            }
            sessionFullLayout.setVisibility(View.VISIBLE);

            tagContainer = (LinearLayout) rootView.findViewById(R.id.tag_container);
            final Button registerButton;
            if(inAgenda) {
                registerButton = (Button) rootView.findViewById(R.id.session_register_button);
            } else {
                registerButton = (Button) rootView.findViewById(R.id.session_register_button_prev);
            }
            final Button unregisterButton;
            if(inAgenda) {
                unregisterButton = (Button) rootView.findViewById(R.id.session_unregister_button);
            } else {
                unregisterButton = (Button) rootView.findViewById(R.id.session_unregister_button_prev);
            }
            // Stored in fields so toggleSchedule, saveAgendaLocally, removeFromAgenda and
            // onLoadFinished can switch the block later.
            registerButtonView = registerButton;
            unregisterButtonView = unregisterButton;

            if(inAgenda) {
                sessionFullLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                tagContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            // In the non-agenda layout the title font color is the button background and the tag
            // color.
            titleFontColor = Strings.getColor("titleFontColor");
            backgroundColor = Strings.getColor("titleBackgroundColor");

            // The agenda layout paints the buttons' own rounded backgrounds with the button
            // colors; the plain layout swaps the title colors instead.
            if(inAgenda) {
                GradientDrawable registerDrawable = (GradientDrawable) registerButton.getBackground();
                GradientDrawable unregisterDrawable = (GradientDrawable) unregisterButton.getBackground();
                registerButton.setTextColor(Strings.getColor("textcolorButtons"));
                registerDrawable.setColor(Strings.getColor("buttonBackgroundColor"));
                unregisterButton.setTextColor(Strings.getColor("textcolorButtons"));
                unregisterDrawable.setColor(Strings.getColor("buttonBackgroundColor"));
                registerButton.setTypeface(null, Typeface.BOLD);
                unregisterButton.setTypeface(null, Typeface.BOLD);
            } else {
                registerButton.setTextColor(backgroundColor);
                unregisterButton.setTextColor(backgroundColor);
                registerButton.setBackgroundColor(titleFontColor);
                unregisterButton.setBackgroundColor(titleFontColor);
            }

            // Any persprog row for the session counts as registered; the attendee is not part of
            // the check.
            boolean isRegistered = Database.countRows("persprog", "sessionid", sessionId) > 0;
            boolean isClosed = session.getOrDefault("isclosed", "").equals("1");
            boolean isFull = session.getOrDefault("isfull", "").equals("1");

            registerButton.setText(Strings.getString("session_action_register"));
            unregisterButton.setText(Strings.getString("session_action_unregister"));

            // A new dialog is made on each bind and handed to the registrar, which shows and
            // closes it around the request, with dismissHandler and errorHandler for the outcome.
            loadingDialog = new ProgressDialog(getActivity());
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In agenda mode a click never reaches the server. It only toggles the
                    // agenda entry (toggleSchedule).
                    if(inAgenda) {

                        toggleSchedule();

                    } else {
                        if (NetworkUtils.isOnline(getContext())) {
                            loadingDialog.show();

                            registrar.register(registerButton, dismissHandler, errorHandler, loadingDialog);

                        } else {

                            Toast.makeText(getContext(), Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();

                        }
                    }
                }
            });

            unregisterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(inAgenda) {

                        toggleSchedule();

                    } else {

                        if (NetworkUtils.isOnline(getContext())) {
                            loadingDialog.show();
                            registrar.unregister(unregisterButton, dismissHandler, errorHandler, loadingDialog);
                        } else {
                            Toast.makeText(getContext(), Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            if(inAgenda) {

                // With a registration block in the agenda layout the star and the add row are
                // hidden, and the two buttons take over adding and removing.
                starIcon.setVisibility(View.GONE);
                agendaAddLayout.setVisibility(View.GONE);
                // the agenda reload (100034) binds the block again
                tagContainer.removeAllViews();

                // The full tag added here stays only when the session is not in the agenda and is
                // full or closed; both show methods empty the container and draw their own tags.
                if(isFull) {
                    tagContainer.addView(new AgendaActionView(applicationContext, Strings.getString("session_label_full"), accentColor, accentColor, true));
                }
                if(isInAgenda) {
                    showRegisteredState(registerButton, unregisterButton, tagContainer, isFull);
                } else {
                    // A session that is both full and closed offers neither button.
                    if(isFull && isClosed) {
                        unregisterButton.setVisibility(View.GONE);
                        registerButton.setVisibility(View.GONE);
                    }
                    if(!isFull && !isClosed) {
                        showRegistrationRequired(registerButton, unregisterButton, tagContainer);
                    } else {
                        // This if governs only the following if/else, so for a full session the
                        // unregister button follows isInAgenda, while a closed but not full
                        // session keeps the unregister visibility set before; the register button
                        // is hidden in both cases.
                        if(isFull)
                        if(isInAgenda) {
                            unregisterButton.setVisibility(View.VISIBLE);
                        } else {
                            unregisterButton.setVisibility(View.GONE);
                        }
                        registerButton.setVisibility(View.GONE);
                    }
                }

                // Hidden registration overrides every state above by hiding the buttons and the
                // tags.
                if(AgendaManager.getInstance().isRegistrationHidden()) {
                    unregisterButton.setVisibility(View.GONE);
                    registerButton.setVisibility(View.GONE);
                    tagContainer.setVisibility(View.GONE);
                }

            } else {
                // In the plain layout tags stack in order: full, closed, then registered or
                // registration-required.
                if (isFull) {
                    tagContainer.addView(new AgendaActionView(applicationContext, Strings.getString("session_label_full"), titleFontColor, backgroundColor));
                }

                if (isClosed) {
                    tagContainer.addView(new AgendaActionView(applicationContext, Strings.getString("session_label_closed"), titleFontColor, backgroundColor));
                }

                if (isRegistered) {
                    registerButton.setVisibility(View.GONE);
                    unregisterButton.setVisibility(View.VISIBLE);
                    tagContainer.addView(new AgendaActionView(applicationContext, Strings.getString("session_label_registered"), titleFontColor, backgroundColor));
                } else {
                    // A session that is full or closed and not registered gets no button and no
                    // registration-required tag.
                    if (isFull || isClosed) {
                        registerButton.setVisibility(View.GONE);
                        unregisterButton.setVisibility(View.GONE);
                    } else {
                        registerButton.setVisibility(View.VISIBLE);
                        unregisterButton.setVisibility(View.GONE);
                        tagContainer.addView(new AgendaActionView(applicationContext, Strings.getString("session_label_registrationrequired"), titleFontColor, backgroundColor));
                    }
                }
            }

        } else {

            rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
        }

        final ViewPager mPager = (ViewPager) rootView.findViewById(R.id.viewerpager);
        // The pager exists only in the plain layout and starts with the main image, followed by
        // the session's image metavalues.
        if (session.has("imageurl") && !inAgenda) {
            imageList.add(session.get("imageurl"));
            // Single quotes are doubled so the id cannot break out of the SQL literal
            for (DataRecord img : Database.query("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == '" + String.valueOf(sessionId).replace("'", "''") + '\'')) {
                imageList.add(img.get("value"));
            }
            if(!inAgenda) {
                mPager.setAdapter(new ImagePagerAdapter(getActivity(), imageList, (LinearLayout) rootView.findViewById(R.id.pager), ImageView.ScaleType.FIT_CENTER));
            }
        }
        // The pager is hidden when there are no images or in the agenda layout; in the agenda
        // layout the list stays empty here and onCreateView adds the main image for the gallery.
        if (imageList.size() == 0 || inAgenda) {
            mPager.setVisibility(View.GONE);
        }


        // The date is read as dd/MM/yyyy in English; the all-zero placeholder means no date, and
        // text that does not parse shows today's date.
        if (session.has("date") && !session.getOrDefault("date", "00/00/0000").equals("00/00/0000")) {
            Date mDate;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                mDate = sdf.parse(session.get("date"));
            } catch (ParseException e) {
                mDate = new Date();

                e.printStackTrace();
            }
            ViewUtils.setText(R.id.date, DateFormats.formatDate(getActivity(), mDate), rootView);
        }

        // Date and time are both hidden when either bound holds the fixed placeholder text checked
        // here or the date is the all-zero placeholder.
        if (session.getOrDefault("startdate", "").equals("1970-01-01 01:00:00") || session.getOrDefault("enddate", "").equals("1970-01-01 01:00:00") || session.getOrDefault("date", "00/00/0000").equals("00/00/0000")) {
            ViewUtils.hide(R.id.time, rootView);
            ViewUtils.hide(R.id.date, rootView);
        } else {
            // The time reads as start, a dash, end and the time zone, with "h" times rewritten
            // with ":" before formatting.
            ViewUtils.setText(R.id.time, DateFormats.formatTime(getActivity(), session.getOrDefault("starttime", "").replace('h', ':'), "HH:mm") + " - " + DateFormats.formatTime(getActivity(), session.getOrDefault("endtime", "").replace('h', ':'), "HH:mm") + ' ' + TimeZoneFormatter.format(AppSettings.getInstance().getTimeZone()), rootView);
        }

        final LinearLayout headerLayout = (LinearLayout) rootView.findViewById(R.id.header);
        // The agenda header is white with the text color; the date is aligned to the end and the
        // time to the start so the two meet in the middle, and the star reflects isInAgenda and
        // sends its clicks to onClick.
        if(inAgenda) {

            TextView sessionName = (TextView) rootView.findViewById(R.id.name);
            sessionName.setTextColor(Strings.getColor("textcolor"));
            TextView sessionDate = (TextView) rootView.findViewById(R.id.date);
            sessionDate.setTextColor(Strings.getColor("textcolor"));
            TextView sessionTime = (TextView) rootView.findViewById(R.id.time);
            sessionTime.setTextColor(Strings.getColor("textcolor"));
            headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            sessionName.setTextSize(18);
            sessionName.setGravity(Gravity.CENTER);
            sessionDate.setPadding(0, 0, 16, 0);
            sessionTime.setPadding(16, 0, 0, 0);
            sessionDate.setGravity(Gravity.END);
            sessionTime.setGravity(Gravity.START);
            sessionDate.setTextSize(13);
            sessionTime.setTextSize(13);
            if (isInAgenda){
                starIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_filled, Strings.getColor("actionImageOverlayColor")));
                starIcon.setContentDescription(Strings.getString("general_label_remove_agenda"));
            } else {
                starIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                starIcon.setContentDescription(Strings.getString("general_label_add_agenda"));
            }
            starIcon.setOnClickListener(this);
        } else {

            ((TextView) rootView.findViewById(R.id.name)).setTextColor(Strings.getColor("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.date)).setTextColor(Strings.getColor("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.time)).setTextColor(Strings.getColor("titleFontColor"));
            headerLayout.setBackgroundColor(Strings.getColor("titleBackgroundColor"));
        }
    }

    /**
     * Starts the rating/review load again in the mode stored in feedbackId, but only when the
     * session and the event both allow ratings, or both allow reviews.
     */
    private void promptSessionRating(String sessionid) {
        boolean allowRating = session.containsKey("allowSessionRating") && session.get("allowSessionRating").equals("1");
        boolean allowReviews = session.containsKey("allowsessionreview") && session.get("allowsessionreview").equals("1");

        if ((allowRating && allowRatings.equals("1")) || (allowReviews && this.allowReviews.equals("1"))) {
            this.startLoadTask(feedbackId, sessionid);
        }
    }

    /**
     * Reloads the polls and hands them to the adapter; public so other code can trigger it.
     */
    public void refreshPolls() {
        // Until the poll list is built, pollObjects is left unchanged.
        if (pollAdapter != null) {
            pollObjects = loadVotingPolls();
            pollAdapter.updatePolls(pollObjects);
        }
    }

    /**
     * Three result codes are handled: the agenda result code with a refresh extra marks a change
     * and passes it up, RESULT_OK with KEY_TYPE "2" reloads the feedback data, and result code 415
     * without data finishes the host with a link back to this detail. The early returns skip the
     * super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 6989) {
            if (data == null) {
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
            if (data == null) {
                data = new Intent();
                data.putExtra("eventid", session.get("eventid"));
                // The link has the form "/launcherId:<launcher id>/detailId:<session id>", for
                // example launcher "7" and session "42" give "/launcherId:7/detailId:42".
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
        // Polls are enabled when either of two feature flags is on; the flag is read once per
        // fragment.
        pollsEnabled = (FeatureFlags.isEnabled("105") || FeatureFlags.isEnabled("110"));

        // The arguments are required here: a fragment created without them fails on the first
        // containsKey call.
        Bundle bundle = getArguments();
        if (bundle.containsKey("isFromAgenda")) {
            inAgenda = bundle.getBoolean("isFromAgenda");
        }

        if (bundle.containsKey("isFromAgendaMeeting")) {
            isFromAgendaMeeting = bundle.getBoolean("isFromAgendaMeeting");
        }
        if (bundle.containsKey("isModuleAgenda")) {
            isModuleAgenda = bundle.getBoolean("isModuleAgenda");
        }
        // "1" puts the session in the agenda and "0" takes it out, in any case; any other value
        // leaves isInAgenda false.
        if (bundle.containsKey("myagenda")) {
            String ismyagenda = getArguments().getString("myagenda");
            if (ismyagenda != null) {
                if (ismyagenda.equalsIgnoreCase("1"))
                    isInAgenda = true;
                else if (ismyagenda.equalsIgnoreCase("0"))
                    isInAgenda = false;
            }
        }

        // The receiver listens on the package name plus "ACTION_UPDATE_LAUNCHER" and is
        // unregistered in onDestroy.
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
            // The session is read again before the menu is built; the agenda layout uses the first
            // row of agendaQuery, which also refreshes isInAgenda.
            if (!StringUtils.isEmpty(sessionId)
                    && !StringUtils.isEmpty(agendaQuery)) {
                final List<DataRecord> sess = Database.getAgendaItems(agendaQuery);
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

        // The share item, id 498, is added only for non-meetings when flag "10" or "107" is
        // enabled for the session's event; onOptionsItemSelected handles it.
        if ((FeatureFlags.isEnabledForEvent("10", session.get("eventid")) || FeatureFlags.isEnabledForEvent("107", session.get("eventid")))
                && session.getOrDefault("meeting", "0").equals("0")) {
            MenuItem item = menu.add(0, 498, 0, Strings.getString("session_action_share"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(ViewUtils.getTintedDrawable(getActivity(), com.aventri.connect2023.R.drawable.icon_share, Strings.getColor("navigationColor")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // The screen is built once; later calls take the else branch, which detaches rootView from
        // its old parent so it can go into a new ScrollView.
        if (rootView == null) {
            sessionId = getArguments().getString("id");
            if (this.session == null) {
                session = Database.querySingle("sessions", "id", sessionId);
                // Meetings always use the plain layout, whatever the arguments said.
                if (session.get("meeting", "0").equals("1")) {
                    inAgenda = false;
                }
            }
            // The ViewModel is scoped to this fragment, so the unread count survives view rebuilds
            // while the fragment lives.
            viewModel = ViewModelProviders.of(this).get(SessionViewModel.class);
            if (inAgenda) {
                rootView = inflater.inflate(R.layout.layout_agenda_detail, null, false);
                starIcon = rootView.findViewById(R.id.iv_agenda);
                starIcon.setContentDescription(Strings.getString("general_label_add_agenda"));
                agendaAddLayout = rootView.findViewById(R.id.ll_add_to_agenda);
                progressBar = rootView.findViewById(R.id.pb_loading);
                // Agenda data is loaded under AGENDA_STAR_ON_DETAIL only when online and only when
                // isModuleAgenda is false.
                if (NetworkUtils.isConnected() && !isModuleAgenda) {
                    loadAgendaData(true, AGENDA_STAR_ON_DETAIL);
                }
            } else {
                rootView = inflater.inflate(R.layout.sessiondetailrealty, null, false);
            }
            agendaQuery = AgendaTimeHelper.getAgendaQuery();
            String checkSubsession = "(sessions.parentid = 0 OR sessions.parentid IS NULL)";

            if (agendaQuery.contains(checkSubsession)) {
                // For example with session 42 the top-level filter text becomes
                // "sessions.id='42'", so the query returns this session's row; when the text is
                // not present the query runs unchanged.
                agendaQuery = agendaQuery.replace(checkSubsession, "sessions.id=" + sqlLiteral(sessionId));
            }
            if (inAgenda) {
                if (!(StringUtils.isEmpty(sessionId)) && !(StringUtils.isEmpty(agendaQuery))) {
                    List<DataRecord> data = Database.queryList(agendaQuery);
                    if (data.size() > 0) {
                        // The first row becomes the session record, and its ismyagenda of "0" or
                        // "1" sets isInAgenda; any other value leaves it as it was.
                        session = data.get(0);
                        if (session.get("ismyagenda") != null) {
                            if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                                isInAgenda = false;
                            } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                                isInAgenda = true;
                            }
                        }
                    }
                }

                if (AgendaManager.getInstance().isHidden()) {
                    starIcon.setVisibility(View.GONE);
                    agendaAddLayout.setVisibility(View.GONE);
                }
            } else {
                session = Database.querySingle("sessions", "id", sessionId);
            }
            if (inAgenda) {
                // The agenda layout takes its launcher from flag "107" and the plain layout from
                // the session module launcher of the session's event.
                launcherId = FeatureFlags.getLauncherForEvent("107", EventManager.getInstance().get());
                if (isInAgenda) {
                    starIcon.setImageDrawable(ViewUtils.getIcon(getActivity(), R.drawable.ic_star_filled, Strings.getColor("actionImageOverlayColor")));
                    starIcon.setContentDescription(Strings.getString("general_label_remove_agenda"));

                } else {
                    starIcon.setImageDrawable(ViewUtils.getIcon(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                    starIcon.setContentDescription(Strings.getString("general_label_add_agenda"));

                }
            } else {
                launcherId = FeatureFlags.getLauncherByType(FeatureFlags.MODULE_SESSION, session.get("eventid"));
            }
            Navigator.navigate(this, Navigator.buildPath("10", "detail", sessionId));

            // Restoring from saved state happens only when the arguments gave no id, and then
            // repeats the same agenda or sessions lookup with the saved id.
            if (savedInstanceState != null) {
                if (this.sessionId == null) {
                    this.sessionId = savedInstanceState.getString("id");
                    if (inAgenda) {
                        if (!(StringUtils.isEmpty(sessionId))) {
                            agendaQuery = AgendaTimeHelper.getAgendaQuery();
                            String check = "(sessions.parentid = 0 OR sessions.parentid IS NULL)";
                            if (agendaQuery.contains(check)) {
                                agendaQuery = agendaQuery.replace(check, "sessions.id=" + sqlLiteral(sessionId));
                            }
                            List<DataRecord> data = Database.queryList(agendaQuery);
                            if (data.size() > 0) {
                                session = data.get(0);
                                if (session.get("ismyagenda") != null) {
                                    if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                                        isInAgenda = false;
                                    } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                                        isInAgenda = true;
                                    }
                                }
                            }
                        }
                    } else {
                        session = Database.querySingle("sessions", "id", sessionId);
                    }

                }
            }

            // An unknown session gets an empty View, and onViewCreated then opens the session
            // picker because the record has no id.
            if (!this.session.has("id")) {
                AppUtils.Logger.log("Session", "Session not found : " + sessionId);
                View v = new View(getContext());
                return v;
            }
            // The role is taken from the current user's registrant row: null gives the no-role
            // value, otherwise only the first listed role is kept.
            regRoles = Database.querySingle("registrant", "id", UserSession.getUser(getActivity()).get("id", "")).get("reg_roles");
            if (regRoles == null)
                regRoles = Constants.NO_ROLE;
            else {
                String[] parts = regRoles.split(",");
                if (parts != null) {
                    regRoles = parts[0];
                }
            }
            ViewUtils.setText(R.id.name, this.session.get("name", ""), rootView);
            // This registrar is used further down only for the zero-capacity case in the plain
            // layout.
            SessionRegistrar registrar = new SessionRegistrar(getActivity(), rootView, SessionRegistrar.Kind.session, sessionId, this.session.get("eventid"));
            List<String> imageUrls = new ArrayList<>();
            // imageUrls is filled by bindSessionDetails and reused by the gallery action of the
            // agenda layout.
            bindSessionDetails(imageUrls);

            LinearLayout.LayoutParams hasChildrenParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (this.session.has("description")) {
                LinearLayout container = rootView.findViewById(R.id.container);
                container.addView(new ExpandableHtmlDescriptionView(getContext(), session.getHtml("description")));
            }

            // The rating cell is added only for non-meetings when flag "106" is on. Rating takes
            // precedence over review; either needs the session and event permissions plus a
            // logged-in user or anonymous rating. The load task fills the cell and feedbackId
            // remembers the mode for later clicks.
            boolean rateReviewEnable = FeatureFlags.isEnabled(EventManager.getInstance().get(), "106");
            if (rateReviewEnable && this.session.get("meeting", "0").equals("0")) {
                DataRecord ratingReviews = Database.querySingle("ratingsnreviewssettings", "eventid", EventManager.getInstance().get());
                allowRatings = ratingReviews.get("allowsessionratings", "0");
                String anonymous = ratingReviews.get("anonymous", "0");
                allowReviews = ratingReviews.get("allowsessionreviews", "0");

                boolean hasRatingRights = this.session.has("allowSessionRating") && this.session.get("allowSessionRating").equals("1");
                boolean hasReviewRights = this.session.has("allowsessionreview") && this.session.get("allowsessionreview").equals("1");

                if (hasRatingRights && allowRatings.equals("1") && (UserSession.isLoggedIn(getContext()) || anonymous.equals("1"))) {
                    View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewUtils.addView(rootView, layout);
                    ViewUtils.styleCell((ViewGroup) layout);

                    startLoadTask("1", sessionId);
                    feedbackId = "1";
                } else if (hasReviewRights && allowReviews.equals("1") && (UserSession.isLoggedIn(getContext()) || anonymous.equals("1"))) {
                    View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewUtils.addView(rootView, layout);
                    ViewUtils.styleCell((ViewGroup) layout);
                    startLoadTask("2", sessionId);
                    feedbackId = "2";
                }

            }

            if (pollsEnabled) {
                setupRecyclerView();
            }
            // Speakers are joined with ", " in name order, for example three speakers give "A B, C
            // D, E F". One speaker opens the speaker detail, several open the speaker list titled
            // by the launcher of module type "40".
            String query = "SELECT * FROM speakers INNER JOIN speaker_session " +
                    "ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == " + sqlLiteral(sessionId) +
                    " ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE";
            final List<DataRecord> speakerList = Database.queryList(query);
            if (speakerList.size() > 0) {
                int size = speakerList.size();
                String speakersName = "";
                for (int i = 0; i < size; i++) {
                    speakersName += StringUtils.formatName(speakerList.get(i).get("firstname"), speakerList.get(i).get("name"));
                    if (i != size - 1)
                        speakersName += ", ";
                }
                View.OnClickListener speakersListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        if (speakerList.size() == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("id", speakerList.get(0).get("speakerid"));
                            if (inAgenda)
                                intent.putExtra("isFromAgenda", true);
                            ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.SPEAKER_DETAIL, Strings.getString("speaker_title_detail"));
                        } else {
                            DataRecord speakerLauncher = Database.query("launchers",
                                    "moduletypeid =? AND eventid =?",
                                    new String[]{"40", EventManager.getInstance().get()});
                            String titleText = speakerLauncher.get("title");
                            Intent intent = new Intent();
                            intent.putExtra("sessionid", sessionId);
                            intent.putExtra("eventid", session.get("eventid"));

                            if (inAgenda)
                                intent.putExtra("isFromAgenda", true);
                            ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.SPEAKER_LIST, titleText);
                        }

                        Tracker.eventTracker.track("speakersfromsession", "session", sessionId);
                    }
                };
                LinearLayout speakerButton;
                if (inAgenda) {
                    speakerButton = ViewUtils.addAgendaAction(rootView, speakersName, speakersListener,
                            ViewUtils.getIcon(getActivity(), R.drawable.icon_speaker_agenda_detail, Strings.getColor("actionImageOverlayColor")));
                } else {
                    speakerButton = ViewUtils.addAction(rootView, speakersName, speakersListener,
                            ViewUtils.getIcon(getActivity(), R.drawable.icon_contact, Strings.getColor("actionImageOverlayColor")));
                }
                speakerButton.setBackgroundDrawable(ViewUtils.getCellBackground());
                speakerButton.setLayoutParams(hasChildrenParam);
                speakerButton.setContentDescription(Strings.getString(Constants.SPEAKERS_LABEL) + " " + speakersName);
            }

            if (this.session.has("url")) {
                View.OnClickListener websiteListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("url", session.get("url"));
                        ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.WEBSITE, session.get("name"));
                        Tracker.eventTracker.trackWithExtra("website", "session", sessionId, session.get("url"));
                    }
                };
                LinearLayout websiteButton;
                if (inAgenda) {
                    websiteButton = ViewUtils.addAgendaAction(rootView, Strings.getString("session_action_website"), websiteListener,
                            ViewUtils.getIcon(getActivity(), R.drawable.icon_website, Strings.getColor("actionImageOverlayColor")));
                } else {
                    websiteButton = ViewUtils.addAction(rootView, Strings.getString("session_action_website"), websiteListener,
                            ViewUtils.getIcon(getActivity(), R.drawable.icon_website, Strings.getColor("actionImageOverlayColor")));
                }
                websiteButton.setBackgroundDrawable(ViewUtils.getCellBackground());
                websiteButton.setLayoutParams(hasChildrenParam);
            }

            // Meetings use "location" and sessions "locationname"; the plain layout falls back to
            // "location" when that is missing.
            String locationName = session.get(session.get("meeting", "0").equals("1") ? "location" : "locationname");
            if (locationName == null && !inAgenda) {
                locationName = session.get("location");
            }

            if (locationName != null) {
                View.OnClickListener floorplanListener = null;
                // The floor plan opens only when xpos is present and not zero; otherwise the row
                // gets a null listener. Float.parseFloat throws NumberFormatException on a
                // non-numeric xpos.
                if (session.has("xpos")) {
                    if (Float.parseFloat(session.get("xpos")) != 0) {
                        final String finalLocationName = locationName;
                        floorplanListener = new View.OnClickListener() {
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.putExtra("eventid", session.get("eventid"));
                                intent.putExtra("mapid", session.get("mapid"));
                                intent.putExtra("sessionid", session.get("id"));
                                ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.FLOOR_PLAN, finalLocationName);
                                Tracker.eventTracker.track("showonfloorplan", "session", sessionId);
                            }
                        };
                    }
                }
                LinearLayout floorplanButton;
                if (inAgenda) {
                    floorplanButton = ViewUtils.addAgendaAction(rootView, locationName, floorplanListener,
                            ViewUtils.getIcon(getActivity(), R.drawable.icon_floorplan, Strings.getColor("actionImageOverlayColor")));
                } else {
                    floorplanButton = ViewUtils.addAction(rootView, locationName, floorplanListener,
                            ViewUtils.getIcon(getActivity(), R.drawable.icon_floorplan, Strings.getColor("actionImageOverlayColor")));
                }
                floorplanButton.setBackgroundDrawable(ViewUtils.getCellBackground());
                floorplanButton.setContentDescription(Strings.getString("meetingrequest_label_location") + " " + locationName);
            }
            ViewUtils.setupView(R.id.confbag, rootView);
            // A logged-in user opens the notes screen for this session; anyone else goes to
            // showNotes.
            View.OnClickListener toNotes = new View.OnClickListener() {
                public void onClick(View view) {
                    if (UserSession.isLoggedIn()) {
                        Intent intent = new Intent();
                        intent.putExtra("type", "sessions");
                        intent.putExtra("typeid", sessionId);
                        intent.putExtra("eventid", session.get("eventid"));
                        intent.putExtra("displayTitle", session.get("name"));

                        ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.NOTES, session.get("name", ""));
                        Tracker.eventTracker.track("notes", "session", sessionId);
                    } else {
                        showNotes();
                    }
                }
            };
            // The notes row needs flag "107" in the agenda layout and flag "10" in the plain
            // layout.
            if (inAgenda) {
                if (FeatureFlags.isEnabled("107")) {
                    ViewUtils.addAgendaAction(rootView, FeatureFlags.getLabel("35", session.get("eventid")), toNotes,
                            ViewUtils.getIcon(getActivity(), R.drawable.icon_notes_agenda, Strings.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getCellBackground());
                }
            } else {
                if (FeatureFlags.isEnabled("10")) {
                    ViewUtils.addAction(rootView, FeatureFlags.getLabel("35", session.get("eventid")), toNotes,
                            ViewUtils.getIcon(getActivity(), R.drawable.icon_notes_agenda, Strings.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getCellBackground());
                }
            }

            if (session.get("allowAddToConfbag", "0").equals("1")) {
                confbagHelper = new EventSettings(this, rootView, EventSettings.Kind.session, session.get("id"), session.get("eventid"), null);
                if (inAgenda)
                    confbagHelper.bindAgendaAction(launcherId);
                else
                    confbagHelper.bindConfbagAction(launcherId);
            }

            // A capacity of 0 counts as no limit set and, in the plain layout only, goes to
            // handleZeroCapacity; a non-numeric value throws NumberFormatException.
            int maxSession = Integer.parseInt(session.get("maximumcapacity", "0"));
            if (maxSession == 0) {
                if (!inAgenda)
                    registrar.handleZeroCapacity();
            }


            // The chat row appears for non-meetings when chat is enabled for the event and the
            // session enables it. The conversation id and channel id are read from the session
            // after the cell is created, so clicks use the values set here.
            boolean chatModelEnable = isChatEnabled();
            if (chatModelEnable && session.get("enablesessionchat", "0").equals("1")
                    && session.get("meeting", "0").equals("0")) {
                Cell chat = ViewUtils.addCell(rootView, "Session Chat", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        if (!TextUtils.isEmpty(chatConversationId)) {
                            intent.putExtra("id", chatConversationId);
                            intent.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
                            // The unread count is cleared before the chat opens.
                            setUnreadCount(0);
                            ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.CHAT, session.get("name"));
                        }
                    }
                }, ViewUtils.getIcon(getActivity(), R.drawable.icon_chat_contact_detail, Strings.getColor("actionImageOverlayColor")), null);

                if (session.has("sessionChatConversationId")) {
                    chatConversationId = session.get("sessionChatConversationId", null);
                }

                if (session.has("pubnubchannelid")) {
                    pubnubChannelId = session.get("pubnubchannelid", null);
                }

                // The conversation row is created locally when missing, then its unreadcount
                // drives the badge through the ViewModel and the observer attached to this cell.
                if (!TextUtils.isEmpty(chatConversationId)) {
                    getOrCreateConversation();
                    if (chatSession != null && chatSession.has("unreadcount")) {
                        setUnreadCount(Integer.parseInt(chatSession.get("unreadcount", "0")));
                        updateUnreadBadge(chat);
                    }
                }

                if (!TextUtils.isEmpty(pubnubChannelId)) {
                    ChatService.subscribe(getActivity(), pubnubChannelId);
                }
                chat.setBackgroundDrawable(ViewUtils.getCellBackground());
            }
            // The Q&A row of module type "61" appears when such a launcher exists and the session
            // allows Q&A. A native launcher opens with a query for this session's speakers; any
            // other display type opens the launcher's mobileurl with the datasource parameters and
            // this session's id appended.
            if (session.get("meeting", "0").equals("0")) {
                int totalCount = Database.count("launchers", "eventid == " + sqlLiteral(session.get("eventid")) + " AND moduletypeid", "61");
                if (totalCount > 0 && this.session.has("allowQandA") && this.session.get("allowQandA").equals("1")) {
                    final DataRecord qaLauncher = Database.querySingle("launchers", "eventid == " + sqlLiteral(session.get("eventid")) + " AND moduletypeid", "61");
                    View.OnClickListener questionListener = new View.OnClickListener() {
                        public void onClick(View view) {
                            if (qaLauncher.get("displaytype", "").equals("native")) {
                                Intent intent = new Intent();
                                String query = String.format("SELECT speakers.name FROM speakers INNER JOIN speaker_session " +
                                        "ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == %1$s", sqlLiteral(sessionId));
                                intent.putExtra("launcherid", qaLauncher.get("id"));
                                intent.putExtra("query", query);
                                ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.LAUNCHER, qaLauncher.get("title"));
                            } else {

                                String eventQAmoduleInstanceIdURL = qaLauncher.get("mobileurl", "") + "&datasource=speaker&datasourceparent=session&datasourceparentid=" + sessionId;
                                ContentUtils.openUrl(SessionDetailFragment.this, eventQAmoduleInstanceIdURL);
                            }
                        }
                    };
                    LinearLayout questionButton;
                    if (inAgenda) {
                        questionButton = ViewUtils.addAgendaAction(rootView, qaLauncher.get("title", ""), questionListener, ViewUtils.getIcon(getActivity(), R.drawable.icon_question, Strings.getColor("actionImageOverlayColor")));
                    } else {
                        questionButton = ViewUtils.addAction(rootView, qaLauncher.get("title", ""), questionListener, ViewUtils.getIcon(getActivity(), R.drawable.icon_question, Strings.getColor("actionImageOverlayColor")));
                    }
                    questionButton.setBackgroundDrawable(ViewUtils.getCellBackground());

                }
            }

            // When a module type "102" launcher exists, addQuestionButton decides which question
            // row to add.
            if (session.get("meeting", "0").equals("0")) {
                int count = Database.count("launchers", "eventid == " + sqlLiteral(session.get("eventid")) + " AND moduletypeid", "102");
                if (count > 0) {
                    addQuestionButton(inAgenda);
                }
            }

            // The rating row of module type "60" appears when such a launcher exists and the
            // session allows rating; a native launcher opens with a query for the session's name,
            // otherwise the mobileurl gets rateobject parameters and this session's id.
            if (session.get("meeting", "0").equals("0")) {
                int count = Database.count("launchers", "eventid == " + sqlLiteral(session.get("eventid")) + " AND moduletypeid", "60");
                if (count > 0) {
                    if (this.session.has("allowSessionRating")
                            && this.session.get("allowSessionRating").equals("1")) {

                        final DataRecord ratingLauncher = Database.querySingle("launchers", "eventid == " + sqlLiteral(session.get("eventid")) + " AND moduletypeid", "60");
                        View.OnClickListener ratingListener = new View.OnClickListener() {
                            public void onClick(View view) {
                                if (ratingLauncher.get("displaytype", "").equals("native")) {
                                    String query = String.format("SELECT name FROM sessions WHERE id == %1$s", sqlLiteral(sessionId));
                                    Intent intent = new Intent();
                                    intent.putExtra("launcherid", ratingLauncher.get("id"));
                                    intent.putExtra("query", query);
                                    ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.LAUNCHER, ratingLauncher.get("title"));
                                } else {
                                    Database.touch("app");
                                    String url = ratingLauncher.get("mobileurl", "");
                                    String eventSessionurl = url + "&rateobject=session&rateobjectid=" + sessionId;
                                    ContentUtils.openUrl(SessionDetailFragment.this, eventSessionurl);
                                }
                                Tracker.eventTracker.track("sessionrating", "session", session.get("id"));
                            }
                        };
                        LinearLayout ratingButton;
                        if (inAgenda) {
                            ratingButton = ViewUtils.addAgendaAction(rootView, ratingLauncher.get("title", ""), ratingListener, ViewUtils.getIcon(getActivity(), R.drawable.icon_rating, Strings.getColor("actionImageOverlayColor")));
                        } else {
                            ratingButton = ViewUtils.addAction(rootView, ratingLauncher.get("title", ""), ratingListener, ViewUtils.getIcon(getActivity(), R.drawable.icon_rating, Strings.getColor("actionImageOverlayColor")));
                        }
                        ratingButton.setBackgroundDrawable(ViewUtils.getCellBackground());
                    }
                }
            }

            // The calendar row's label is its state: the add label adds an event and the remove
            // label deletes the stored one. In the agenda layout the starting label depends on
            // whether the stored event still exists in the calendar provider; the plain layout
            // always starts with add.
            if (getResources().getBoolean(R.bool.allow_add_to_calendar)) {
                final String eventLocation = locationName;
                View.OnClickListener clickListener = new View.OnClickListener() {
                    public void onClick(View view) {


                        calendarButton = (Cell) view;

                        String speakerInfo = "";

                        // For meetings the attendee names, one per line, form the event
                        // description; sessions leave it empty.
                        if (session.get("meeting", "0").equals("1")) {
                            List<DataRecord> speakers = queryAttendees(sessionId);
                            for (DataRecord speaker : speakers) {
                                speakerInfo += speaker.get("firstname") + " " + speaker.get("name") + "\n";
                            }
                        }

                        Tracker.eventTracker.track("addtocalendar", "session", session.get("id", ""));
                        // Without WRITE_CALENDAR the click only requests it, with READ_CALENDAR,
                        // and onRequestPermissionsResult carries out the action once granted.
                        int permissionStatus = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
                        // Without WRITE_CALENDAR the click only requests it (with READ_CALENDAR, to
                        // list the calendars) under ADD_CALENDAR_TO_AGENDA_PERMISSION_REQUEST_CODE;
                        // the grant exports it.
                        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {

                            if (calendarButton.textView.getText().toString().equalsIgnoreCase(Strings.getString("session_action_add_to_calendar"))) {

                                long eventId = ContentUtils.addCalendarEvent(getActivity(),
                                        session.get("startdate"),
                                        session.get("enddate"),
                                        session.get("name", ""), speakerInfo, eventLocation, false);
                                // Only an event id above zero is stored in
                                // sessions.exported_calendar_id and flips the label to remove.
                                if (eventId > 0) {
                                    //store calendar event id locally
                                    ContentValues cv = new ContentValues();
                                    cv.put("exported_calendar_id", String.valueOf(eventId));
                                    Database.update("sessions", cv, "id = " + sqlLiteral(sessionId));
                                    calendarButton.textView.setText(Strings.getString("session_action_remove_from_calendar"));
                                }

                            } else if (calendarButton.textView.getText().toString().equalsIgnoreCase(Strings.getString("session_action_remove_from_calendar"))) {

                                Uri deleteUri = null;
                                // loadExportedCalendarId also replaces the field session with a
                                // fresh sessions row.
                                deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(loadExportedCalendarId().toString()));
                                int rows = 0;
                                rows = getActivity().getContentResolver().delete(deleteUri, null, null);
                                // The label and the stored id are reset, the id to "0", only when
                                // the provider deleted a row.
                                if (rows > 0) {
                                    calendarButton.textView.setText(Strings.getString("session_action_add_to_calendar"));
                                    //remove calendar event id from local db

                                    try {
                                        ContentValues cv = new ContentValues();
                                        cv.put("exported_calendar_id", "0");
                                        Database.update("sessions", cv, "id = " + sqlLiteral(sessionId));
                                    } catch (Exception e) {
                                        AppUtils.Logger.log("REMOVE CALENDAR EVENT ID LOCALLY", "Error while updating db For calendar event " + e.getMessage());
                                    }

                                }


                            }


                        } else {
                            // Request calendar write permission

                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, ADD_CALENDAR_TO_AGENDA_PERMISSION_REQUEST_CODE);
                        }
                    }
                };
                if (inAgenda) {
                    if (isCalendarEventPresent(loadExportedCalendarId())) {
                        LinearLayout addCalendarButton = ViewUtils.addAgendaAction(rootView, Strings.getString("session_action_remove_from_calendar"), clickListener, ViewUtils.getIcon(getActivity(), R.drawable.icon_agenda, Strings.getColor("actionImageOverlayColor")));
                        addCalendarButton.setBackgroundDrawable(ViewUtils.getCellBackground());
                    } else {
                        LinearLayout addCalendarButton = ViewUtils.addAgendaAction(rootView, Strings.getString("session_action_add_to_calendar"), clickListener, ViewUtils.getIcon(getActivity(), R.drawable.icon_agenda, Strings.getColor("actionImageOverlayColor")));
                        addCalendarButton.setBackgroundDrawable(ViewUtils.getCellBackground());
                    }
                } else {
                    LinearLayout addCalendarButton = ViewUtils.addAction(rootView, Strings.getString("session_action_add_to_calendar"), clickListener, ViewUtils.getIcon(getActivity(), R.drawable.icon_agenda, Strings.getColor("actionImageOverlayColor")));
                    addCalendarButton.setBackgroundDrawable(ViewUtils.getCellBackground());
                }
            }

            // Every confbag document attached to this session becomes a row labelled with its file
            // name.
            List<DataRecord> files = Database.queryList("confbag", "itemtable == 'session' AND tableid", sessionId);
            for (final DataRecord attach : files) {
                final String label = DocumentUtils.fileName(attach.get("documentlink"));
                View.OnClickListener documentListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        Tracker.eventTracker.track("opendocument", "session", sessionId);

                        // Without the permission checked by PermissionUtils the link is queued and
                        // the permission requested; the result handler opens the document once
                        // granted.
                        if (!PermissionUtils.hasPermission(getActivity())) {
                            // The request code ties the queued document link to the permission
                            // result that handles it.
                            pendingRequests.add(new PendingRequest(DOCUMENT_PERMISSION_REQUEST_CODE, attach.get("documentlink")));
                            PermissionUtils.requestPermission(getActivity(), DOCUMENT_PERMISSION_REQUEST_CODE);
                        } else {
                            ContentUtils.openDocument(getActivity(), attach.get("documentlink"));
                        }


                    }
                };
                LinearLayout attachButton;
                if (inAgenda) {
                    attachButton = ViewUtils.addAgendaAction(rootView, label, documentListener, ViewUtils.getIcon(getActivity(), R.drawable.icon_attachment, Strings.getColor("actionImageOverlayColor")));
                } else {
                    attachButton = ViewUtils.addAction(rootView, label, documentListener, ViewUtils.getIcon(getActivity(), R.drawable.icon_attachment, Strings.getColor("actionImageOverlayColor")));
                }
                attachButton.setBackgroundDrawable(ViewUtils.getCellBackground());
                attachButton.setContentDescription(Strings.getString("general_label_document") + " " + label);
            }
            // Feedback is loaded into the container only while isFromAgendaMeeting is false.
            if (!isFromAgendaMeeting) {
                ViewGroup parent = rootView.findViewById(R.id.container);
                FeedbackLoader.load(parent, session.get("eventid"), sessionId, getActivity(), inAgenda, false, inAgenda);
            }
            // addLinkedItems adds the linked items of the session and LinkedItemHelper.track
            // records them for this view.
            ViewUtils.addLinkedItems(this, "session", sessionId, rootView, inAgenda);
            LinkedItemHelper.track(this, rootView, "session", session.get("id"));
            StringBuilder linkItemQuery = new StringBuilder();
            // Finds active, not deleted forms linked from the session itself, from its session
            // group or from any of its tracks; the group by keeps each form once.
            linkItemQuery.append("select linkedobject.*,forms.title from linkedobject join forms ON (linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0') where linkedobject.originitemid = " + sqlLiteral(session.get("id")));
            if (session.has("sessiongroupid")) {
                linkItemQuery.append(" OR linkedobject.originitemid = " + sqlLiteral(session.get("sessiongroupid")));
            }
            linkItemQuery.append(" OR linkedobject.originitemid IN (select sessiontracks.trackid from sessiontracks where sessiontracks.sessionid = " + sqlLiteral(session.get("id")) + ")");
            linkItemQuery.append(" group by linkedobject.destinationitemid");
            List<DataRecord> dataRecords = Database.queryList(linkItemQuery.toString());
            if (dataRecords != null && !dataRecords.isEmpty()) {

                LinkedItemHelper.show(this, rootView, dataRecords, inAgenda);
            }

            // In the agenda layout a session image fills the header and a gallery action opens it;
            // without an image the detail and add row get new margins and the empty view is shown.
            if (inAgenda) {
                String galleryUrls = "";
                if (this.session.has("imageurl")) {
                    ImageLoader.load((ImageView) rootView.findViewById(R.id.iv_session), this.session.get("imageurl"));
                    imageUrls.add(this.session.get("imageurl"));
                    for (String url : imageUrls) {
                        // Each url is followed by a comma, so one image gives its url with a
                        // trailing comma.
                        galleryUrls += url + ",";
                    }

                    final String finalGalleryUrls = galleryUrls;
                    View.OnClickListener gallery = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.eventTracker.track("photos", "session", session.get("id"));
                            Intent intent = new Intent(getActivity(), Gallery.class);
                            intent.putExtra("local", false);
                            intent.putExtra("urls", finalGalleryUrls);
                            intent.putExtra("index", 0);
                            getActivity().startActivity(intent);
                        }
                    };
                    ViewUtils.addAgendaAction(rootView, Strings.getString("info_action_images"), gallery, ViewUtils.getIcon(getActivity(), R.drawable.ic_camera, Strings.getColor("actionImageOverlayColor")));

                } else {
                    CoordinatorLayout.LayoutParams llParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
                    llParams.setMargins(AgendaTimeHelper.dp(20), AgendaTimeHelper.dp(40), AgendaTimeHelper.dp(20), AgendaTimeHelper.dp(20));
                    LinearLayout llMain = rootView.findViewById(R.id.ll_detail);
                    llMain.setLayoutParams(llParams);

                    CoordinatorLayout.LayoutParams addToAgendaParams = (CoordinatorLayout.LayoutParams) agendaAddLayout.getLayoutParams();
                    addToAgendaParams.setMargins(AgendaTimeHelper.dp(50), AgendaTimeHelper.dp(0), AgendaTimeHelper.dp(50), AgendaTimeHelper.dp(50));
                    emptyView = rootView.findViewById(R.id.empty_view);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setBackgroundColor(Strings.getColor("navbarColor"));
                }
            }
            // The child-session list is created only when non-meeting children exist; onResume
            // fills it with rows.
            List<DataRecord> sessions = Database.queryList("sessions", "meeting == '0' AND parentid", sessionId, "starttime, name COLLATE NOCASE");
            if (sessions.size() > 0) {
                ViewUtils.addHeader(Strings.getString("session_header_subsessions"), rootView);
                this.container = ViewUtils.createSubsessionList(rootView);
            }

            // A pending meeting request for this user shows the accept and decline buttons, which
            // go to onClick.
            DataRecord request = Database.querySingle("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid", UserSession.getUserId(getActivity()));
            if (request.has("sessionid")) {
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.accept).setOnClickListener(this);
                rootView.findViewById(R.id.decline).setOnClickListener(this);
            }

        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        // Each call wraps rootView in a new ScrollView; in the agenda layout it fills the viewport
        // so short content still covers the screen.
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(rootView);
        if (inAgenda) {
            scrollView.setFillViewport(true);
            AgendaTimeHelper.refresh(session.get("id"));
        }
        Tracker.eventTracker.trackView("session", sessionId);
        return scrollView;

    }

    /**
     * Quotes and escapes a value for SQL text: 42 becomes '42', O'Neil becomes 'O''Neil', and
     * String.valueOf turns null into the quoted text "null".
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * True when the id names an event that the calendar provider still holds. "", "0" and text
     * that is not a number give false; without the read permission the stored id stands.
     */
    private boolean isCalendarEventPresent(String exportedId) {
        // TextUtils.isDigitsOnly("") returns true, so the isEmpty check is what turns "" into
        // false; "0" fails the greater-than-zero test, and "123" goes on to the provider query.
        if (!TextUtils.isDigitsOnly(exportedId) || exportedId.isEmpty() || Long.parseLong(exportedId) <= 0) {
            return false;
        }
        // The provider cannot be read without READ_CALENDAR, so the stored id alone decides and
        // the row starts with the remove label.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        try (Cursor cursor = getActivity().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID}, CalendarContract.Events._ID + " = ? AND " + CalendarContract.Events.DELETED + " = 0",
                new String[]{exportedId}, null)) {
            // Only an event that exists and is not marked deleted counts; the cursor is closed by
            // the try-with-resources.
            return cursor != null && cursor.moveToFirst();
        }
    }

	@Override
	public void onDestroy() {
		// Cancels the rating load, stops and releases the poll adapter, and unregisters the
		// receiver registered in onCreate.
		super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

		if (pollAdapter != null) {
			pollAdapter.stop();
			pollAdapter.release();
		}

		pollAdapter = null;

        BroadcastUtils.unregister(getContext(), unreadReceiver);
	}

	@Override
	public void onDestroyView() {
		// Drops the view references so the next onCreateView inflates a new layout instead of
		// reusing the old one.
		super.onDestroyView();

		recyclerView = null;
        rootView = null;
		container = null;
		confbagHelper = null;
		loadingDialog = null;
		attendeesCell = null;
        emptyView = null;
	}

    /**
     * Saves or updates a row in MY AGENDA in dttb locally
     *
     * @param session - to add to agenda
     */
	public void saveAgendaLocally(Object session, boolean currentEventIsInAgendaServer) {
		// The registrant id stored in myagenda is the device's ANDROID_ID, so the local agenda
		// belongs to the device.
		String androidId = Settings.Secure.getString(
				getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		DataRecord sessionRecord = (DataRecord) session;
		String sessionId = sessionRecord.getString("id");
		ContentValues cValues = new ContentValues();

		cValues.put("sessionid", sessionRecord.getString("id"));
		cValues.put("eventid", EventManager.getInstance().getEventId());
		cValues.put("registrantid", androidId);

		try {
			DataRecord query = Database.query("myagenda", "sessionid", sessionId);
			// An existing myagenda row for the session is updated, otherwise a new one is
			// inserted, so saving the same session twice still leaves one row.
			if (query.hasValue("id")) Database.update("myagenda", cValues, "sessionid=?",
					new String[]{sessionId});
			else Database.insert("myagenda", cValues);

			// Only a save of this fragment's own session in the agenda layout changes the screen:
			// the registration block switches to registered, or the star fills, and isInAgenda
			// turns true.
			if (inAgenda && sessionId.equalsIgnoreCase(this.sessionId))
			{
				if (hasFullBanner) showRegisteredState(registerButtonView, unregisterButtonView, tagContainer, false);
				else
				{
					Drawable starIconDrawable = ViewUtils.tintDrawable(getHostActivity(), R.drawable.ic_star_filled, Strings.getColor("actionImageOverlayColor"));
					starIcon.setImageDrawable(starIconDrawable);
					starIcon.setContentDescription(Strings.get("general_label_remove_agenda"));
				}
				isInAgenda = true;
			}
		} catch (Exception e) {
			Logger.error("ADD AGENDA LOCALLY", "Error while updating dttb MY AGENDA ADD LOCALLY " + e.getMessage());
		} finally {
			// The progress ends whether the write succeeded or failed.
			hideProgress();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 498: // the share item added in onCreateOptionsMenu
				shareSession();
				break;
			case R.id.actionbar_notes_button:
				// A logged-in user opens notes for a result; anyone else is asked to log in.
				if (UserSession.isLoggedIn()) {
					Intent intent = new Intent();
					intent.putExtra("type", "sessions");
					intent.putExtra("typeid", sessionId);
					intent.putExtra("eventid", session.getString("eventid"));
					intent.putExtra("displayTitle", session.getString("name"));
					ActivityLauncher.launchForResult(getHostActivity(), intent,
							ActivityLauncher.REQUEST_NOTES,
							session.getString("name", ""));
					Tracker.EventTracker.track("notes", "session", sessionId);
				} else {
					requestLogin();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		String pendingResult = "";

		switch (requestCode) {
			case ADD_CALENDAR_TO_AGENDA_PERMISSION_REQUEST_CODE:
				// Only the first grant result, WRITE_CALENDAR as requested, is checked; the branch
				// repeats the click handler's action on the cell kept in calendarButton.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					String attendeeNames = "";

					if (session.getString("meeting", "0").equals("1")) {
						List<DataRecord> attendees = queryAttendees(sessionId);

						for (DataRecord attendee2 : attendees) {
							attendeeNames += attendee2.getString("firstname") + " "
									+ attendee2.getString("name") + "\n";
						}
					}

					// The location follows the same rule as the row built in onCreateView:
					// meetings use "location", sessions "locationname", and the plain layout falls
					// back to "location".
					String location = session.getString(session.getString("meeting", "0").equals("1") ? "location" : "locationname");

					if (location == null && (!inAgenda)) {
						location = session.getString("location");
					}

					Tracker.EventTracker.track("addtocalendar", "session", session.getString("id", ""));

					if (calendarButton.textView.getText().toString().equalsIgnoreCase(Strings.get("session_action_add_to_calendar"))) {

						long calenderId = CalendarHelper.addToCalendar(getHostActivity(), session.getString("startdate"), session.getString("enddate"), session.getString("name", ""), attendeeNames, location, false);
						// The returned event id is kept on the button as a string and stored in sessions.exported_calendar_id. The label
						// switches to remove only for an id above zero, so a failed add leaves the
						// add label in place.
						calendarButton.setTag(String.valueOf(calenderId));

						if (calenderId > 0) {
							ContentValues cv = new ContentValues();
							cv.put("exported_calendar_id", String.valueOf(calenderId));
							Database.update("sessions", cv, "id = " + sqlLiteral(sessionId));
							calendarButton.textView.setText(Strings.get("session_action_remove_from_calendar"));
						}
					} else if (calendarButton.textView.getText().toString().equalsIgnoreCase(Strings.get("session_action_remove_from_calendar"))) {
						Uri deleteUri = null;
						// loadExportedCalendarId also replaces the field session; the label
						// switches back to add after the delete call.
						deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(loadExportedCalendarId()));
						getHostActivity().getContentResolver().delete(deleteUri, null, null);

						calendarButton.textView.setText(Strings.get("session_action_add_to_calendar"));

					}
				}
				break;
			case DOCUMENT_PERMISSION_REQUEST_CODE:
				// Every queued request with this code is removed and the link of the last one is
				// kept, so two taps queue two links and only the later one opens.
				Iterator<PendingRequest> iter = pendingRequests.iterator();

				while (iter.hasNext()) {
					PendingRequest entry = iter.next();

					if (entry.getRequestCode() == requestCode) {
						pendingResult = entry.getResult();
						iter.remove();
					}

				}
				// The queued document opens once the permission is granted.
				if (!StringUtils.isEmpty(pendingResult) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ContentUtils.openDocument(getHostActivity(), pendingResult);
				}

				break;
			default:
				// Other request codes return without further handling.
				return;
		}
	}

	/**
	 * Asks the server to change this record's agenda status under REGISTER_LOADER_ID, with the
	 * event id taken from the field session. A parent record is sent as the parent id, which lets
	 * the answer name a session to add through sessionIdToAdd.
	 */
	public void startAgendaStatusLoader(Object record, Object parentRecord)
	{
		DataRecord sessionRecord = (DataRecord) record;
		DataRecord parentSession = (DataRecord) parentRecord;

		List<ParcelableNameValuePair> params = new ArrayList<>();
		params.add(new ParcelableNameValuePair("eventid", session.getString("eventid")));
		params.add(new ParcelableNameValuePair("sessionid", sessionRecord.getString("id")));

		AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false);

		if (parentSession != null)
			agendaRequestObject.setParentId(parentSession.getString("id"));

		AsyncInputOperations input = new AsyncInputOperations(REGISTER_LOADER_ID, agendaRequestObject);
		Bundle args = new Bundle();
		args.putParcelable(AGENDAREQUESTOBJECT, input);

		// An existing loader is restarted so the new arguments are used; forceLoad starts the
		// request in both branches.
		Loader<Object> loader = getHostActivity().getSupportLoaderManager().getLoader(REGISTER_LOADER_ID);
		if (loader != null) {
			loader = getHostActivity().getSupportLoaderManager().restartLoader(REGISTER_LOADER_ID, args,this);
			loader.forceLoad();
		} else {
			loader = getHostActivity().getSupportLoaderManager().initLoader(REGISTER_LOADER_ID, args,this);
			loader.forceLoad();
		}
	}

    /**
     * Refreshes event-wide agenda data after a change, and does nothing when offline, when the
     * agenda is read-only, when the helper is disabled or when registration is off; the answer
     * arrives under AGENDA_EVENT_LOADER_ID.
     */
    public void loadAgendaEvent() {

        if (!NetworkUtils.isOnline(getHostActivity())
                || AgendaManager.getInstance().isAgendaReadOnly()
                || !AgendaTimeHelper.isEnabled()
                || !AgendaManager.getInstance().isRegistrationEnabled())
            return;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new ParcelableNameValuePair("appid", AppUtils.APP_ID));

        AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false);

        AsyncInputOperations input = new AsyncInputOperations(AGENDA_EVENT_LOADER_ID, agendaRequestObject);
        Bundle args = new Bundle();
        args.putParcelable(AGENDAREQUESTOBJECT, input);

        Loader<Object> loader = getHostActivity().getSupportLoaderManager().getLoader(AGENDA_EVENT_LOADER_ID);
        if (loader != null) {
            loader = getHostActivity().getSupportLoaderManager().restartLoader(AGENDA_EVENT_LOADER_ID, args,this);
            loader.forceLoad();
        } else {
            loader = getHostActivity().getSupportLoaderManager().initLoader(AGENDA_EVENT_LOADER_ID, args,this);
            loader.forceLoad();
        }
    }

    /**
     * Every loader id gets an AgendaLoader; which request it runs comes from the parcel put under
     * AGENDAREQUESTOBJECT, whose operation id matches the loader id. A missing Bundle gives a null
     * input.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        AsyncInputOperations input = null;
        if(args != null){
            input = args.getParcelable(AGENDAREQUESTOBJECT);
        }

        return new AgendaLoader<>(getHostActivity(), new AgendaTimeHelper(getHostActivity()), input);
    }

    /**
     * Builds one child-session cell for the plain layout with its name, time range with time zone,
     * comma-joined speakers and, when flag "43" is on, registration tags. Tapping it opens the
     * child's detail for a result.
     */
    public View createSessionView(final DataRecord record) {

        final View v = LayoutInflater.from(getHostActivity()).inflate(
                R.layout.cell_session, null);

        int textColor = Strings.getColor("textcolor");

        v.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#22222222"));
        v.findViewById(R.id.sep).setVisibility(View.VISIBLE);

        final TextView nameView = v.findViewById(R.id.text);
        final TextView timeView = v.findViewById(R.id.sub1);
        final TextView speakersView = v.findViewById(R.id.sub2);

        nameView.setTextColor(textColor);
        timeView.setTextColor(textColor);
        speakersView.setTextColor(textColor);

        // Single quotes are doubled so the id cannot break out of the SQL literal
        List<DataRecord> speakers = Database
                .rawQuery("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == '"
                        + String.valueOf(record.getString("id")).replace("'", "''") + "' ORDER BY name;");

        String speakerTxt = "";

        if (speakers.size() > 0) {
            int spLen = speakers.size();
            for (int i = 0; i < spLen; i++) {
                speakerTxt += StringUtils.join(speakers.get(i).getString("firstname"), speakers
                        .get(i).getString("name"));

				if (i != spLen - 1) {
					speakerTxt += ", ";
				}
			}
		}

        String starttime = record.getString("starttime", "");
        starttime = starttime.replace("h", ":");

        String endtime = record.getString("endtime", "");
        endtime = endtime.replace("h", ":");
        String date = DateFormats.formatTime(getHostActivity(), starttime, "HH:mm");
        String date2 = DateFormats.formatTime(getHostActivity(), endtime, "HH:mm");

        // The time zone label is taken for the current event.
        String shortTimeZone = TimeZoneFormatter.formatTimeZone(EventManager.getInstance().getEventId());
        String subStr = StringUtils.join(date, "-", date2, shortTimeZone);

        nameView.setText(record.getString("name"));
        timeView.setText(subStr);
        speakersView.setText(speakerTxt);

        // An empty speaker text hides the speakers line.
        speakersView.setVisibility(speakerTxt.length() == 0 ? View.GONE : View.VISIBLE);

        if (FeatureFlags.isEnabled(EventManager.getInstance().getEventId(),
				"43")) {
			boolean registrationRequired = record.getString(
					"registrationrequired", "").equals("1")
					&& AgendaManager.getInstance().isRegistrationEnabled();
            LinearLayout tagContainer = (LinearLayout) v.findViewById(R.id.tag_container);

			if (registrationRequired) {
				tagContainer.setVisibility(View.VISIBLE);

				Context context = getContext();
				String fullText = Strings.get("session_label_full");
				int fullBgColor = Color.rgb(231, 76, 60);
				int fullTextColor = Color.WHITE;
				String closedText = Strings.get("session_label_closed");
				int closedBgColor = Color.rgb(231, 76, 60);
				int closedTextColor = Color.WHITE;
				String regRequired = Strings.get("session_label_registrationrequired");
				int regRequiredBgcolor = Color.rgb(243, 156, 18);
				int regRequiredTextColor = Color.WHITE;
				String registered = Strings.get("session_label_registered");
				int registeredBgColor = Color.rgb(46, 204, 113);
				int registeredTextColor = Color.WHITE;

				// Any persprog row for the child counts as added. Full and closed tags stack
				// first; then the registered tag, or the registration-required tag when neither
				// full nor closed, so an open child not yet added shows registration-required
				// alone.
				boolean isAdded = Database.count("persprog", "sessionid", record.getString("id", "")) > 0;
				boolean isClosed = record.getString("isclosed").equals("1");
				boolean isFull = record.getString("isfull").equals("1");
				boolean isRegistrationRequired = !(isFull || isClosed);

				if (isFull) tagContainer.addView(new AgendaActionView(context, fullText, fullTextColor, fullBgColor));
				if (isClosed) tagContainer.addView(new AgendaActionView(context, closedText, closedTextColor, closedBgColor));

				if (isAdded) tagContainer.addView(new AgendaActionView(context, registered, registeredTextColor, registeredBgColor));
				else if (isRegistrationRequired) tagContainer.addView(new AgendaActionView(context, regRequired, regRequiredTextColor, regRequiredBgcolor));
            } else {
				// A child without its own registration still shows registration-required when any
				// of its own children need registration, registration is enabled and the agenda is
				// not read-only.
				boolean containsRegistrableSession = Database
						.count("sessions", "registrationrequired = 1 AND parentid",
								record.getString("id", "")) > 0;

				if (containsRegistrableSession
                        && AgendaManager.getInstance().isRegistrationEnabled() &&
                        !AgendaManager.getInstance().isAgendaReadOnly()) {
                    tagContainer.setVisibility(View.VISIBLE);

                    Context context = getContext();
					String regRequired = Strings.get("session_label_registrationrequired");
					int regRequiredBgcolor = Color.rgb(243, 156, 18);
					int regRequiredTextColor = Color.WHITE;

                    tagContainer.addView(new AgendaActionView(context, regRequired,
                            regRequiredTextColor, regRequiredBgcolor));

                }
            }
        }

        v.setBackgroundDrawable(ViewUtils.getCellBackground());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Intent intent = new Intent();
                intent.putExtra("id", record.getString("id"));
				ActivityLauncher.launchForResult(getHostActivity(), intent,
						ActivityLauncher.REQUEST_SESSION_DETAIL,
						Strings.get("session_title_detail"));

            }
        });

        // Set the background color and bg link
        String premium = record.getString("premium");
        // A premium child replaces the cell background with the premium color.
        if (premium != null) {
            v.setBackgroundColor(Strings.getColor("premiumCellBgColor"));
		}

		return v;
	}

    /**
     * Asks the server to add the given session under the loader id AgendaTimeHelper.ADD, with the
     * event id taken from the field session; onLoadFinished handles the answer in the same case as
     * REGISTER_LOADER_ID.
     */
    public void addToAgenda(Object data) {
        DataRecord chosedSession = (DataRecord) data;
        List<ParcelableNameValuePair> param = new ArrayList<>();
        param.add(new ParcelableNameValuePair("eventid", session.get("eventid")));
        param.add(new ParcelableNameValuePair("sessionid", chosedSession.get("id")));

        AgendaRequestObject agendaRequestObject = new AgendaRequestObject(param, false);
        AsyncInputOperations input = new AsyncInputOperations(AgendaTimeHelper.ADD, agendaRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("agendaRequestObject", input);
        if (getActivity().getSupportLoaderManager().getLoader(AgendaTimeHelper.ADD) != null)
            getActivity().getSupportLoaderManager().restartLoader(AgendaTimeHelper.ADD, bundle, this).forceLoad();
        else
            getActivity().getSupportLoaderManager().initLoader(AgendaTimeHelper.ADD, bundle, this).forceLoad();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The attendee list is rebuilt on every resume so statuses changed elsewhere show up.
        showAttendees();
        // The awaiting-response row is matched with the selection arguments from UserSession; when
        // present, accept and decline get their labels and go to onClick, otherwise the buttons
        // are hidden.
        DataRecord attendancequery = Database.getRecord("persprog", "meetingstatus == 'awaiting response' AND sessionid == '" + sessionId + "' AND attendeeid", UserSession.getSelectionArgs(getActivity()));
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
        if (query.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
            // The top-level filter is swapped for this session's children, for example session 42
            // gives " sessions.parentid='42'".
            querySub = query.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", " sessions.parentid='" + sessionId + "'");
        }


        // The agenda layout uses the agenda sessions query, which carries ismyagenda for each
        // row's star; the plain layout uses its own query with the premium join.
        if (inAgenda)
            records = Database.queryRecords(querySub);
        else {
            String q = "Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'  where meeting == '0'  AND sessions.parentid='"+ sessionId + "' ORDER BY  starttime, name COLLATE NOCASE";
            records = Database.queryRecords(q);
        }
        // The list exists only when children were found at build time, and its rows are rebuilt
        // from scratch on each resume.
        if (container != null) {
            container.removeAllViews();

            for (DataRecord session : records) {
                if (!inAgenda) {
                    container.addView(createSessionView(session));

                } else {
                    View convert = getLayoutInflater().inflate(R.layout.agenda_recycle_view, null);
                    convert.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Nested rows hide their side line, though bindSession still sizes it.
                    convert.findViewById(R.id.side_line).setVisibility(View.GONE);
                    container.addView(convert);
                    SessionViewHolder holder = new SessionViewHolder(convert);
                    bindSession(holder, session);
                }
            }

        }

        if (confbagHelper != null) {
            confbagHelper.refresh();
        }


        // The sync, which also refreshes the polls, runs only while polls are enabled and the
        // device is online.
        if (pollsEnabled && NetworkUtils.isOnline(getActivity()))
            new AgendaSyncTask(SessionDetailFragment.this).execute();
    }

     /**
      * Observes the unread count for the view's lifetime and updates the badge only while
      * chatSession is set: 0 hides it, 1 to 9 shows the digit and anything higher shows "9+", so
      * 12 shows "9+".
      */
     public void updateUnreadBadge(Cell cell){
        viewModel.getData().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {

                if(chatSession!=null){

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
        // Saved so onCreateView can restore the id when the arguments lack one.
        outState.putString("id", sessionId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A session without an id, which also made onCreateView return an empty view, sends the
        // user to the session picker.
        if (!session.has("id")) {
            ActivityLauncher.launchSessionPicker(SessionDetailFragment.this);
        }

    }

    @Override
    public void onClick(View v) {
        // The star toggles the agenda, the rating and review views open the dialog for their
        // tagged record, accept answers the meeting at once and decline opens the decline screen
        // for a result.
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

    public void setUnreadCount(Integer count) {
        // Null and negative counts are ignored.
        if (count != null && count > -1)
            viewModel.getData().setValue(count);
    }

    @Override
    public boolean onBackPressed() {
        // With no change the host gets a "no refresh" result; after a change the refresh result
        // already set stays.
        if (!needsRefresh)
            finishWithResult(false);
        return super.onBackPressed();
    }

    public void shareSession() {
        String name = session.get("name");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getEventName(getActivity()));
        intent.putExtra(Intent.EXTRA_TEXT, name);
        // ShareHelper.share receives the session name and the share label.
        ShareHelper.share(getActivity(), name, null, Strings.get("session_action_share"));

        Tracker.instance.track("share", "session", session.getOrDefault("id", ""));
    }

    /**
     * Removes the local agenda row. The star and isInAgenda change only when the removed session is the
     * one shown here. updatedSessionData, when given, is stored as an agenda entry.
     */
    public void removeFromAgenda(Object data, Object updatedSession) {

        DataRecord record = (DataRecord) data;
        DataRecord updatedSessionData = (DataRecord) updatedSession;

        String sessionId = record.get("id");
        ContentValues values = new ContentValues();
        values.put("sessionid", record.get("id"));
        values.put("eventid", EventManager.getInstance().getEventId());

        try {
            // A failed delete is only logged; the screen update and the replacement save still
            // run.
            Database.delete("myagenda", "sessionid", sessionId);
        } catch (Exception e) {
            Logger.error("REMOVE AGENDA LOCALLY", "Error while updating db MY AGENDA REMOVE LOCALLY " + e.getMessage());
        }

        // Only the removal of this fragment's own session in the agenda layout changes the screen:
        // the registration block switches back, or the star empties, and isInAgenda turns false.
        if(inAgenda && sessionId.equalsIgnoreCase(this.sessionId)){
            if(hasFullBanner) {
                showRegistrationRequired(registerButtonView, unregisterButtonView, tagContainer);
            }else{
                starIcon.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                starIcon.setContentDescription(Strings.get("general_label_add_agenda"));}

            isInAgenda = false;

        }

        if (updatedSessionData != null) {
            // The replacement is flagged as in the agenda and saved locally; saveAgendaLocally
            // also ends the progress.
            updatedSessionData.fields.put("ismyagenda", "1");
            saveAgendaLocally(updatedSessionData, true);
        }
        hideProgress();

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // All agenda loaders answer here, told apart by their id.
        switch (loader.getId()) {
            case REGISTER_LOADER_ID:
            case AgendaTimeHelper.ADD:
                // A null answer ends the progress with a generic error.
                if (data == null) {
                    hideProgress();
                    Toast.makeText(getContext(), Strings.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }

                DataRecord currentSessionData = (DataRecord) data;
                hideProgress();


                // An answer with both message and errormessage is a refusal. A message containing
                // "maximum capacity" marks the session full locally, rereads it and, when a
                // registration block exists, replaces its tags with one full tag and hides both
                // buttons; the message is always shown.
                if (currentSessionData.get("message") != null && currentSessionData.get("errormessage") != null) {
                    if (currentSessionData.get("message").contains("maximum capacity")) {
                        ContentValues sessionsvalues = new ContentValues();
                        sessionsvalues.put("isfull", "1");
                        Database.update("sessions", sessionsvalues, "id = '" + sessionId + "' AND eventid = '" + EventManager.getInstance().getEventId() + "'");
                        session = Database.getRecord("sessions", "id", sessionId);
                        // the tags and buttons exist only in the registration block
                        if (hasFullBanner) {
                            tagContainer.removeAllViews();
                            tagContainer.addView(new AgendaActionView(getActivity(), Strings.get("session_label_full"), accentColor, accentColor, true));
                            registerButtonView.setVisibility(View.GONE);
                            unregisterButtonView.setVisibility(View.GONE);
                        }
                    }
                    Toast.makeText(getActivity(), currentSessionData.get("message"), Toast.LENGTH_SHORT).show();
                } else if (currentSessionData.get("id") != null) {
                    // The answer's ismyagenda gives the new state of the session it names.
                    String isMyAgenda = currentSessionData.get("ismyagenda");
                    // "1" means the session is now in the agenda and "0" means it was removed. The
                    // star and isInAgenda change only when the response is for this fragment's session,
                    // compared without regard to case.
                    if (isMyAgenda.equalsIgnoreCase("1")) {
                        if (inAgenda && hasFullBanner)
                            if (currentSessionData.get("id").equalsIgnoreCase(sessionId))
                                showRegisteredState(registerButtonView, unregisterButtonView, tagContainer, false);

                        if (currentSessionData.get("id").equalsIgnoreCase(sessionId)) {
                            starIcon.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_filled, Strings.getColor("actionImageOverlayColor")));
                            isInAgenda = true;
                            starIcon.setContentDescription(Strings.get("general_label_remove_agenda"));
                        }

                    } else if (isMyAgenda.equalsIgnoreCase("0")) {
                        if (inAgenda && hasFullBanner)
                            if (currentSessionData.get("id").equalsIgnoreCase(sessionId)) {
                                showRegistrationRequired(registerButtonView, unregisterButtonView, tagContainer);
                                // Removing frees a place, so a session marked full locally is set
                                // back to not full and read again.
                                if (session.get("isfull").equalsIgnoreCase("1")) {
                                    ContentValues sessionsvalues = new ContentValues();
                                    sessionsvalues.put("isfull", "0");
                                    Database.update("sessions", sessionsvalues, "id = '" + sessionId + "' AND eventid = '" + EventManager.getInstance().getEventId() + "'");
                                    session = Database.getRecord("sessions", "id", sessionId);
                                }
                            }
                        if (currentSessionData.get("id").equalsIgnoreCase(sessionId)) {
                            starIcon.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                            isInAgenda = false;
                            starIcon.setContentDescription(Strings.get("general_label_add_agenda"));
                        }
                        // A removal may come with a session that has to be added in its place
                        if (currentSessionData.get("sessionIdToAdd") != null && loader.getId() == REGISTER_LOADER_ID) {
                            DataRecord sessionToAddRecord = new DataRecord();
                            sessionToAddRecord.fields.put("id", currentSessionData.get("sessionIdToAdd"));
                            addToAgenda(sessionToAddRecord);
                        }
                    }
                    // Event-wide agenda data is refreshed after every successful change.
                    loadAgendaEvent();

                } else {
                    hideProgress();
                    if (currentSessionData.has("errormessage")) {
                        Snackbar.make(rootView, currentSessionData.get("errormessage"), Snackbar.LENGTH_LONG).show();
                    }
                }

                break;
            case AGENDA_EVENT_LOADER_ID:
                // The session is read again; when a registration block exists, the session is full
                // and the first tag reads registered, the block is redrawn as "Full, Registered".
                session = Database.getRecord("sessions", "id", sessionId);
                if (hasFullBanner && session.get("isfull").equalsIgnoreCase("1")) {
                    TextView reg = (TextView) tagContainer.getChildAt(0);
                    if (reg != null && reg.getText() != null && reg.getText().toString().equalsIgnoreCase(Strings.get("session_label_registered")))
                        showRegisteredState(registerButtonView, unregisterButtonView, tagContainer, true);
                }
                break;
            case AGENDA_STAR_ON_DETAIL:
                // The agenda icon is redrawn from isInAgenda only in the schedule module, while the
                // details are bound in every case.
                if (progressBar != null) hideProgress();
                if (!StringUtils.isEmpty(agendaQuery)) {
                    List<DataRecord> reusltSessionRec = Database.queryRecords(agendaQuery);
                    // isInAgenda follows the first row's ismyagenda. Any value other than "0" or "1",
                    // or no row at all, leaves isInAgenda unchanged.
                    if (reusltSessionRec.size() > 0) {
                        session = reusltSessionRec.get(0);
                        if (session.get("ismyagenda") != null) {
                            if (session.get("ismyagenda").equalsIgnoreCase("0"))
                                isInAgenda = false;
                            else if (session.get("ismyagenda").equalsIgnoreCase("1"))
                                isInAgenda = true;
                        }
                    }
                }
                if (inAgenda) {
                    // launcherId is refreshed from flag "107" for the current event.
                    launcherId = FeatureFlags.getValue("107", EventManager.getInstance().getEventId());
                    if(isInAgenda){
                        starIcon.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_filled, Strings.getColor("actionImageOverlayColor")));
                        starIcon.setContentDescription(Strings.get("general_label_remove_agenda"));
                    }
                    else
                    {
                        starIcon.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                        starIcon.setContentDescription(Strings.get("general_label_add_agenda"));}
                }
                // The registration block is redrawn from the reloaded session; the new list stays
                // empty because the pager is hidden in the agenda layout.
                bindSessionDetails(new ArrayList<>());
                break;

        }
    }

	/**
	 * Loads the rating summary or the user's own review off the main thread. A weak reference
	 * keeps the task from holding the fragment; the load is skipped when the fragment is gone or
	 * the session id is empty, and the result is bound only if the fragment still exists.
	 */
	private static final class SessionLoadTask extends AsyncTask<String, Void, DataRecord> {

		private WeakReference<SessionDetailFragment> contextRef;
		private String mode;

		public SessionLoadTask(SessionDetailFragment context, String mode) {
			this.contextRef = new WeakReference<SessionDetailFragment>(context);
			this.mode = mode;
		}

		@Override
		protected DataRecord doInBackground(String... params) {

			if (contextRef.get() == null || StringUtils.isEmpty(params[0])) {
				return null;
			}
			// Mode "1" loads the rating summary and "2" the own review; any other mode yields null.
			// The default being listed first does not change which label matches.
			switch (this.mode) {
				default:
					return null;
				case "1":
					// The application context is used for the background load.
					return new RatingDialog().loadRatingSummary(contextRef.get().getContext().getApplicationContext(), "2", params[0]);
				case "2":
					return new RatingDialog().loadOwnReview(contextRef.get().getContext().getApplicationContext(), "2", params[0]);
			}

		}

		@Override
		protected void onPostExecute(DataRecord result) {
			super.onPostExecute(result);

			if (contextRef.get() == null) {
				return;
			}

			// bindRatingView accepts a null result and then shows the no-rating state.
			contextRef.get().bindRatingView(this.mode, result);

		}

	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {

	}

	/**
	 * Holds the views of one agenda_recycle_view row for bindSession. The track circles are the
	 * "track_circle" layers inside each dot's LayerDrawable, kept so bindSession can recolor them
	 * directly; the tag labels are read from Strings when the holder is created.
	 */
	class SessionViewHolder {

		private TextView nameView;
		private TextView premiumExtraLineView;
		private TextView dateTimeView;
		private TextView locationView;
		private TextView speakersView;
		private ImageView starView;
		private ImageView trackColor1View;
		private ImageView trackColor2View;
		private ImageView trackColor3View;
		private ImageView trackColor4View;
		private ImageView trackColor5View;
		private LinearLayout agendaSessionLayout;
		private RelativeLayout locationLayout;
		private RelativeLayout speakerLayout;

		/**
		 * Hides the whole location line, icon included.
		 */
		public void hideLocation() {
			locationLayout.setVisibility(View.GONE);
		}

		/**
		 * Shows the location line with the given text.
		 */
		public void showLocation(String location) {
			locationLayout.setVisibility(View.VISIBLE);
			locationView.setText(location);
		}

		private LinearLayout tagContainer;
		private LinearLayout detailsView;
		private View sideLineView;
		private ImageView meetingImageView;
		private ImageView speakerImageView;
		private ImageView locationImageView;

		private View itemView;

		private GradientDrawable trackCircle1;
		private GradientDrawable trackCircle2;
		private GradientDrawable trackCircle3;
		private GradientDrawable trackCircle4;
		private GradientDrawable trackCircle5;

		/**
		 * Label text and colors for the four registration tags; bindSession passes them to
		 * AgendaActionView.
		 */
		String labelFull = Strings.getLabel("session_label_full");
		int labelFullTextColor = Color.WHITE;
		int labelFullBgColor = Color.rgb(231, 76, 60);

		String labelClosed = Strings.getLabel("session_label_closed");
		int labelClosedTextColor = Color.WHITE;
		int labelClosedBgColor = Color.rgb(231, 76, 60);

		String labelRegistrationRequired = Strings.getLabel("session_label_registrationrequired");
		int labelRegistrationRequiredTextColor = Color.WHITE;
		int labelRegistrationRequiredBgColor = Color.rgb(243, 156, 18);

		String labelRegistered = Strings.getLabel("session_label_registered");
		int labelRegisteredTextColor = Color.WHITE;
		int labelRegisteredBgColor = Color.rgb(46, 204, 113);

		public SessionViewHolder(View itemView) {

			this.itemView = itemView;

			nameView = (TextView) itemView.findViewById(R.id.tv_session_name);
			premiumExtraLineView = (TextView) itemView.findViewById(R.id.tv_session_premium_extra_line);
			dateTimeView = (TextView) itemView.findViewById(R.id.tv_session_date_and_time);
			locationView = (TextView) itemView.findViewById(R.id.tv_session_location);
			speakersView = (TextView) itemView.findViewById(R.id.tv_session_speakers);
			starView = (ImageView) itemView.findViewById(R.id.image_view_star_my_agenda);
			trackColor1View = (ImageView) itemView.findViewById(R.id.track_color1);
			trackColor2View = (ImageView) itemView.findViewById(R.id.track_color2);
			trackColor3View = (ImageView) itemView.findViewById(R.id.track_color3);
			trackColor4View = (ImageView) itemView.findViewById(R.id.track_color4);
			trackColor5View = (ImageView) itemView.findViewById(R.id.track_color5);
			agendaSessionLayout = (LinearLayout) itemView.findViewById(R.id.linear_agenda_session);
			locationLayout = (RelativeLayout) itemView.findViewById(R.id.rel_session_location);
			speakerLayout = (RelativeLayout) itemView.findViewById(R.id.rel_session_speaker);
			tagContainer = (LinearLayout) itemView.findViewById(R.id.tag_container);
			detailsView = (LinearLayout) itemView.findViewById(R.id.linear_circle);
			sideLineView = itemView.findViewById(R.id.side_line);

			meetingImageView = (ImageView) itemView.findViewById(R.id.meeting_image);
			speakerImageView = (ImageView) itemView.findViewById(R.id.iv_session_speaker);
			locationImageView = (ImageView) itemView.findViewById(R.id.iv_session_location);

			ViewUtils.styleTextView(nameView);
			ViewUtils.setTextColor(R.id.tv_session_name, Strings.getColor("textcolor"), itemView);

			ViewUtils.styleTextView(premiumExtraLineView);
			ViewUtils.setTextColor(R.id.tv_session_premium_extra_line, Strings.getColor("textcolor"), itemView);

			ViewUtils.styleTextView(dateTimeView);
			ViewUtils.setTextColor(R.id.tv_session_date_and_time, Strings.getColor("textcolor"), itemView);

			ViewUtils.styleTextView(locationView);
			ViewUtils.setTextColor(R.id.tv_session_location, Strings.getColor("textcolor"), itemView);


			ViewUtils.styleTextView(speakersView);
			ViewUtils.setTextColor(R.id.tv_session_speakers, Strings.getColor("textcolor"), itemView);

			LayerDrawable d1 = (LayerDrawable) trackColor1View.getDrawable();
			LayerDrawable d2 = (LayerDrawable) trackColor2View.getDrawable();
			LayerDrawable d3 = (LayerDrawable) trackColor3View.getDrawable();
			LayerDrawable d4 = (LayerDrawable) trackColor4View.getDrawable();
			LayerDrawable d5 = (LayerDrawable) trackColor5View.getDrawable();

			trackCircle1 = (GradientDrawable) d1.findDrawableByLayerId(R.id.track_circle);
			trackCircle2 = (GradientDrawable) d2.findDrawableByLayerId(R.id.track_circle);
			trackCircle3 = (GradientDrawable) d3.findDrawableByLayerId(R.id.track_circle);
			trackCircle4 = (GradientDrawable) d4.findDrawableByLayerId(R.id.track_circle);
			trackCircle5 = (GradientDrawable) d5.findDrawableByLayerId(R.id.track_circle);

		}

	}
}
