package app.session;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import com.aventri.connect2023.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.Gallery;
import com.tapcrowd.app.modules.agenda.AgendaManager;
import com.tapcrowd.app.modules.agenda.AgendaTimeHelper;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.AppLog;
import com.tapcrowd.app.utils.Constants;
import com.tapcrowd.app.utils.ContentUtils;
import com.tapcrowd.app.utils.CurrentEvent;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.DocumentUtils;
import com.tapcrowd.app.utils.EventSettings;
import com.tapcrowd.app.utils.FeatureFlags;
import com.tapcrowd.app.utils.ImageLoader;
import com.tapcrowd.app.utils.LinkedItemHelper;
import com.tapcrowd.app.utils.ModuleUtils;
import com.tapcrowd.app.utils.Navigator;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.PermissionUtils;
import com.tapcrowd.app.utils.SessionRegistrar;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.Tracker;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.Cell;
import com.tapcrowd.app.views.ExpandableHtmlDescriptionView;
import theme.Strings;
import chat.ChatService;
import user.UserSession;
import viewmodel.SessionViewModel;
import compat.ColorRes;
import listeners.AgendaListener;
import database.Database;
import feedback.FeedbackLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Session detail screen. It has an agenda-style layout (inAgenda) and a plain layout, and builds
 * its action rows from the local database.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AgendaListener {

    private static final int AGENDA_STAR_ON_DETAIL = 100034;
    /**
     * Also the request code for the calendar write permission prompt.
     */
    private static final int EXPORT_SESSION_ID = 82;
    View rootView;
    LinearLayout container;
    private ImageView starIcon;
    private LinearLayout agendaAddLayout;
    private ProgressBar progressBar;
    private EventSettings confbagHelper;
    private String regRoles = Constants.NO_ROLE;
    private String allowRatings = "";
    private String allowReviews = "";
    private String chatConversationId;
    private String pubnubChannelId;

    private DataRecord chatSession;
    Cell calendarButton;
    private int pageCount;
    private boolean inAgenda;
    private boolean isLoaded;
    private boolean isFirstLoad;
    private volatile String launcherId;
    SessionViewModel viewModel;
    private String agendaId;
    private boolean isInAgenda;
    private boolean isActive;
    private String feedbackId;

    private volatile String sessionId;
    DataRecord session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // The built view is cached in rootView and reused when the view is recreated. The else
        // branch detaches it from its previous parent first, because a View with a parent cannot
        // be added to the new ScrollView.
        if (rootView == null) {
            sessionId = getArguments().getString("id");
            if (this.session == null) {
                session = Database.querySingle("sessions", "id", sessionId);
                // Meetings always use the plain detail layout.
                if (session.get("meeting", "0").equals("1")) {
                    inAgenda = false;
                }
            }
            viewModel = ViewModelProviders.of(this).get(SessionViewModel.class);
            if (inAgenda) {
                rootView = inflater.inflate(R.layout.layout_agenda_detail, null, false);
                starIcon = rootView.findViewById(R.id.iv_agenda);
                starIcon.setContentDescription(Strings.getString("general_label_add_agenda"));
                agendaAddLayout = rootView.findViewById(R.id.ll_add_to_agenda);
                progressBar = rootView.findViewById(R.id.pb_loading);
                // Agenda data is loaded under AGENDA_STAR_ON_DETAIL only when online and only when
                // isFirstLoad is false.
                if (NetworkUtils.isConnected() && !isFirstLoad) {
                    loadAgendaData(true, AGENDA_STAR_ON_DETAIL);
                }
            } else {
                rootView = inflater.inflate(R.layout.sessiondetailrealty, null, false);
            }
            agendaId = AgendaTimeHelper.getAgendaQuery();
            String checkSubsession = "(sessions.parentid = 0 OR sessions.parentid IS NULL)";

            // Swaps the top-level-only filter of the agenda query for a filter on this one id, so
            // the query returns this session's row with its ismyagenda flag even when it is a
            // subsession. Example: "(sessions.parentid = 0 OR sessions.parentid IS NULL)" becomes
            // "sessions.id='42'".
            if (agendaId.contains(checkSubsession)) {
                agendaId = agendaId.replace(checkSubsession, "sessions.id=" + sqlLiteral(sessionId));
            }
            if (inAgenda) {
                if (!(StringUtils.isEmpty(sessionId)) && !(StringUtils.isEmpty(agendaId))) {
                    List<DataRecord> data = Database.queryList(agendaId);
                    if (data.size() > 0) {
                        session = data.get(0);
                        // Only "0" or "1", in any case, changes isInAgenda. Any other value, or no
                        // matching row, leaves it at its previous value, which starts as false.
                        if (session.get("ismyagenda") != null) {
                            if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                                isInAgenda = false;
                            } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                                isInAgenda = true;
                            }
                        }
                    }
                }

                // When the agenda is hidden, both the star and the add-to-agenda bar are removed
                // from the layout.
                if (AgendaManager.getInstance().isHidden()) {
                    starIcon.setVisibility(View.GONE);
                    agendaAddLayout.setVisibility(View.GONE);
                }
            } else {
                session = Database.querySingle("sessions", "id", sessionId);
            }
            if (inAgenda) {
                // The agenda layout takes the launcher of type "107". The plain layout takes the
                // session launcher of the session's own event.
                launcherId = FeatureFlags.getLauncherForEvent("107", CurrentEvent.getInstance().get());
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

            // This restores state only when the arguments gave no id. It reloads the session from
            // the saved id the same way as above.
            if (savedInstanceState != null) {
                if (this.sessionId == null) {
                    this.sessionId = savedInstanceState.getString("id");
                    if (inAgenda) {
                        if (!(StringUtils.isEmpty(sessionId))) {
                            agendaId = AgendaTimeHelper.getAgendaQuery();
                            String check = "(sessions.parentid = 0 OR sessions.parentid IS NULL)";
                            if (agendaId.contains(check)) {
                                agendaId = agendaId.replace(check, "sessions.id=" + sqlLiteral(sessionId));
                            }
                            List<DataRecord> data = Database.queryList(agendaId);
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

            // The rest of the method needs a session row. If the id matches nothing, a blank
            // placeholder view is returned and no detail is built.
            if (!this.session.has("id")) {
                AppLog.Logger.log("Session", "Session not found : " + sessionId);
                View v = new View(getContext());
                return v;
            }
            // Only the first of the comma-separated roles is kept, so "speaker,staff" becomes
            // "speaker". A null column falls back to NO_ROLE. split never returns null, and for an
            // empty string it yields one empty element.
            regRoles = Database.querySingle("registrant", "id", UserSession.getUser(getActivity()).get("id")).get("reg_roles");
            if (regRoles == null)
                regRoles = Constants.NO_ROLE;
            else {
                String[] parts = regRoles.split(",");
                if (parts != null) {
                    regRoles = parts[0];
                }
            }
            ViewUtils.setText(R.id.name, this.session.get("name", ""), rootView);
            SessionRegistrar registrar = new SessionRegistrar(getActivity(), rootView, SessionRegistrar.Type.session, sessionId, this.session.get("eventid"));
            List<String> imageUrls = new ArrayList<>();
            bindSessionDetails(imageUrls);

            LinearLayout.LayoutParams hasChildrenParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (this.session.has("description")) {
                LinearLayout container = rootView.findViewById(R.id.container);
                container.addView(new ExpandableHtmlDescriptionView(getContext(), session.getHtml("description")));
            }

            // At most one feedback cell is added, and ratings take precedence over reviews. Each
            // one needs the module enabled, the session flag and the event setting all equal to
            // "1", plus a logged-in user or anonymous set to "1". feedbackId records which type
            // was started: "1" for rating, "2" for review.
            boolean rateReviewEnable = ModuleUtils.isEnabled(CurrentEvent.getInstance().get(), "106");
            if (rateReviewEnable && this.session.get("meeting", "0").equals("0")) {
                DataRecord ratingReviews = Database.querySingle("ratingsnreviewssettings", "eventid", CurrentEvent.getInstance().get());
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

            if (isLoaded) {
                setupRecyclerView();
            }
            // Speakers are ordered by last name, then first name, ignoring case. The button label
            // follows this order.
            String query = "SELECT * FROM speakers INNER JOIN speaker_session " +
                    "ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == " + sqlLiteral(sessionId) +
                    " ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE";
            final List<DataRecord> speakerList = Database.queryList(query);
            if (speakerList.size() > 0) {
                int size = speakerList.size();
                String speakersName = "";
                // Builds the joined label with ", " between names and none after the last one, for
                // example "Ann Lee, Bo Park".
                for (int i = 0; i < size; i++) {
                    speakersName += StringUtils.formatName(speakerList.get(i).get("firstname"), speakerList.get(i).get("name"));
                    if (i != size - 1)
                        speakersName += ", ";
                }
                View.OnClickListener speakersListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        // A single speaker opens that speaker's detail directly. Several open a
                        // list filtered to this session and titled by the launcher of module type
                        // 40.
                        if (speakerList.size() == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("id", speakerList.get(0).get("speakerid"));
                            if (inAgenda)
                                intent.putExtra("isFromAgenda", true);
                            ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.SPEAKER_DETAIL, Strings.getString("speaker_title_detail"));
                        } else {
                            DataRecord speakerLauncher = Database.query("launchers",
                                    "moduletypeid =? AND eventid =?",
                                    new String[]{"40", CurrentEvent.getInstance().get()});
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

            // Meetings keep their place in "location" and sessions in "locationname". Outside the
            // agenda layout a session without locationname falls back to "location".
            String locationName = session.get(session.get("meeting", "0").equals("1") ? "location" : "locationname");
            if (locationName == null && !inAgenda) {
                locationName = session.get("location");
            }

            if (locationName != null) {
                View.OnClickListener floorplanListener = null;
                // The location row is always added when a name exists. It only becomes clickable
                // when xpos is present and non-zero. A non-numeric xpos makes parseFloat throw.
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
            View.OnClickListener toNotes = new View.OnClickListener() {
                public void onClick(View view) {
                    // Logged-in users open the notes screen for this session. Anyone else goes
                    // through showNotes instead.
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
            // The agenda layout gates notes on flag "107" and the plain layout on "10". Both take
            // their label from "35".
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

            // The confbag or agenda action is bound only when allowAddToConfbag is "1", using the
            // launcher id chosen above.
            if (session.get("allowAddToConfbag", "0").equals("1")) {
                confbagHelper = new EventSettings(this, rootView, EventSettings.Kind.session, session.get("id"), session.get("eventid"), null);
                if (inAgenda)
                    confbagHelper.bindAgendaAction(launcherId);
                else
                    confbagHelper.bindConfbagAction(launcherId);
            }

            // A missing capacity counts as 0. Only the plain layout hands zero capacity to the
            // registrar. A non-integer value makes parseInt throw.
            int maxSession = Integer.parseInt(session.get("maximumcapacity", "0"));
            if (maxSession == 0) {
                if (!inAgenda)
                    registrar.handleZeroCapacity();
            }


            boolean chatModelEnable = isChatEnabled();
            if (chatModelEnable && session.get("enablesessionchat", "0").equals("1")
                    && session.get("meeting", "0").equals("0")) {
                // The click handler reads chatConversationId when tapped, not when created, so the
                // value assigned below is the one it uses. If the id is empty, a tap does nothing.
                Cell chat = ViewUtils.addCell(rootView, "Session Chat", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        if (!TextUtils.isEmpty(chatConversationId)) {
                            intent.putExtra("id", chatConversationId);
                            intent.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
                            // The unread position is cleared before the chat opens.
                            setPosition(0);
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

                if (!TextUtils.isEmpty(chatConversationId)) {
                    getOrCreateConversation();
                    // The unread badge is shown only when the conversation record exists and
                    // carries an unreadcount. A non-numeric count makes parseInt throw.
                    if (chatSession != null && chatSession.has("unreadcount")) {
                        setPosition(Integer.parseInt(chatSession.get("unreadcount", "0")));
                        updateUnreadBadge(chat);
                    }
                }

                if (!TextUtils.isEmpty(pubnubChannelId)) {
                    ChatService.subscribe(getActivity(), pubnubChannelId);
                }
                chat.setBackgroundDrawable(ViewUtils.getCellBackground());
            }
            if (session.get("meeting", "0").equals("0")) {
                // The Q&A row needs a launcher of module type 61 for this event and the session's
                // allowQandA set to "1". Meetings never get one.
                int totalCount = Database.count("launchers", "eventid == " + sqlLiteral(session.get("eventid")) + " AND moduletypeid", "61");
                if (totalCount > 0 && this.session.has("allowQandA") && this.session.get("allowQandA").equals("1")) {
                    final DataRecord qaLauncher = Database.querySingle("launchers", "eventid == " + sqlLiteral(session.get("eventid")) + " AND moduletypeid", "61");
                    View.OnClickListener questionListener = new View.OnClickListener() {
                        public void onClick(View view) {
                            // Native launchers receive a SQL query for the session's speakers.
                            // Otherwise the web module is opened with the datasource parameters
                            // joined by '&', so they extend a query string already in mobileurl.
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

            if (session.get("meeting", "0").equals("0")) {
                int count = Database.count("launchers", "eventid == " + sqlLiteral(session.get("eventid")) + " AND moduletypeid", "102");
                if (count > 0) {
                    addQuestionButton(inAgenda);
                }
            }

            if (session.get("meeting", "0").equals("0")) {
                // The rating row needs a launcher of module type 60 and allowSessionRating set to
                // "1". It is separate from the rating cell added above.
                int count = Database.count("launchers", "eventid == " + sqlLiteral(session.get("eventid")) + " AND moduletypeid", "60");
                if (count > 0) {
                    if (this.session.has("allowSessionRating")
                            && this.session.get("allowSessionRating").equals("1")) {

                        final DataRecord ratingLauncher = Database.querySingle("launchers", "eventid == " + sqlLiteral(session.get("eventid")) + " AND moduletypeid", "60");
                        View.OnClickListener ratingListener = new View.OnClickListener() {
                            public void onClick(View view) {
                                // Native rating passes a query naming this session. The web form
                                // gets rateobject parameters appended with '&'.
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

            // The calendar row uses its own label as its state. A click compares the cell text
            // with the localized add and remove strings, ignoring case, to decide whether to
            // create or delete the event. Changing either string or the text elsewhere changes
            // what a click does.
            if (getResources().getBoolean(R.bool.allow_add_to_calendar)) {
                final String eventLocation = locationName;
                View.OnClickListener clickListener = new View.OnClickListener() {
                    public void onClick(View view) {


                        // The listener is only ever attached to rows built by ViewUtils, and the
                        // cast assumes such a row is a Cell.
                        calendarButton = (Cell) view;

                        String speakerInfo = "";

                        // Speaker lines for the calendar description are only built for meetings,
                        // one "first last" per line. Other sessions get an empty description.
                        if (session.get("meeting", "0").equals("1")) {
                            List<DataRecord> speakers = SessionDetailFragment.preloadSpeakers(SessionDetailFragment.this, sessionId);
                            for (DataRecord speaker : speakers) {
                                speakerInfo += speaker.get("firstname") + " " + speaker.get("name") + "\n";
                            }
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                        Tracker.eventTracker.track("addtocalendar", "session", session.get("id", ""));
                        int permissionStatus = ColorRes.checkPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
                        // Without WRITE_CALENDAR the click only requests it under
                        // EXPORT_SESSION_ID. Nothing is exported until the row is tapped again.
                        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {

                            if (calendarButton.textView.getText().toString().equalsIgnoreCase(Strings.getString("session_action_add_to_calendar"))) {

                                long eventId = ContentUtils.addCalendarEvent(getActivity(),
                                        session.get("startdate"),
                                        session.get("enddate"),
                                        session.get("name", ""), speakerInfo, eventLocation, false);
                                // The label switches to remove only when the provider returns a
                                // positive event id. That id is stored in
                                // sessions.exported_calendar_id so the event can be deleted later.
                                if (eventId > 0) {
                                    //store calendar event id locally
                                    ContentValues cv = new ContentValues();
                                    cv.put("exported_calendar_id", String.valueOf(eventId));
                                    Database.update("sessions", cv, "id = " + sqlLiteral(sessionId));
                                    calendarButton.textView.setText(Strings.getString("session_action_remove_from_calendar"));
                                }

                            } else if (calendarButton.textView.getText().toString().equalsIgnoreCase(Strings.getString("session_action_remove_from_calendar"))) {

                                Uri deleteUri = null;
                                // The stored id must be numeric, otherwise parseLong throws. After
                                // a removal it holds "0".
                                deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(SessionDetailFragment.loadExportedCalendarId(SessionDetailFragment.this).toString()));
                                int rows = 0;
                                rows = getActivity().getContentResolver().delete(deleteUri, null, null);
                                // The label and stored id are reset only if the provider actually
                                // deleted a row.
                                if (rows > 0) {
                                    calendarButton.textView.setText(Strings.getString("session_action_add_to_calendar"));
                                    //remove calendar event id from local db

                                    try {
                                        ContentValues cv = new ContentValues();
                                        cv.put("exported_calendar_id", "0");
                                        Database.update("sessions", cv, "id = " + sqlLiteral(sessionId));
                                    } catch (Exception e) {
                                        AppLog.Logger.log("REMOVE CALENDAR EVENT ID LOCALLY", "Error while updating db For calendar event " + e.getMessage());
                                    }

                                }


                            }


                        } else {
                            // Request calendar write permission

                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CALENDAR}, EXPORT_SESSION_ID);
                        }
                    }
                };
                // Only the agenda layout checks for an existing exported event to start with the
                // remove label. The plain layout always starts with add.
                if (inAgenda) {
                    if (isCalendarEventPresent(getExportedCalendarId())) {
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

            // Attachments are confbag rows whose itemtable is 'session' and whose tableid is this
            // session. Each one adds a row labelled with its file name.
            List<DataRecord> files = Database.queryList("confbag", "itemtable == 'session' AND tableid", sessionId);
            for (final DataRecord attach : files) {
                final String label = DocumentUtils.fileName(attach.get("documentlink"));
                View.OnClickListener documentListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        Tracker.eventTracker.track("opendocument", "session", sessionId);

                        if (PermissionUtils.hasPermission(getActivity())) {
                            // Request code 80 ties the queued document link to the permission
                            // result that handles it.
                            pendingRequests.add(new PendingRequest(80, attach.get("documentlink")));
                            PermissionUtils.requestPermission(getActivity(), 80);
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
            // Feedback is loaded into the container only while isActive is false.
            if (!isActive) {
                ViewGroup parent = rootView.findViewById(R.id.container);
                FeedbackLoader.load(parent, session.get("eventid"), sessionId, getActivity(), inAgenda, false, inAgenda);
            }
            ViewUtils.addLinkedItems(this, "session", sessionId, rootView, inAgenda);
            LinkedItemHelper.track(this, rootView, "session", session.get("id"));
            // Collects active, non-deleted forms linked to this session, to its session group, or
            // to any of its tracks. Grouping by destinationitemid shows a form once even when
            // several origins link to it.
            StringBuilder linkItemQuery = new StringBuilder();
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

            // In the agenda layout the gallery gets every URL from bindSessionDetails plus
            // imageurl, joined with a trailing comma, for example "a.jpg,b.jpg,". It opens at the
            // first image.
            if (inAgenda) {
                String strIds = ""; // to Open gallery
                if (this.session.has("imageurl")) {
                    ImageLoader.load((ImageView) rootView.findViewById(R.id.iv_session), this.session.get("imageurl"));
                    imageUrls.add(this.session.get("imageurl"));
                    for (String url : imageUrls) {
                        strIds += url + ",";
                    }

                    final String finalStrIds = strIds;
                    View.OnClickListener gallery = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.eventTracker.track("photos", "session", session.get("id"));
                            Intent intent = new Intent(getActivity(), Gallery.class);
                            intent.putExtra("local", false);
                            intent.putExtra("urls", finalStrIds);
                            intent.putExtra("index", 0);
                            getActivity().startActivity(intent);
                        }
                    };
                    ViewUtils.addAgendaAction(rootView, Strings.getString("info_action_images"), gallery, ViewUtils.getIcon(getActivity(), R.drawable.ic_camera, Strings.getColor("actionImageOverlayColor")));

                } else {
                    // With no image, the detail block and the add-to-agenda bar are moved down and
                    // in, and the empty header view is shown in the navbar colour in its place.
                    CoordinatorLayout.LayoutParams llParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
                    llParams.setMargins(AgendaTimeHelper.dp(20), AgendaTimeHelper.dp(40), AgendaTimeHelper.dp(20), AgendaTimeHelper.dp(20));
                    LinearLayout llMain = rootView.findViewById(R.id.ll_detail);
                    llMain.setLayoutParams(llParams);

                    CoordinatorLayout.LayoutParams addToAgendaParams = (CoordinatorLayout.LayoutParams) agendaAddLayout.getLayoutParams();
                    addToAgendaParams.setMargins(AgendaTimeHelper.dp(50), AgendaTimeHelper.dp(0), AgendaTimeHelper.dp(50), AgendaTimeHelper.dp(50));
                    View emptyView = rootView.findViewById(R.id.empty_view);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setBackgroundColor(Strings.getColor("navbarColor"));
                }
            }
            // Subsessions are non-meeting rows whose parentid is this id, ordered by start time
            // then name. The header and list are added only when there is at least one.
            List<DataRecord> sessions = Database.queryList("sessions", "meeting == '0' AND parentid", sessionId, "starttime, name COLLATE NOCASE");
            if (sessions.size() > 0) {
                ViewUtils.addHeader(Strings.getString("session_header_subsessions"), rootView);
                this.container = ViewUtils.createSubsessionList(rootView);
            }

            // A pending invitation for the current user shows the accept and decline buttons.
            // Their clicks are handled by this fragment's onClick.
            DataRecord request = Database.querySingle("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid", UserSession.getUserId(getActivity()));
            if (request.has("sessionid")) {
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.accept).setOnClickListener(this);
                rootView.findViewById(R.id.decline).setOnClickListener(this);
            }

        } else {
            // The cached rootView is still attached to the ScrollView from the previous call. It
            // must be removed before being wrapped again below.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        // A new ScrollView wraps the cached rootView on every call.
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
     * Quotes a value for direct use in SQL text. sqlEscapeString wraps it in single quotes and
     * doubles any inner quote, so O'Neil becomes 'O''Neil'. String.valueOf turns a null into the
     * text null, so a missing id is compared against the literal 'null' and matches nothing.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }


}
