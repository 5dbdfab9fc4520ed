/*
 * Drives the session detail screen under Robolectric and checks how its agenda star, registration
 * block and meeting buttons change the device's tables and the server's records. Each test opens
 * the screen through openSession, clicks a view, and waits with await or idle for the asynchronous
 * work to finish. It then compares up to three results: the star's content description, the
 * myagenda rows read by localAgenda and the list that serverAgenda fetches. data resets the local
 * tables before every test, while stubData supplies the server's records, so refusals such as a
 * full session come from there.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aventri.connect2023.R;
import com.tapcrowd.app.ScreenTest;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.views.Cell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

import database.Database;
import localization.Strings;

/** Session detail: the agenda star online and local, registration and meetings, through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionAgendaTest extends ScreenTest {

    /**
     * Content descriptions of the star when the session is outside and inside the agenda;
     * starState is compared with them, so a test reads the star's state without looking at its
     * image.
     */
    private static final String ADD = "Add to my agenda", REMOVE = "Remove from my agenda";

    /** s1 and s2 overlap; s4 is held by r9 up to its capacity; s3 needs registration. */
    @Override
    protected String stubData() {
        // The server's capacities differ from the device's rows: s2 allows 2 places locally but 1
        // here, so r5's add takes the last place and the later refresh marks it full. s4 already
        // holds r9 with a capacity of 1, so any add or registration for it is refused with the
        // server's capacity message. On the server r5 starts with only s1 in the agenda and one
        // meeting, m1, awaiting an answer, while m2 has no invitation.
        return "{\"sessions\": [{\"id\": \"s1\", \"eventid\": \"1\"}, {\"id\": \"s2\", \"eventid\": \"1\", \"maximumcapacity\": 1},"
                + " {\"id\": \"s3\", \"eventid\": \"1\", \"maximumcapacity\": 1}, {\"id\": \"s4\", \"eventid\": \"1\", \"maximumcapacity\": 1}],"
                + " \"agenda\": [{\"registrantid\": \"r5\", \"sessionid\": \"s1\", \"eventid\": \"1\"}, {\"registrantid\": \"r9\", \"sessionid\": \"s4\", \"eventid\": \"1\"}],"
                + " \"meetings\": [{\"sessionid\": \"m1\", \"attendeeid\": \"r5\", \"status\": \"awaiting response\"}]}";
    }

    @Before
    public void data() {
        // Emptying these tables first keeps agenda rows, registrations, attendees and launchers
        // inserted by one test out of the next.
        for (String table : new String[]{"registrant", "sessions", "myagenda", "persprog", "attendees", "launchers"}) sql("DELETE FROM " + table + ";\n");
        // s1 (09:30 to 10:30) and s2 (10:00 to 11:00) overlap by half an hour, which the replace
        // question depends on; s2's start and end use the 10h00 form while startdate and enddate
        // carry the full timestamps. s3 is the only session with registrationrequired set, and m1
        // and m2 are the only rows with meeting set.
        sql("INSERT INTO registrant (id, firstname, name) VALUES ('r5', 'Me', 'Myself'), ('r6', 'Al', 'Other');\n"
                + "INSERT INTO sessions (id, eventid, name, date, starttime, endtime, startdate, enddate, meeting, parentid, registrationrequired, maximumcapacity) VALUES"
                + " ('s1', '1', 'Keynote', '12/05/2026', '09:30', '10:30', '2026-05-12 09:30:00', '2026-05-12 10:30:00', '0', '0', '0', '0'),"
                + " ('s2', '1', 'Workshop', '12/05/2026', '10h00', '11h00', '2026-05-12 10:00:00', '2026-05-12 11:00:00', '0', '0', '0', '2'),"
                + " ('s3', '1', 'Lab', '12/05/2026', '16:00', '17:00', '2026-05-12 16:00:00', '2026-05-12 17:00:00', '0', '0', '1', '1'),"
                + " ('s4', '1', 'Panel', '12/05/2026', '14:00', '15:00', '2026-05-12 14:00:00', '2026-05-12 15:00:00', '0', '0', '0', '1'),"
                + " ('m1', '1', 'One to one', '12/05/2026', '18:00', '18:30', '2026-05-12 18:00:00', '2026-05-12 18:30:00', '1', '0', '0', '0'),"
                + " ('m2', '1', 'Coffee', '12/05/2026', '19:00', '19:30', '2026-05-12 19:00:00', '2026-05-12 19:30:00', '1', '0', '0', '0');\n");
        // By default the tests run signed in as r5 with the online agenda, so star changes reach
        // the server; single tests clear the user or set agenda_local to 1 to cover the other
        // cases.
        setting("user_id", "r5");
        setting("agenda_local", "0");
    }

    /**
     * The flags pick how the screen loads: both true gives the star layout on the device's own
     * agenda, and isFromAgenda without isModuleAgenda reloads the agenda first, with pb_loading
     * shown until the reload ends. With both false, sessions show the registration buttons whose
     * ids end in _prev.
     */
    private TCActivity openSession(String id, boolean agenda, boolean moduleAgenda) {
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("isFromAgenda", agenda);
        args.putBoolean("isModuleAgenda", moduleAgenda);
        return open(ActivityLauncher.SESSION_DETAIL, "Session", args);
    }

    private static View star(TCActivity activity) {
        return activity.findViewById(R.id.iv_agenda);
    }

    /**
     * String.valueOf turns a missing description into the text null, so a star without one fails
     * the equality checks with a readable message instead of throwing.
     */
    private static String starState(TCActivity activity) {
        return String.valueOf(star(activity).getContentDescription());
    }

    /** The signed-in user's agenda as the server has it. */
    private static String serverAgenda(String user) {
        // Reads the agenda straight from the server as compact JSON text in the server's order;
        // before any change r5's list is ["s1"], as stubData sets it.
        return NetworkUtils.requestJson("agenda/list", Map.of("eventid", "1", "registrantid", user)).optJSONArray("sessions").toString();
    }

    private static String localAgenda() {
        StringBuilder ids = new StringBuilder();
        // Ordering by sessionid keeps the result stable, so rows c2 and c1 give "c1 c2"; the trim
        // drops the trailing space, and an empty table gives the empty string.
        for (com.tapcrowd.app.utils.DataRecord row : Database.rawQuery("SELECT sessionid FROM myagenda ORDER BY sessionid")) ids.append(row.get("sessionid")).append(' ');
        return ids.toString().trim();
    }

    private static String column(String table, String column, String where) {
        // where is pasted into the SQL as it stands, so callers quote their own values; with no
        // matching row get(0) fails the test.
        return Database.rawQuery("SELECT " + column + " FROM " + table + " WHERE " + where).get(0).get(column);
    }

    /** Taps the button of that text in the dialog shown last and gives the dialog. */
    private Dialog answer(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing, so answering one that has already closed fails
        // here rather than clicking a view of a closed window.
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects every view whose text contains the label, ignoring case, and
        // the first match is clicked.
        dialog.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // idle runs the tasks the click posted, so the dialog's action has taken effect when the
        // caller goes on; the dialog is returned so its message can still be read afterwards.
        idle();
        return dialog;
    }

    private static String dialogText(Dialog dialog) {
        // Gives all text under the dialog's window as one string, through texts from the base
        // class, for contains checks on the message.
        return texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void theStarAddsThroughTheServerAndRemovesAfterAConfirm() throws Exception {
        // s2 is not in the emptied myagenda table, so the star starts in the add state.
        TCActivity activity = openSession("s2", true, true);
        assertEquals(ADD, starState(activity));

        // The add is asynchronous, so await polls until the star flips; the server then lists r5's
        // s1 and s2, while the device holds only s2 because data emptied myagenda.
        star(activity).performClick();
        await(() -> REMOVE.equals(starState(activity)));
        assertEquals("[\"s1\",\"s2\"]", serverAgenda("r5"));
        assertEquals("s2", localAgenda());
        // the event refresh that follows writes the server's full flags: the user took the last place
        await(() -> "1".equals(column("sessions", "isfull", "id = 's2'")));

        // Removing is not immediate: the star first shows a confirm dialog with
        // agenda_remove_alert_message, and only its yes button removes s2 on both sides.
        star(activity).performClick();
        Dialog confirm = answer(Strings.get("general_alert_button_yes"));
        assertTrue(dialogText(confirm).contains(Strings.get("agenda_remove_alert_message")));
        await(() -> localAgenda().isEmpty() && ADD.equals(starState(activity)));
        assertEquals("[\"s1\"]", serverAgenda("r5"));

        // a subsession's own star
        sql("INSERT INTO sessions (id, eventid, name, date, starttime, endtime, meeting, parentid) VALUES ('c1', '1', 'Part one', '12/05/2026', '11:00', '11:30', '0', 's2'),"
                + " ('c2', '1', 'Part two', '12/05/2026', NULL, NULL, '0', 's2');\n");
        // c1 and c2 were just inserted with parentid s2, so reopening s2 lists them as
        // subsessions; c1 has times and c2 has none.
        TCActivity parent = openSession("s2", true, true);
        ArrayList<View> found = new ArrayList<>();
        parent.getWindow().getDecorView().findViewsWithText(found, "Part one", View.FIND_VIEWS_WITH_TEXT);
        // The child's star sits in the same row as its name, two parents above the name's text
        // view.
        View childStar = ((View) found.get(0).getParent().getParent()).findViewById(R.id.image_view_star_my_agenda);
        childStar.performClick();
        // Starring the child adds only c1: the server lists s1 and c1, and the parent's own star
        // stays in the add state.
        await(() -> "c1".equals(localAgenda()));
        assertEquals("[\"s1\",\"c1\"]", serverAgenda("r5"));
        assertEquals(REMOVE, childStar.getContentDescription());
        assertEquals(ADD, starState(parent));
        // one with no times
        found.clear();
        parent.getWindow().getDecorView().findViewsWithText(found, "Part two", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent().getParent()).findViewById(R.id.image_view_star_my_agenda).performClick();
        // c2 has NULL start and end times yet is still added next to c1.
        await(() -> "c1 c2".equals(localAgenda()));
    }

    @Test
    public void theAgendaReloadsFromTheServerAndSyncs() throws Exception {
        // opened from elsewhere than the agenda module: the user's agenda comes from the server
        TCActivity reloaded = openSession("s1", true, false);
        // r5's server agenda holds s1 while the device's is empty, so after the reload the star
        // shows remove and myagenda holds s1.
        await(() -> REMOVE.equals(starState(reloaded)));
        assertEquals("s1", localAgenda());

        // with polls on, the sync on resume takes out what only the device has
        sql("DELETE FROM myagenda;\nINSERT INTO myagenda (sessionid, eventid) VALUES ('s2', '1');\n"
                + "INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l105', '1', '105', 'Polls');\n");
        // The device now holds only s2 while the server holds only s1, and a launcher with
        // moduletypeid 105 is present; after the sync the local agenda matches the server, so s2's
        // star is back to add and myagenda holds s1 again.
        TCActivity synced = openSession("s2", true, true);
        await(() -> ADD.equals(starState(synced)) && "s1".equals(localAgenda()));
    }

    @Test
    public void aFullSessionGivesTheServersMessageAndTheFullTag() throws Exception {
        // s4 has no place left on the server, so the add is refused there.
        TCActivity plain = openSession("s4", true, true);
        star(plain).performClick();
        // await waits for any toast; the message comes from the server's refusal, which also
        // writes isfull 1 on the device while the star stays in the add state.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("maximum capacity"));
        assertEquals("1", column("sessions", "isfull", "id = 's4'"));
        assertEquals(ADD, starState(plain));

        // with registration, the block shows it
        ShadowToast.reset();
        // Resetting the toast first lets the next await see only the new refusal; s4 now requires
        // registration and is marked not full, so the block shows just that tag and the register
        // button.
        sql("UPDATE sessions SET registrationrequired = '1', isfull = '0' WHERE id = 's4';\n");
        TCActivity activity = openSession("s4", true, true);
        // Each tag in tag_container comes out of texts followed by a newline, so one tag reads as
        // its label plus \n.
        assertEquals(Strings.get("session_label_registrationrequired") + "\n", texts(activity.findViewById(R.id.tag_container)));
        // The register button goes through the same server refusal: afterwards the full tag
        // replaces the registration tag and the button is hidden.
        activity.findViewById(R.id.session_register_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("maximum capacity"));
        assertEquals("1", column("sessions", "isfull", "id = 's4'"));
        assertEquals(Strings.get("session_label_full") + "\n", texts(activity.findViewById(R.id.tag_container)));
        assertEquals(View.GONE, activity.findViewById(R.id.session_register_button).getVisibility());

        // known full on the device: the star stops there
        sql("UPDATE sessions SET isfull = '1' WHERE id = 's2';\n");
        ShadowToast.reset();
        // With isfull already 1 on the device, the star shows the full label as a toast and sends
        // nothing: the server still lists only s1 and myagenda stays empty.
        star(openSession("s2", true, true)).performClick();
        idle();
        assertEquals(Strings.get("session_label_full"), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"s1\"]", serverAgenda("r5"));
        assertEquals("", localAgenda());

        // the agenda reload binds the block again
        TCActivity reloaded = openSession("s4", true, false);
        // Waiting until pb_loading is gone means the reload has bound the block again before it is
        // read, and it still shows full.
        await(() -> reloaded.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertEquals(Strings.get("session_label_full") + "\n", texts(reloaded.findViewById(R.id.tag_container)));
        // registration_hidden set to 1 hides the whole tag block on the next screen opened.
        setting("registration_hidden", "1");
        assertEquals(View.GONE, openSession("s4", true, true).findViewById(R.id.tag_container).getVisibility());
    }

    @Test
    public void anOverlapOffersToReplaceTheScheduledSession() throws Exception {
        // s1 is put in the device's agenda so that adding the overlapping s2 raises the replace
        // question.
        sql("INSERT INTO myagenda (sessionid, eventid) VALUES ('s1', '1');\n");
        // opened as the start command opens it: the agenda reload leaves the device's agenda alone
        TCActivity activity = openSession("s2", true, false);
        // Waiting for pb_loading to go means the reload has ended before myagenda is read.
        await(() -> activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertEquals("s1", localAgenda());
        // The dialog carries persprog_alert_message_already_scheduled_session_delete_prev, and its
        // yes replaces s1 with s2: the server now lists only s2 and the device drops s1 as well.
        star(activity).performClick();
        Dialog replace = answer(Strings.get("general_alert_button_yes"));
        assertTrue(dialogText(replace).contains(Strings.get("persprog_alert_message_already_scheduled_session_delete_prev")));
        await(() -> REMOVE.equals(starState(activity)));
        assertEquals("[\"s2\"]", serverAgenda("r5"));
        assertEquals("s2", localAgenda());

        // overlap allowed: no question
        setting("agenda_overlap", "1");
        // With agenda_overlap 1 the overlap is accepted: the shown-dialog count is taken before
        // the click and compared after, so no question may appear, and both sessions stay in
        // myagenda.
        TCActivity both = openSession("s1", true, true);
        int dialogs = ShadowDialog.getShownDialogs().size();
        star(both).performClick();
        await(() -> REMOVE.equals(starState(both)));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("s1 s2", localAgenda());
    }

    @Test
    public void theLocalAgendaStaysOnTheDevice() throws Exception {
        setting("user_id", "");
        // online, the agenda wants a signed-in user
        star(openSession("s2", true, true)).performClick();
        // With no signed-in user and the online agenda, the star starts the login screen instead
        // of saving.
        assertEquals(ActivityLauncher.LOGIN, nextStarted().getStringExtra(ActivityLauncher.EXTRA_TYPE));
        // Switching to agenda_local 1 keeps every later change on the device: the final check
        // shows the server still lists only r5's s1.
        setting("agenda_local", "1");
        sql("INSERT INTO myagenda (sessionid, eventid) VALUES ('s1', '1');\n");
        // opened as the start command opens it: the agenda reload leaves the device's agenda alone
        TCActivity activity = openSession("s2", true, false);
        await(() -> activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertEquals("s1", localAgenda());
        // s2 overlaps s1 and overlap is not allowed, so the yes in the replace dialog leaves s2
        // alone in myagenda; the asserts follow answer's idle with no await.
        star(activity).performClick();
        answer(Strings.get("general_alert_button_yes"));
        assertEquals(REMOVE, starState(activity));
        assertEquals("s2", localAgenda());
        // Without a signed-in user, the local row is saved with the device's ANDROID_ID as
        // registrantid.
        String device = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals(device, column("myagenda", "registrantid", "sessionid = 's2'"));

        // Removing locally also asks first, and its yes empties myagenda.
        star(activity).performClick();
        answer(Strings.get("general_alert_button_yes"));
        assertEquals(ADD, starState(activity));
        assertEquals("", localAgenda());
        assertEquals("[\"s1\"]", serverAgenda("r5"));

        // put in the device's agenda by another screen after this one opened: the star saves it and the block shows it registered
        setting("agenda_overlap", "1");
        // lab is opened before s3 is inserted, so its star still shows add when clicked; the click
        // keeps a single s3 row, and the block switches to the registered tag with the register
        // button hidden.
        TCActivity lab = openSession("s3", true, true);
        sql("INSERT INTO myagenda (sessionid, eventid) VALUES ('s3', '1');\n");
        star(lab).performClick();
        assertEquals(Strings.get("session_label_registered") + "\n", texts(lab.findViewById(R.id.tag_container)));
        assertEquals(View.GONE, lab.findViewById(R.id.session_register_button).getVisibility());
        assertEquals("s3", localAgenda());
    }

    @Test
    public void aReadOnlyAgendaRefusesChanges() {
        // agenda_readonly refuses the star in both modes, tried in turn by the loop: each click
        // gives the not-allowed toast, leaves the star on add and writes nothing, and after the
        // loop the server still lists only s1.
        setting("agenda_readonly", "1");
        for (String local : new String[]{"0", "1"}) {
            setting("agenda_local", local);
            TCActivity activity = openSession("s2", true, true);
            star(activity).performClick();
            idle();
            assertEquals(Strings.get("agenda_info_msg_not_allow_to_perform_this_action"), ShadowToast.getTextOfLatestToast());
            assertEquals(ADD, starState(activity));
            assertEquals("", localAgenda());
        }
        assertEquals("[\"s1\"]", serverAgenda("r5"));
    }

    @Test
    public void registrationGoesThroughTheServerAndAnErrorShowsInADialog() throws Exception {
        // Both flags false gives the registration layout with the _prev buttons; s3 requires
        // registration, so its tag block shows that label.
        TCActivity activity = openSession("s3", false, false);
        assertEquals(Strings.get("session_label_registrationrequired") + "\n", texts(activity.findViewById(R.id.tag_container)));
        // A successful registration finishes this screen, starts a new one for s3 and records r5
        // in persprog for s3.
        activity.findViewById(R.id.session_register_button_prev).performClick();
        await(activity::isFinishing);
        assertEquals("s3", nextStarted().getStringExtra("id"));
        assertEquals("r5", column("persprog", "attendeeid", "sessionid = 's3'"));

        // Reopened with the persprog row, the block shows registered and hides the register
        // button.
        TCActivity registered = openSession("s3", false, false);
        assertEquals(Strings.get("session_label_registered") + "\n", texts(registered.findViewById(R.id.tag_container)));
        assertEquals(View.GONE, registered.findViewById(R.id.session_register_button_prev).getVisibility());

        // another user finds it full on the server
        setting("user_id", "r6");
        sql("DELETE FROM persprog;\n");
        // r6 now tries s3 with the local row removed; on the server s3's single place is taken, so
        // the refusal comes as a CustomDialog whose OK button finishes the screen.
        TCActivity refused = openSession("s3", false, false);
        refused.findViewById(R.id.session_register_button_prev).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof com.tapcrowd.app.views.CustomDialog);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("maximum capacity"));
        answer(Strings.get("general_alert_button_ok"));
        assertTrue(refused.isFinishing());

        // the first user unregisters
        setting("user_id", "r5");
        // The persprog row is restored so the unregister button is offered; unregistering finishes
        // the screen and leaves no persprog row for s3.
        sql("INSERT INTO persprog (sessionid, attendeeid) VALUES ('s3', 'r5');\n");
        TCActivity leaving = openSession("s3", false, false);
        leaving.findViewById(R.id.session_unregister_button_prev).performClick();
        await(leaving::isFinishing);
        assertEquals(0, Database.count("persprog", "sessionid", "s3"));

        // full and closed: the tags, no buttons
        sql("UPDATE sessions SET isfull = '1', isclosed = '1' WHERE id = 's3';\n");
        // With isfull and isclosed both 1, the tags come in the order full then closed, and
        // neither button is shown.
        TCActivity closed = openSession("s3", false, false);
        assertEquals(Strings.get("session_label_full") + "\n" + Strings.get("session_label_closed") + "\n", texts(closed.findViewById(R.id.tag_container)));
        assertEquals(View.GONE, closed.findViewById(R.id.session_register_button_prev).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.session_unregister_button_prev).getVisibility());
        // registration_enabled 0 hides the whole registration container, not just the buttons.
        setting("registration_enabled", "0");
        assertEquals(View.GONE, openSession("s3", false, false).findViewById(R.id.session_registration_container_prev).getVisibility());
    }

    @Test
    public void aMeetingInvitationIsAnsweredAndTheAttendeesShowTheirStatus() throws Exception {
        // m1 has three attendees with different meetingstatus values, r5 still awaiting; m2 has
        // only r5, and the server holds no invitation for m2.
        sql("INSERT INTO attendees (id, eventid, firstname, name) VALUES ('r5', '1', 'Me', 'Myself'), ('a2', '1', 'Bo', 'Park'), ('a3', '1', 'Cy', 'Diaz');\n"
                + "INSERT INTO persprog (sessionid, attendeeid, meetingstatus) VALUES ('m1', 'r5', 'awaiting response'), ('m1', 'a2', 'confirmed'), ('m1', 'a3', 'declined'),"
                + " ('m2', 'r5', 'awaiting response');\n");
        // r5's awaiting response status shows the accept and decline buttons.
        TCActivity activity = openSession("m1", false, false);
        View buttons = activity.findViewById(R.id.confirmationbuttons);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        Cell attendees = attendeesCell(activity, "Bo Park");
        // The attendees cell's text carries three image spans, as many as m1's attendees, and the
        // first has a drawable.
        Spanned label = (Spanned) attendees.textView.getText();
        ImageSpan[] icons = label.getSpans(0, label.length(), ImageSpan.class);
        assertEquals(3, icons.length);
        assertNotNull(icons[0].getDrawable());

        // Accepting reaches the server; once the buttons hide, r5's row for m1 reads confirmed.
        activity.findViewById(R.id.accept).performClick();
        await(() -> buttons.getVisibility() == View.GONE);
        assertEquals("confirmed", column("persprog", "meetingstatus", "sessionid = 'm1' AND attendeeid = 'r5'"));
        // With several attendees the cell opens the attendee list for m1.
        attendeesCell(activity, "Bo Park").performClick();
        Intent list = nextStarted();
        assertEquals(ActivityLauncher.ATTENDEE_LIST, list.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("m1", list.getStringExtra("sessionid"));

        // no invitation on the server: the error, the buttons stay
        TCActivity unknown = openSession("m2", false, false);
        // The server has no invitation for m2, so accept shows a ConfirmDialog with the error and
        // changes nothing: the buttons stay visible and the status stays awaiting response.
        unknown.findViewById(R.id.accept).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof com.tapcrowd.app.views.ConfirmDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("no invitation"));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.confirmationbuttons).getVisibility());
        assertEquals("awaiting response", column("persprog", "meetingstatus", "sessionid = 'm2'"));
        // m2's cell lists only r5, and tapping it opens that attendee's detail with id r5 rather
        // than a list.
        attendeesCell(unknown, "Me Myself").performClick();
        assertEquals("r5", nextStarted().getStringExtra("id"));

        // Decline starts a screen for a result, carrying the meeting's id m2.
        unknown.findViewById(R.id.decline).performClick();
        assertEquals("m2", shadowOf(unknown).getNextStartedActivityForResult().intent.getStringExtra("id"));
    }

    /**
     * Walks up from each text match to its nearest Cell ancestor and returns the first one found;
     * with none it throws an AssertionError naming the text.
     */
    private static Cell attendeesCell(TCActivity activity, String name) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            for (View parent = view; parent != null; parent = (View) parent.getParent()) {
                if (parent instanceof Cell) return (Cell) parent;
                // The root's parent is not a View, so the walk stops there before the cast in the
                // loop's step would throw ClassCastException.
                if (!(parent.getParent() instanceof View)) break;
            }
        }
        throw new AssertionError("no attendees cell with " + name);
    }
}
