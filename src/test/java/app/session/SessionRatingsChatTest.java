/*
 * Drives the session detail screen for session s1 against a stub server and the app's local
 * database. Before each test the superclass starts the stub with the JSON from stubData, then data
 * clears the tables these tests touch and inserts the session and a rating launcher. Each test
 * adds its own rows with sql, opens the screen through openSession, clicks views and uses await
 * while background loads finish. Assertions read visible texts, toasts and dialogs, the database
 * through Database.findFirst, and the rows the stub received through stub.table. Helpers find
 * views by walking the window's view tree.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.connect2023.R;
import com.tapcrowd.app.ScreenTest;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.views.Cell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import database.Database;
import localization.Strings;

/** Session detail: ratings and reviews, the session chat, polls, linked forms, feedback and the bag action. */
@RunWith(RobolectricTestRunner.class)
public class SessionRatingsChatTest extends ScreenTest {

    /**
     * Two existing ratings of s1, 4 and 5, so the summary starts at an average of 4.5 over two
     * ratings; r8's rating is anonymous with an empty review. The single chat message and the
     * single feedback entry belong to channel ch-s1 and session s1.
     */
    @Override
    protected String stubData() {
        return "{\"ratings\": [{\"itemtype\": \"2\", \"itemid\": \"s1\", \"deviceid\": \"d7\", \"registrantid\": \"r7\", \"rating\": \"4\", \"review\": \"Great start\", \"anonymous\": \"0\"},"
                + " {\"itemtype\": \"2\", \"itemid\": \"s1\", \"deviceid\": \"d8\", \"registrantid\": \"r8\", \"rating\": \"5\", \"review\": \"\", \"anonymous\": \"1\"}],"
                + " \"chat\": [{\"channel\": \"ch-s1\", \"id\": 1, \"text\": \"Welcome\"}],"
                + " \"feedback\": [{\"eventid\": \"1\", \"sessionid\": \"s1\", \"title\": \"How was the keynote?\", \"url\": \"https://example.org/fb1\"}]}";
    }

    @Before
    public void data() {
        // Clearing each table the tests fill means a test starts from only the rows it inserts
        // itself.
        for (String table : new String[]{"registrant", "sessions", "launchers", "ratingsnreviewssettings", "messagingsettings", "conversation", "votingpolls", "forms", "linkedobject", "sessiontracks", "myconfbag"}) {
            sql("DELETE FROM " + table + ";\n");
        }
        sql("INSERT INTO sessions (id, eventid, name, date, starttime, endtime, startdate, enddate, meeting, parentid) VALUES"
                + " ('s1', '1', 'Keynote', '12/05/2026', '09:30', '10:30', '2026-05-12 09:30:00', '2026-05-12 10:30:00', '0', '0');\n"
                + "INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l106', '1', '106', 'Rate');\n");
    }

    private TCActivity openSession(boolean agenda) {
        Bundle args = new Bundle();
        args.putString("id", "s1");
        // Both agenda flags follow the one argument; only the forms test passes true.
        args.putBoolean("isFromAgenda", agenda);
        args.putBoolean("isModuleAgenda", agenda);
        return open(ActivityLauncher.SESSION_DETAIL, "Session", args);
    }

    /** The views of that type inside root, in order. */
    private static <T extends View> List<T> all(View root, Class<T> type, List<T> found) {
        // Collection is depth first, a parent before its children, and a view is kept only if it
        // matches the type and is itself VISIBLE.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        return all(root, type, new ArrayList<>());
    }

    private static View root(TCActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The row whose text is that, or null. */
    private static Cell row(TCActivity activity, String text) {
        // Returns the first Cell in tree order whose label matches exactly, so with duplicate
        // labels the upper row wins.
        for (Cell cell : all(root(activity), Cell.class)) if (cell.textView.getText().toString().equals(text)) return cell;
        return null;
    }

    private Intent tap(TCActivity activity, String text) {
        row(activity, text).performClick();
        idle();
        // Clicks, lets queued main-thread work run so any startActivity has happened, then pops
        // the started intent, which is null when the row opened nothing.
        return nextStarted();
    }

    private static String text(TCActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The six values fill, in order, allowsessionratings, allowsessionreviews, showratings,
     * showreviews, anonymous and sessionmoderation for event 1.
     */
    private void ratings(String settings) {
        sql("INSERT INTO ratingsnreviewssettings (eventid, allowsessionratings, allowsessionreviews, showratings, showreviews, anonymous, sessionmoderation) VALUES ('1', " + settings + ");\n");
    }

    @Test
    public void theRatingCellShowsTheSummaryRatesAndThenListsRatingsAndReviews() throws Exception {
        signIn("r5");
        sql("UPDATE sessions SET allowSessionRating = '1', allowsessionreview = '1';\n");
        // Ratings, reviews and both displays on; anonymous posting and moderation off.
        ratings("'1', '1', '1', '1', '0', '0'");
        TCActivity activity = openSession(false);
        // With 4 and 5 from the stub, the summary is 2 ratings averaging (4 + 5) / 2 = 4.5.
        await(() -> text(activity, R.id.tv_rating_description).equals("2 ratings, rate this session"));
        assertEquals("4.5", text(activity, R.id.tv_rating_value));

        activity.findViewById(R.id.view_rating).performClick();
        AlertDialog form = dialog();
        // Anonymous posting is off, so the form offers no checkbox.
        assertTrue(all(form.getWindow().getDecorView(), CheckBox.class).isEmpty());
        all(form.getWindow().getDecorView(), RatingBar.class).get(0).setRating(3);
        all(form.getWindow().getDecorView(), EditText.class).get(0).setText("Good pace");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After rating 3 the average becomes (4 + 5 + 3) / 3 = 4.0 over three ratings, and the
        // description switches to the user's own rating.
        await(() -> text(activity, R.id.tv_rating_description).equals("3 ratings, you rated 3"));
        assertEquals("4.0", text(activity, R.id.tv_rating_value));
        assertEquals(Strings.get("rating_message_thanks"), ShadowToast.getTextOfLatestToast());
        // Index 2 is the first row after the two loaded from stubData, so it is the one this post
        // sent.
        Map<String, Object> mine = stub.table("ratings").get(2);
        assertEquals("r5 3 Good pace 0", mine.get("registrantid") + " " + mine.get("rating") + " " + mine.get("review") + " " + mine.get("anonymous"));

        // rated: a tap lists the ratings and reviews instead of the form
        activity.findViewById(R.id.view_rating).performClick();
        // The list opens as a new dialog, so waiting for the latest dialog to differ from the form
        // tells the two apart.
        await(() -> dialog() != form);
        String list = shadowOf(dialog()).getMessage().toString();
        // The list names each shown reviewer by registrant id; r8, anonymous with an empty review,
        // must not appear.
        assertTrue(list, list.startsWith("4.0 ★ (3) ratings") && list.contains("r7: Great start") && list.contains("r5: Good pace") && !list.contains("r8"));
    }

    @Test
    public void anOwnRatingOnTheServerIsShownAndATapSaysAlreadyRated() throws Exception {
        signIn("r5");
        // A rating of 2 by r5 already on the server, with no review.
        stub.table("ratings").add(new java.util.HashMap<>(Map.of("itemtype", "2", "itemid", "s1", "deviceid", "d5", "registrantid", "r5", "rating", "2", "review", "")));
        sql("UPDATE sessions SET allowSessionRating = '1';\n");
        ratings("'1', '0', '0', '0', '0', '0'");
        TCActivity activity = openSession(false);
        // The server's own rating replaces the summary: the description and the value both show 2.
        await(() -> text(activity, R.id.tv_rating_description).equals("You rated 2"));
        assertEquals("2", text(activity, R.id.tv_rating_value));

        activity.findViewById(R.id.view_rating).performClick();
        idle();
        // No form opens; only the toast answers the tap.
        assertNull(dialog());
        assertEquals(Strings.get("rating_alert_message_already_rated"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewOnlyAnonymousAndModeratedThenAlreadyReviewed() throws Exception {
        sql("UPDATE sessions SET allowSessionRating = '1', allowsessionreview = '1';\n");
        // Session ratings off, reviews on, displays off, anonymous posting and moderation on.
        ratings("'0', '1', '0', '0', '1', '1'");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d5"); // signed out: the device tells
        TCActivity activity = openSession(false);
        View review = activity.findViewById(R.id.view_review);
        await(() -> review.getVisibility() == View.VISIBLE);
        // With ratings off, only the review row shows.
        assertEquals(View.GONE, activity.findViewById(R.id.view_rating).getVisibility());

        review.performClick();
        AlertDialog form = dialog();
        // A review-only form has no rating bar.
        assertTrue(all(form.getWindow().getDecorView(), RatingBar.class).isEmpty());
        all(form.getWindow().getDecorView(), EditText.class).get(0).setText("Too short");
        all(form.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The posted review comes back on the row's tag as a record holding reviewid, which marks
        // the review as done.
        await(() -> review.getTag() != null && ((com.tapcrowd.app.utils.DataRecord) review.getTag()).has("reviewid"));
        assertEquals(Strings.get("rating_message_moderated"), ShadowToast.getTextOfLatestToast());
        Map<String, Object> mine = stub.table("ratings").get(2);
        // The rating field is empty, hence the two spaces, and anonymous is 1 from the ticked box;
        // the device id identifies the signed-out poster.
        assertEquals("d5  Too short 1", mine.get("deviceid") + " " + mine.get("rating") + " " + mine.get("review") + " " + mine.get("anonymous"));

        review.performClick();
        idle();
        // The latest dialog is still the earlier form, so the second tap opened none.
        assertEquals(form, dialog());
        assertEquals(Strings.get("rating_alert_message_already_rated"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The channel argument is pasted into the SQL as given: a quoted id or NULL.
     */
    private void chat(String channel) {
        // The module 101 launcher, messaging settings for event 1 and the session's conversation
        // c1 are the rows the chat tests rely on for the Session Chat row.
        sql("INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l101', '1', '101', 'Chat');\n"
                + "INSERT INTO messagingsettings VALUES ('1', '1');\n"
                + "UPDATE sessions SET enablesessionchat = '1', sessionChatConversationId = 'c1', pubnubchannelid = " + channel + ";\n");
    }

    @Test
    public void aNewChatMessageRaisesTheBadgeAndTheRowOpensTheChat() throws Exception {
        chat("'ch-s1'");
        TCActivity activity = openSession(false);
        Cell row = row(activity, "Session Chat");
        // Before any new message, conversation c1 holds zero unread and the badge is hidden.
        assertEquals(View.GONE, row.badge.getVisibility());
        assertEquals("0", Database.findFirst("conversation", "id", "c1").get("unreadcount"));

        Thread.sleep(1000); // the subscription's first answer marks where new messages start
        // Message 2 follows the welcome message already on ch-s1, so it counts as one new unread
        // message.
        synchronized (stub) {
            stub.table("chat").add(Map.of("channel", "ch-s1", "id", 2L, "text", "Hello"));
        }
        // The badge and the stored unreadcount both rise to 1.
        await(() -> row.badge.getVisibility() == View.VISIBLE);
        assertEquals("1", row.badge.getText().toString());
        assertEquals("1", Database.findFirst("conversation", "id", "c1").get("unreadcount"));

        Intent chat = tap(activity, "Session Chat");
        assertEquals(ActivityLauncher.CHAT, chat.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("c1", chat.getStringExtra("id"));
        // Opening the chat clears the badge at once.
        assertEquals(View.GONE, row.badge.getVisibility());
        activity.finish(); // ends the subscription
    }

    @Test
    public void theBadgeShowsNinePlusAboveNineAndHidesAtZero() {
        // The channel is NULL here, and the unread count is set directly in the conversation row.
        chat("NULL");
        sql("INSERT INTO conversation (id, unreadcount) VALUES ('c1', '12');\n");
        TCActivity activity = openSession(false);
        Cell row = row(activity, "Session Chat");
        // Twelve unread is above nine, so the badge caps its text at 9+.
        assertEquals("9+", row.badge.getText().toString());
        assertEquals(View.VISIBLE, row.badge.getVisibility());

        // The action is the package name with ACTION_UPDATE_LAUNCHER appended, no separator;
        // setPackage limits the broadcast to the app's own package.
        String action = app.getPackageName() + "ACTION_UPDATE_LAUNCHER";
        sql("UPDATE conversation SET unreadcount = '9';\n");
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
        // Nine is shown as is; zero on the next broadcast hides the badge.
        assertEquals("9", row.badge.getText().toString());
        sql("UPDATE conversation SET unreadcount = '0';\n");
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
        assertEquals(View.GONE, row.badge.getVisibility());
    }

    @Test
    public void theSessionsVisiblePollsSnapSideBySideTakeAVoteAndReloadOnReturn() throws Exception {
        signIn("r5");
        // Of the four polls only p1 has event 1, session s1 and visible set; p2 is hidden, p3
        // belongs to session s2 and p4 to event 2.
        sql("INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l105', '1', '105', 'Polls');\n"
                + "INSERT INTO votingpolls VALUES ('p1', '1', 's1', '1', 'Best talk?', 'Yes|No', NULL), ('p2', '1', 's1', '0', 'Hidden', 'A|B', NULL),"
                + " ('p3', '1', 's2', '1', 'Other session', 'A|B', NULL), ('p4', '2', 's1', '1', 'Other event', 'A|B', NULL);\n");
        TCActivity activity = openSession(false);
        RecyclerView list = all(root(activity), RecyclerView.class).get(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(RecyclerView.HORIZONTAL, ((LinearLayoutManager) list.getLayoutManager()).getOrientation());
        // The fling listener is what snaps the horizontal cards into place.
        assertTrue(list.getOnFlingListener() != null);

        all(list, Button.class).get(0).performClick();
        // Voting for the first option marks it with a check and disables the others; the choice is
        // stored in the poll's voted column and posted to the stub's votes table.
        await(() -> "✓ Yes".equals(all(list, Button.class).get(0).getText().toString()));
        assertFalse(all(list, Button.class).get(1).isEnabled());
        assertEquals("Yes", Database.findFirst("votingpolls", "id", "p1").get("voted"));
        assertEquals("r5", stub.table("votes").get(0).get("registrantid"));

        sql("INSERT INTO votingpolls VALUES ('p5', '1', 's1', '1', 'Next topic?', 'AI|Web', NULL);\n");
        // Calling onResume directly acts as a return to the screen and reloads the polls, now p1
        // and p5.
        activity.getContentFragment().onResume();
        await(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void linkedFormsItemsFeedbackAndTheBagActionAreRows() throws Exception {
        // f2 has its third value 0 and is left out; f3 is reached through the session's track t1
        // rather than linked to s1 directly.
        sql("UPDATE sessions SET allowAddToConfbag = '1';\n"
                + "INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l107', '1', '107', 'My agenda');\n"
                + "INSERT INTO forms VALUES ('f1', 'Session survey', '1', '0'), ('f2', 'Old form', '0', '0'), ('f3', 'Track quiz', '1', '0');\n"
                + "INSERT INTO sessiontracks VALUES ('s1', 't1');\n"
                + "INSERT INTO linkedobject VALUES ('s1', 'f1', 'form', NULL), ('s1', 'f2', 'form', NULL), ('t1', 'f3', 'form', NULL), ('s1', 'p1', 'speakerdetail', 'Ann Lee');\n");
        // Opened as from the agenda, with the bag action allowed by allowAddToConfbag and the
        // module 107 launcher present.
        TCActivity activity = openSession(true);
        assertNull(row(activity, "Old form"));
        Intent form = tap(activity, "Track quiz");
        assertEquals("form f3", form.getStringExtra(ActivityLauncher.EXTRA_TYPE) + " " + form.getStringExtra("id"));
        Intent speaker = tap(activity, "Ann Lee");
        assertEquals("speakerdetail p1", speaker.getStringExtra(ActivityLauncher.EXTRA_TYPE) + " " + speaker.getStringExtra("id"));
        assertEquals("f1", tap(activity, "Session survey").getStringExtra("id"));

        // The feedback row arrives from the stub, so it is awaited; tapping it opens its url as a
        // website screen.
        await(() -> row(activity, "How was the keynote?") != null);
        Intent feedback = tap(activity, "How was the keynote?");
        assertEquals(ActivityLauncher.WEBSITE + " https://example.org/fb1", feedback.getStringExtra(ActivityLauncher.EXTRA_TYPE) + " " + feedback.getStringExtra("url"));

        // Adding writes a myconfbag row for s1 under launcher l107, and the row then offers
        // removal instead.
        tap(activity, Strings.get("confbag_action_add"));
        assertEquals("l107", Database.findFirst("myconfbag", "tableid", "s1").get("launcherid"));
        tap(activity, Strings.get("confbag_action_remove"));
        // After removal findFirst returns a record without tableid, and the add action is back.
        assertFalse(Database.findFirst("myconfbag", "tableid", "s1").has("tableid"));
        assertTrue(row(activity, Strings.get("confbag_action_add")) != null);
    }
}
