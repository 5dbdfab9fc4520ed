package app.session;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import agenda.AgendaListener;
import agenda.PollAdapter;
import com.aventri.connect2023.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.agenda.AgendaRequestObject;
import com.tapcrowd.app.modules.agenda.AgendaTimeHelper;
import com.tapcrowd.app.modules.agenda.AgendaManager;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.AppUtils.Logger;
import com.tapcrowd.app.utils.BroadcastUtils;
import com.tapcrowd.app.utils.CalendarHelper;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.DateFormats;
import com.tapcrowd.app.utils.EventManager;
import com.tapcrowd.app.utils.EventSettings;
import com.tapcrowd.app.utils.FeatureFlags;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.TimeZoneFormatter;
import com.tapcrowd.app.utils.Tracker;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;
import com.tapcrowd.app.views.Cell;
import com.tapcrowd.app.views.AgendaActionView;
import database.Database;
import loaders.AgendaLoader;
import localization.Strings;
import user.UserSession;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

// Excerpt: this file shows one part of the SessionDetailFragment class. It covers the
// agenda actions, the session view builder and the calendar and loader handling.
// Members used here and declared elsewhere in the class:
//   private BroadcastReceiver unreadReceiver
//   private List<DataRecord> queryAttendees(String sessionId)
//   private String loadExportedCalendarId()
//   private void hideProgress()
//   private void showRegisteredState(TextView nameView, TextView ratingDescriptionView, LinearLayout tagContainer, boolean isRegistered)
//   public void shareSession()
//   private static final class SessionLoadTask extends AsyncTask<String, Void, DataRecord>
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AgendaListener {

	private final static int REGISTER_LOADER_ID = 100021;
	private final static int MMF_EVENT_LOADER_ID = 100032;

	private final static String AGENDAREQUESTOBJECT = "agendaRequestObject";

	private final static int ADD_CALENDAR_PERMISSION_REQUEST_CODE = 80;
	private final static int ADD_CALENDAR_TO_AGENDA_PERMISSION_REQUEST_CODE = 82;

	private EventSettings eventSettings;
	private volatile String sessionId;
	DataRecord session;
	private PollAdapter agendaCallback;
	View rootView;
	LinearLayout container;
	Cell calendarButton;
	private Cell attendeesCell;
	private ProgressDialog loadingDialog;

	private RecyclerView recyclerView;

	private boolean isLoaded = false;
	private boolean hasFullBanner = false;
	private TextView nameView;
	private TextView ratingDescriptionView;
	private LinearLayout tagContainer;
	private boolean inAgenda;
	private SessionLoadTask loadTask;

	private boolean isInAgenda;
	private int rowIndex;
	private ImageView starIcon;

	/**
	 * The running load task is cancelled and dropped so it does not deliver into a destroyed
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

		// The poll adapter is stopped before it is released. The field is cleared so later calls
		// see null.
		if (agendaCallback != null) {
			agendaCallback.stop();
			agendaCallback.release();
		}

		agendaCallback = null;

        BroadcastUtils.unregister(getContext(), unreadReceiver);
	}

	/**
	 * View references are dropped here so they do not outlive the view. Any code running after
	 * this must allow for null fields.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		recyclerView = null;
        rootView = null;
		container = null;
		eventSettings = null;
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
		// The device ANDROID_ID is stored as the registrant id of the local agenda row.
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
			// There is one local row per session id: an existing row is updated, otherwise a new
			// one is inserted.
			DataRecord query = Database.query("myagenda", "sessionid", sessionId);
			if (query.hasValue("id")) Database.update("myagenda", cValues, "sesessionid=?",
					new String[]{sessionId});
			else Database.insert("myagenda", cValues);

			// The local sessionId shadows the field. The star and registered state change only
			// when the saved session is the one on screen, compared without case, and only while
			// inAgenda is set.
			if (inAgenda && sessionId.equalsIgnoreCase(this.sessionId))
			{
				// With a full banner the registered state is shown. Otherwise the star icon is
				// filled and its description switches to the remove action.
				if (hasFullBanner) showRegisteredState(nameView, ratingDescriptionView, tagContainer, false);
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
			hideProgress();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.sessiondetail_actionbar_share_button:
				shareSession();
				break;
			case R.id.actionbar_notes_button:
				// Notes open only for a logged-in user.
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
					requestCalendarAccess();
				}
				break;
		}
		// Every item falls through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		String pendingResult = "";

		switch (requestCode) {
			case ADD_CALENDAR_TO_AGENDA_PERMISSION_REQUEST_CODE:
				// An empty grantResults array means the request was cancelled. That is treated as
				// a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					String attendeeNames = "";

					// Only meetings list attendees, one "firstname name" per line, in the event
					// description.
					if (session.getString("meeting", "0").equals("1")) {
						List<DataRecord> attendees = queryAttendees(sessionId);

						for (DataRecord attendee2 : attendees) {
							attendeeNames += attendee2.getString("firstname") + " "
									+ attendee2.getString("name") + "\n";
						}
					}

					// Meetings take their place from "location", other sessions from
					// "locationname". Outside the agenda a null "locationname" falls back to
					// "location".
					String location = session.getString(session.getString("meeting", "0").equals("1") ? "location" : "locationname");

					if (location == null && (!inAgenda)) {
						location = session.getString("location");
					}

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

					Tracker.EventTracker.track("addtocalendar", "session", session.getString("id", ""));

					// The button label holds the calendar state. The matching localized text picks
					// between add and remove, and any other label does nothing.
					if (calendarButton.textView.getText().toString().equalsIgnoreCase(Strings.get("session_action_add_to_calendar"))) {

						long calenderId = CalendarHelper.addToCalendar(getHostActivity(), session.getString("startdate"), session.getString("enddate"), session.getString("name", ""), attendeeNames, location, false);
						// The returned event id is kept on the button as a string. The label
						// switches to remove only for an id above zero, so a failed add leaves the
						// add label in place.
						calendarButton.setTag(String.valueOf(calenderId));

						if (calenderId > 0) {
							calendarButton.textView.setText(Strings.get("session_action_remove_from_calendar"));
						}
					} else if (calendarButton.textView.getText().toString().equalsIgnoreCase(Strings.get("session_action_remove_from_calendar"))) {
						Uri deleteUri = null;
						// Removal deletes the calendar event whose id was stored on export. The
						// label goes back to add whatever row count the delete returns.
						deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(loadExportedCalendarId()));
						int rows = getHostActivity().getContentResolver().delete(deleteUri, null, null);

						calendarButton.textView.setText(Strings.get("session_action_add_to_calendar"));

					}
				}
				break;
			case ADD_CALENDAR_PERMISSION_REQUEST_CODE:
				Iterator<PendingCallback> iter = pendingCallbacks.iterator();

				while (iter.hasNext()) {
					PendingCallback entry = iter.next();

					// Each pending callback for this request code is removed once it is read.
					if (entry.getRequestCode() == requestCode) {
						pendingResult = entry.getResult();
						iter.remove();
					}

					if (!StringUtils.isEmpty(pendingResult)) {
						CalendarHelper.showMessage(getHostActivity(), pendingResult);
					}
				}

				break;
			// Unknown request codes are ignored.
			default:
				return;
		}
	}

	public void removeFromAgenda(Object record, Object parentRecord)
	{
		DataRecord sessionRecord = (DataRecord) record;
		DataRecord parentSession = (DataRecord) parentRecord;

		List<ParcelableNameValuePair> params = new ArrayList<>();
		// The event id comes from the shown session and the session id from the record passed in.
		// A parent id is added only when a parent is given.
		params.add(new ParcelableNameValuePair("eventid", session.getString("eventid")));
		params.add(new ParcelableNameValuePair("sessionid", sessionRecord.getString("id")));

		AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false);

		if (parentSession != null)
			agendaRequestObject.setParentId(parentSession.getString("id"));

		AsyncInputOperations input = new AsyncInputOperations(REGISTER_LOADER_ID, agendaRequestObject);
		Bundle args = new Bundle();
		args.putParcelable(AGENDAREQUESTOBJECT, input);

		Loader<Object> loader = getHostActivity().getSupportLoaderManager().getLoader(REGISTER_LOADER_ID);
		// An existing loader is restarted because initLoader would reuse it with its old arguments
		// and ignore the new request. forceLoad makes the request run now rather than waiting for
		// the loader to start itself.
		if (loader != null) {
			loader = getHostActivity().getSupportLoaderManager().restartLoader(REGISTER_LOADER_ID, args,this);
			loader.forceLoad();
		} else {
			loader = getHostActivity().getSupportLoaderManager().initLoader(REGISTER_LOADER_ID, args,this);
			loader.forceLoad();
		}
	}

    public void loadAgendaEvent() {

        // This returns silently, with no loader and no callback, when offline, when the agenda is
        // read-only, or when agenda time or registration is disabled.
        if (!NetworkUtils.isOnline(getHostActivity())
                || AgendaManager.getInstance().isAgendaReadOnly()
                || !AgendaTimeHelper.isEnabled()
                || !AgendaManager.getInstance().isRegistrationEnabled())
            return;

        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new ParcelableNameValuePair("appid", AppUtils.APP_ID));

        AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false);

        AsyncInputOperations input = new AsyncInputOperations(MMF_EVENT_LOADER_ID, agendaRequestObject);
        Bundle args = new Bundle();
        args.putParcelable(AGENDAREQUESTOBJECT, input);

        Loader<Object> loader = getHostActivity().getSupportLoaderManager().getLoader(MMF_EVENT_LOADER_ID);
        if (loader != null) {
            loader = getHostActivity().getSupportLoaderManager().restartLoader(MMF_EVENT_LOADER_ID, args,this);
            loader.forceLoad();
        } else {
            loader = getHostActivity().getSupportLoaderManager().initLoader(MMF_EVENT_LOADER_ID, args,this);
            loader.forceLoad();
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        AsyncInputOperations input = null;
        if(args != null){
            input = args.getParcelable(AGENDAREQUESTOBJECT);
        }

        // input is null when no arguments were passed, and the loader receives it as is.
        return new AgendaLoader<>(getHostActivity(), new AgendaTimeHelper(getHostActivity()), input);
    }

    public View createSessionView(final DataRecord record) {

        final View v = LayoutInflater.from(getHostActivity()).inflate(
                R.layout.cell_session, null);

        int textColor = Strings.getColor("textcolor");

        v.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#22222222"));
        v.findViewById(R.id.sep).setVisibility(View.VISIBLE);

        final TextView textView1 = (TextView) v.findViewById(R.id.text);
        final TextView textView2 = (TextView) v.findViewById(R.id.sub1);
        final TextView textView3 = (TextView) v.findViewById(R.id.sub2);

        textView1.setTextColor(textColor);
        textView2.setTextColor(textColor);
        textView3.setTextColor(textColor);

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

				// Speakers are joined with ", " and no trailing separator. The order comes from
				// the query's ORDER BY name.
				if (i != spLen - 1) {
					speakerTxt += ", ";
				}
			}
		}

        if (speakerTxt.equals("")) speakerTxt = "";

        String starttime = record.getString("starttime", "");
        // An "h" separator is turned into ":" before formatting, so "09h30" becomes "09:30".
        starttime = starttime.replace("h", ":");

        String endtime = record.getString("endtime", "");
        endtime = endtime.replace("h", ":");
        String date = DateFormats.formatTime(getHostActivity(), starttime, "HH:mm");
        String date2 = DateFormats.formatTime(getHostActivity(), endtime, "HH:mm");

        String shortTimeZone = TimeZoneFormatter.formatTimeZone(EventManager.getInstance().getEventId());
        String subStr = StringUtils.join(date, "-", date2, shortTimeZone);

        textView1.setText(record.getString("name"));
        textView2.setText(subStr);
        textView3.setText(speakerTxt);

        // The speaker line is hidden when no speakers are linked.
        textView3.setVisibility(speakerTxt.length() == 0 ? View.GONE : View.VISIBLE);

        // Tags are built only while this event's feature flag is on.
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
				int fullTextColor = -1;
				String closedText = Strings.get("session_label_closed");
				int closedBgColor = Color.rgb(231, 76, 60);
				int closedTextColor = -1;
				String regRequired = Strings.get("session_label_registrationrequired");
				int regRequiredBgcolor = Color.rgb(243, 156, 18);
				int regRequiredTextColor = -1;
				String registered = Strings.get("session_label_registered");
				int registeredBgColor = Color.rgb(46, 204, 113);
				int registeredTextColor = -1;

				// A session counts as registered when it has at least one row in persprog.
				boolean isAdded = Database.count("persprog", "sessionid", record.getString("id", "")) > 0;
				boolean isClosed = record.getString("isclosed").equals("1");
				boolean isFull = record.getString("isfull").equals("1");
				// The registration-required tag shows only when the session is neither full nor
				// closed.
				boolean isRegistrationRequired = !(isFull || isClosed);

				if (isFull) tagContainer.addView(new AgendaActionView(context, fullText, fullTextColor, fullBgColor));
				if (isClosed) tagContainer.addView(new AgendaActionView(context, closedText, closedTextColor, closedBgColor));

				// Registered takes priority over the registration-required tag. The full and
				// closed tags can still appear next to registered.
				if (isAdded) tagContainer.addView(new AgendaActionView(context, registered, registeredTextColor, registeredBgColor));
				else if (isRegistrationRequired) tagContainer.addView(new AgendaActionView(context, regRequired, regRequiredTextColor, regRequiredBgcolor));
            } else {
				// For a session without its own registration, this counts child sessions that
				// require registration. The extra condition is passed inside the column argument.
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
					int regRequiredTextColor = -1;

                    tagContainer.addView(new AgendaActionView(context, regRequired,
                            regRequiredTextColor, regRequiredBgcolor));

                }
            }
        }

        v.setBackgroundDrawable(ViewUtils.getCellBackground());

        // A tap opens the detail screen for this row's session id.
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
        // This runs after the cell background drawable is set, so any non-null premium value
        // replaces it.
        if (premium != null) {
            v.setBackgroundColor(Strings.getColor("premiumCellBgColor"));
		}

		return v;
	}
}
