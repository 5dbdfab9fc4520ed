package app.session;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import com.aventri.connect2023.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.agenda.AgendaManager;
import com.tapcrowd.app.modules.voting.PollObject;
import com.tapcrowd.app.utils.Constants;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.EventContext;
import com.tapcrowd.app.utils.FeatureFlags;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.Tracker;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.Cell;
import data.Database;
import localization.Strings;
import rating.RatingDialog;
import user.UserSession;
import callbacks.AgendaListener;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AgendaListener {

	private volatile String sessionId;
	DataRecord session;
	View rootView;
	private Cell attendeesCell;
	private DataRecord chatSession;
	private String chatConversationId;
	private String pubnubChannelId;
	private boolean needsRefresh = false;

	private void showAttendees() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final List<DataRecord> attendees = queryAttendees(sessionId);
		// The cell appears only for meetings that have at least one attendee.
		if (session.getOrDefault("meeting", "0").equals("1") && attendees.size() > 0) {
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.meeting_accepted);
			// ImageSpan draws a drawable within its bounds, and a fresh drawable has empty bounds.
			// Without these calls the icons would not show.
			drawable.setBounds(0, 0, 48, 48);
			Drawable drawable2 = getContext().getResources().getDrawable(R.drawable.meeting_declined);
			drawable2.setBounds(0, 0, 48, 48);
			Drawable drawable3 = getContext().getResources().getDrawable(R.drawable.meeting_pending);
			drawable3.setBounds(0, 0, 48, 48);
			CharSequence label = "";
			final int count = attendees.size();
			for (int i = 0; i < count; i++) {
				DataRecord udc = attendees.get(i);
				String name = StringUtils.fullName(udc.get("firstname"), udc.get("name"));
				// The two leading spaces are needed. The first character is covered by the status
				// icon span, and the second keeps the icon apart from the name.
				SpannableString string = new SpannableString("  " + name);

				// Icon for the attendee's meeting status
				Drawable d = udc.getOrDefault("meetingstatus", "").equals("confirmed") ? drawable : // Confirmed
						udc.getOrDefault("meetingstatus", "").equals("declined") ? drawable2 : // Declined
								drawable3; // Pending

				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
				string.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				// The first attendee starts the label, and each later one is added on a new line.
				label = label.equals("") ? string : TextUtils.concat(label, "\n", string);
			}
			// Empties the cell from an earlier call before a new one is built.
			if (attendeesCell != null) attendeesCell.removeAllViews();

			attendeesCell = ViewUtils.addCell(rootView, new SpannableString(label), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This uses the list captured when the cell was built. One attendee opens the
					// detail screen directly, and several open the list for this session and
					// event.
					if (attendees.size() == 1) {
						Intent i = new Intent();
						i.putExtra("id", attendees.get(0).get("id"));
						ActivityLauncher.launch(H(), i, ActivityLauncher.ATTENDEE_DETAIL, Strings.getText("attendee_title_detail"));
					} else {
						Intent intent = new Intent();
						intent.putExtra("sessionid", sessionId);
						intent.putExtra("eventid", session.get("eventid"));
						ActivityLauncher.launch(H(), intent, ActivityLauncher.ATTENDEE_LIST, Strings.getText("attendee_title_detail"));
					}
				}
			}, 0, ViewUtils.tintDrawable(H(), R.drawable.icon_contact, Strings.getColor("actionImageOverlayColor")));

			attendeesCell.setBackgroundDrawable(ViewUtils.getCellBackground());
			attendeesCell.setLayoutParams(params);
		}
	}

	/**
	* Queries and returns the conversation associated with this session.
	*/
	private DataRecord getConversation() {
		// Falls back to the host activity's "id" extra only while no conversation id is set.
		if (chatConversationId == null) {
			chatConversationId = H().getIntent().getStringExtra("id");
		}
		chatSession = Database.selectFirst("conversation", "id", chatConversationId);
		return chatSession;
	}

	private List<DataRecord> queryAttendees(String sessionid) {
		// sqlEscapeString wraps the id in quotes and escapes it, so it is compared as a literal. A
		// null id becomes the text "null" and matches no row. The inner join keeps only attendees
		// who have a persprog row for this session.
		String query = String.format("SELECT attendees.*, persprog.meetingstatus FROM attendees" +
						" INNER JOIN persprog ON attendees.id == persprog.attendeeid" +
						" WHERE persprog.sessionid == %1$s" +
						" ORDER BY firstname, name",
				DatabaseUtils.sqlEscapeString(String.valueOf(sessionid)));
		List<DataRecord> attendees = Database.selectAll(query);
		return attendees;
	}

	private DataRecord getOrCreateConversation() {
		// Once loaded, the conversation is cached, and later calls neither query nor insert again.
		if (chatSession == null) {
			if (chatConversationId == null) {
				chatConversationId = H().getIntent().getStringExtra("id");
			}
			chatSession = Database.selectFirst("conversation", "id", chatConversationId);
			// A record without "id" means no stored conversation. One is inserted and read back,
			// so the returned record matches the stored row.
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

	private String loadExportedCalendarId() {
		String exportedCalendarId = "";
		// Also refreshes the session field from the database. The result is "" when the column is
		// missing or reading fails.
		session = Database.selectFirst("sessions", "id", sessionId);

		try {
			exportedCalendarId = session.getOrDefault("exported_calendar_id", "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return exportedCalendarId;
	}

	private List<PollObject> loadVotingPolls() {
		String query = "SELECT * " +
				"FROM votingpolls " +
				"WHERE sessionid = ?" +
				" AND votingpolls.visible = 1" +
				" AND votingpolls.eventid == ?";
		// Values are bound as parameters, and a null id or event id is bound as the text "null".
		Cursor cursor = Database.getDatabase().rawQuery(query, new String[] {
				String.valueOf(sessionId), String.valueOf(EventContext.getInstance().getEventId()) });

		List<PollObject> pollObjects = new ArrayList<PollObject>();
		PollObject pollObject = new PollObject();

		pollObjects = pollObject.fromCursor(cursor);

		// fromCursor must have read every row, because the cursor is closed here.
		cursor.close();

		return pollObjects;
	}

	private SessionLoadTask loadTask;
	private int requestCount;
	private ProgressBar progressBar;
	private boolean isLoaded;
	/** True when the session is already in the agenda. */
	private boolean isInAgenda;
	private String feedbackId;

	private void startLoadTask(String requestId, String sessionId) {
		// Cancels the previous task first, so only the latest request loads the session.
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
		// Clears FLAG_NOT_TOUCHABLE so the screen takes input again. Branches that stop early call
		// this after setLoading.
		H().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/*
	 * Adds the session to the agenda or removes it from it, either locally or
	 * online, after checking the connection, the permission, the login,
	 * whether the session is full and whether it conflicts with another session.
	 */
	private void toggleSchedule() {
		// Reloads the session so the full flag and times reflect the stored row.
		session = Database.selectFirst("sessions", "id", sessionId);
		setLoading();

		// Helper variables, so we do not need to call it everywhere
		final String sessionDate = session.get("date");
		final String sessionStartTime = session.get("starttime");
		final String sessionEndTime = session.get("endtime");
		final boolean isSessionFull = session.get("isfull").equalsIgnoreCase("1");

		// Online mode needs a connection and a logged-in user. Local mode checks neither.
		if (!AgendaManager.getInstance().isLocalMode()) {
			if (NetworkUtils.isOnline(H())) {
				if (AgendaManager.getInstance().isLocked()) {
					hideProgress();
					Toast.makeText(H(), Strings.getText("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
				} else {
					if (UserSession.getUser(H()) == null
							|| UserSession.getUser(H()).get("id") == null) {
						requestLogin();
						hideProgress();
					} else {
						if (isInAgenda == false) {
							if (!AgendaManager.getInstance().allowsOverlap()) {
								if (AgendaManager.getInstance().hasConflict(sessionDate, sessionStartTime, sessionEndTime)) {
									List<DataRecord> sessions = AgendaManager.getInstance().getConflicting(sessionDate, sessionStartTime, sessionEndTime);
									String message = Strings.getText("persprog_alert_message_already_scheduled_session_delete_prev");
									// Returns early and leaves the flow to the dialog, so the
									// refresh flag and result below are not set on this path.
									showRemoveDialog(sessions, false, message, session);
									return;
								}
							}

							if (isSessionFull) {
								Toast.makeText(H(), Strings.getText("session_label_full"), Toast.LENGTH_LONG).show();
								hideProgress();
							}
							AgendaManager.getInstance().hasConflict(sessionDate, sessionStartTime, sessionEndTime);
							addToAgenda(session);

						} else {
							List<DataRecord> sessions = new ArrayList<DataRecord>();
							sessions.add(session);
							String message = Strings.getText("agenda_remove_alert_message");
							showConfirmDialog(sessions, false, message, false, null);
						}
					}
				}
			} else {
				hideProgress();
				Toast.makeText(H(), Strings.getText(Constants.NO_CONNECTION), Toast.LENGTH_LONG).show();
			}
		} else {
			if (AgendaManager.getInstance().isLocked()) {
				hideProgress();
				Toast.makeText(H(), Strings.getText("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
			} else {
				if (isInAgenda == false) {
					if (!AgendaManager.getInstance().allowsOverlap()) {
						if (AgendaManager.getInstance().hasConflict(sessionDate, sessionStartTime, sessionEndTime)) {
							List<DataRecord> sessions = AgendaManager.getInstance().getConflicting(sessionDate, sessionStartTime, sessionEndTime);
							String message = Strings.getText("persprog_alert_message_already_scheduled_session_delete_prev");
							showRemoveDialog(sessions, true, message, session);
							return;
						}
					}

					if (isSessionFull) {
						Toast.makeText(H(), Strings.getText("session_label_full"), Toast.LENGTH_LONG).show();
						hideProgress();
						return;
					}

					AgendaManager.getInstance().hasConflict(sessionDate, sessionStartTime, sessionEndTime);
					saveAgendaLocally(session, false);

				} else {
					List<DataRecord> sessions = new ArrayList<DataRecord>();
					sessions.add(session);
					String message = Strings.getText("agenda_remove_alert_message");
					showConfirmDialog(sessions, true, message, false, null);
				}
			}
		}
		// Reached by every path that does not return early, including the locked, login and
		// offline branches.
		needsRefresh = true;
		finishWithResult(true);
	}

	private void showRatingDialog(DataRecord attendeePersprog) {
		Tracker.eventTracker.trackEvent("sessionrating", "session", session.get("id"));
		DataRecord rateandreview = Database.selectFirst("ratingsnreviewssettings", "eventid", EventContext.getInstance().getEventId());
		String showratings = rateandreview.getOrDefault("showratings", "0");
		String allowsessionratings = rateandreview.getOrDefault("allowsessionratings", "0");
		String allowsessionreviews = rateandreview.getOrDefault("allowsessionreviews", "0");
		String showreviews = rateandreview.getOrDefault("showreviews", "0");
		String anonymous = rateandreview.getOrDefault("anonymous", "0");
		String sessionmoderation = rateandreview.getOrDefault("sessionmoderation", "0");
		String reviewfeature = FeatureFlags.getValue("106", EventContext.getInstance().getEventId());

		// Rating or reviewing needs both the session flag and the event setting to be "1".
		// Anonymous reviews also need reviews to be allowed.
		boolean canVoteSession = session.getOrDefault("allowSessionRating", "0").equals("1");
		boolean canReviewSession = session.getOrDefault("allowsessionreview", "0").equals("1");
		boolean hasRegularRatings = showreviews.equals("1") || showratings.equals("1");

		if ("1".equals(feedbackId)) {
			// A null persprog counts as not yet rated.
			final String attendeeDeviceId = attendeePersprog == null ? "" : attendeePersprog.getOrDefault("deviceid", "");
			final String attendeeRating = attendeePersprog == null ? "" : attendeePersprog.getOrDefault("ownrating", "");
			final String attendeeRatingStatus = attendeePersprog == null ? "" : attendeePersprog.getOrDefault("ratingstatus", "");

			// The form opens only when there is no device id, no rating status, and no rating or a
			// rating of zero. Otherwise existing ratings are shown if the event shows ratings or
			// reviews, and a message is shown if not.
			if (StringUtils.isEmpty(attendeeDeviceId) && StringUtils.isEmpty(attendeeRatingStatus) && (StringUtils.isEmpty(attendeeRating) || "0.0".equals(attendeeRating) || "0".equals(attendeeRating))) {
				new RatingDialog().showRateAndReview(H(), reviewfeature, "2", sessionId, "", session.get("name"), "", "", (canVoteSession && allowsessionratings.equals("1")), (canReviewSession && allowsessionreviews.equals("1")), ((allowsessionreviews.equals("1") && canReviewSession) && anonymous.equals("1")), (sessionmoderation.equals("1")), hasRegularRatings, showreviews.equals("1"), showratings.equals("1"));
			} else {
				if (hasRegularRatings) {
					new RatingDialog().showRatings(H(), "2", sessionId, session.get("name"), showratings.equals("1"), showreviews.equals("1"), "", "", "", (canVoteSession && allowsessionratings.equals("1")), (canReviewSession && allowsessionreviews.equals("1")));
				} else {
					Toast.makeText(H(), Strings.getText("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
				}
			}
		} else if ("2".equals(feedbackId) && (attendeePersprog == null || !attendeePersprog.has("reviewid"))) {
				new RatingDialog().showRateAndReview(H(), reviewfeature, "2", sessionId, "", session.get("name"), "", "", (canVoteSession && allowsessionratings.equals("1")), (canReviewSession && allowsessionreviews.equals("1")), ((allowsessionreviews.equals("1") && canReviewSession) && anonymous.equals("1")), (sessionmoderation.equals("1")), hasRegularRatings, showreviews.equals("1"), showratings.equals("1"));
		} else {
			if (hasRegularRatings) {
				new RatingDialog().showRatings(H(), "2", sessionId, session.get("name"), showratings.equals("1"), showreviews.equals("1"), "", "", "", (canVoteSession && allowsessionratings.equals("1")), (canReviewSession && allowsessionreviews.equals("1")));
			} else {
				Toast.makeText(H(), Strings.getText("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
			}
		}

	}

}
