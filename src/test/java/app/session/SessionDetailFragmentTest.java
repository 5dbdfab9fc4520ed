/*
 * Checks what the session detail screen shows and where its rows lead, under Robolectric. data
 * fixes the event timezone, empties the related tables and inserts one session, s1. Each test adds
 * its own rows, opens the screen with openSession, then finds a Cell by its exact text and taps it
 * through tap, which idles the main looper and returns the Intent started next. The agenda flag
 * picks the agenda layout, with its star and header, over the plain one. Later tests drive the
 * calendar permission round trip, the options menu, back results and a review refresh by calling
 * the screen's callbacks directly.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aventri.connect2023.R;
import com.tapcrowd.app.ScreenTest;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.modules.Gallery;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.DateFormats;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.views.Cell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

import database.Database;
import localization.Strings;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailFragmentTest extends ScreenTest {

    /**
     * Prefix for session inserts; each appended tuple must give all sixteen columns in this order,
     * with NULL where unused.
     */
    private static final String SESSIONS = "INSERT INTO sessions (id, eventid, name, date, starttime, endtime, startdate, enddate, meeting, parentid, imageurl, description, url, locationname, xpos, mapid) VALUES ";

    @Before
    public void data() {
        // The time row ends with this zone's short name, which the first test derives the same
        // way, so the expected text does not depend on the machine's zone.
        setting("event_timezone", "Europe/Brussels");
        // Every table the tests write is emptied, so rows from one test never show on another's
        // screen.
        for (String table : new String[]{"registrant", "sessions", "metavalues", "speakers", "speaker_session", "launchers", "confbag", "myagenda", "ratingsnreviewssettings"}) {
            sql("DELETE FROM " + table + ";\n");
        }
        // s1 stores its start as 09h30 and its end as 10:30; the first test expects both formatted
        // like 09:30 and 10:30, so the screen reads either form. Its description is HTML.
        sql(SESSIONS + "('s1', '1', 'Keynote', '12/05/2026', '09h30', '10:30', '2026-05-12 09:30:00', '2026-05-12 10:30:00', '0', '0', NULL, '<p>Opening talk</p>', NULL, NULL, NULL, NULL);\n");
    }

    /**
     * Only the agenda case puts the flags in the Bundle; otherwise both keys are absent.
     */
    private TCActivity openSession(String id, boolean agenda) {
        Bundle args = new Bundle();
        args.putString("id", id);
        if (agenda) {
            args.putBoolean("isFromAgenda", true);
            args.putBoolean("isModuleAgenda", true);
        }
        return open(ActivityLauncher.SESSION_DETAIL, "Session", args);
    }

    /**
     * Depth-first search for the first Cell whose textView text equals the given text exactly;
     * null when none matches, so row and other callers decide how to fail.
     */
    private static Cell find(View view, String text) {
        if (view instanceof Cell && ((Cell) view).textView.getText().toString().equals(text)) return (Cell) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Cell cell = find(((ViewGroup) view).getChildAt(i), text);
                if (cell != null) return cell;
            }
        }
        return null;
    }

    private Cell row(TCActivity activity, String text) {
        Cell cell = find(activity.getWindow().getDecorView(), text);
        // Fails with the missing row's text instead of a NullPointerException at the click.
        assertNotNull("row " + text, cell);
        return cell;
    }

    /** Taps the row and gives the screen it opened. */
    private Intent tap(TCActivity activity, String text) {
        row(activity, text).performClick();
        // idle runs what the click posted before nextStarted reads the screen the click started.
        idle();
        return nextStarted();
    }

    private static String text(Activity activity, int id) {
        // The view with that id must be a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSessionWithItsImagesDescriptionAndHeaderColours() {
        // The session image and one extra image from metavalues make two pages in the view pager.
        sql("UPDATE sessions SET imageurl = 'file:///none/a.png' WHERE id = 's1';\n"
                + "INSERT INTO metavalues VALUES ('image', 'session', 's1', 'file:///none/b.png');\n");
        TCActivity activity = openSession("s1", false);

        assertEquals("Keynote", text(activity, R.id.name));
        assertTrue(text(activity, R.id.date).contains("2026"));
        String zone = java.util.TimeZone.getTimeZone("Europe/Brussels").getDisplayName(false, java.util.TimeZone.SHORT);
        // Start and end are formatted with the app's time format and joined by " - ", then the
        // zone name is added; s1's 09h30 start must come out the same as 09:30.
        assertEquals(DateFormats.formatTime(activity, "09:30", "HH:mm") + " - " + DateFormats.formatTime(activity, "10:30", "HH:mm") + " " + zone, text(activity, R.id.time));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewerpager)).getAdapter().getCount());
        // Header background and name colour come from the titleBackgroundColor and titleFontColor
        // settings.
        assertEquals(Strings.getColor("titleBackgroundColor"), ((ColorDrawable) activity.findViewById(R.id.header).getBackground()).getColor());
        assertEquals(Strings.getColor("titleFontColor"), ((TextView) activity.findViewById(R.id.name)).getCurrentTextColor());
        // The HTML description is shown as text, so Opening talk is found without its p tags.
        assertTrue(texts(activity.findViewById(R.id.container)).contains("Opening talk"));
    }

    @Test
    public void aMeetingTakesThePlainLayoutAndAnUnknownIdAnEmptyView() {
        sql(SESSIONS + "('m1', '1', 'One to one', '12/05/2026', '11:00', '11:30', '2026-05-12 11:00:00', '2026-05-12 11:30:00', '1', '0', NULL, NULL, NULL, NULL, NULL, NULL);\n");
        // A meeting row opens with the pager layout and no agenda star, even with both agenda
        // flags set.
        TCActivity meeting = openSession("m1", true);
        assertNotNull(meeting.findViewById(R.id.pager));
        assertNull(meeting.findViewById(R.id.iv_agenda));

        // An id with no row gives a view that is not a ScrollView and has no name view, and it
        // starts the session list.
        TCActivity unknown = openSession("nope", false);
        View view = unknown.getContentFragment().getView();
        assertFalse(view instanceof ScrollView);
        assertNull(unknown.findViewById(R.id.name));
        assertEquals(ActivityLauncher.SESSION_LIST, nextStarted().getStringExtra(ActivityLauncher.EXTRA_TYPE));
    }

    @Test
    public void theAgendaLayoutShowsTheStarStateAndTheHeaderImageOrTheEmptyHeader() {
        sql("INSERT INTO myagenda (sessionid, eventid) VALUES ('s1', '1');\n"
                + SESSIONS + "('s2', '1', 'Workshop', '12/05/2026', '11:00', '12:00', '2026-05-12 11:00:00', '2026-05-12 12:00:00', '0', '0', 'file:///none/w.png', NULL, NULL, NULL, NULL, NULL);\n");
        // s1 is in myagenda and has no image, so its star offers removal and the empty header view
        // shows; s2 is the reverse on both counts, offering add with the empty view gone.
        TCActivity inAgenda = openSession("s1", true);
        assertEquals(Strings.get("general_label_remove_agenda"), inAgenda.findViewById(R.id.iv_agenda).getContentDescription());
        assertEquals(View.VISIBLE, inAgenda.findViewById(R.id.empty_view).getVisibility());

        TCActivity notInAgenda = openSession("s2", true);
        assertEquals(Strings.get("general_label_add_agenda"), notInAgenda.findViewById(R.id.iv_agenda).getContentDescription());
        assertEquals(View.GONE, notInAgenda.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void theSpeakersRowOpensTheSpeakerOrTheSessionsSpeakerList() {
        sql("INSERT INTO speakers (id, firstname, name) VALUES ('p1', 'Ann', 'Lee'), ('p2', 'Bo', 'Park');\n"
                + "INSERT INTO speaker_session VALUES ('p1', 's1');\n"
                + "INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l40', '1', '40', 'Our speakers');\n");
        // With one speaker the row shows that speaker's name and opens the speaker detail with id
        // p1.
        Intent one = tap(openSession("s1", false), "Ann Lee");
        assertEquals(ActivityLauncher.SPEAKER_DETAIL, one.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("p1", one.getStringExtra("id"));

        sql("INSERT INTO speaker_session VALUES ('p2', 's1');\n");
        // With two speakers the row joins their names with a comma and opens the speaker list,
        // titled from the launcher with moduletypeid 40 and carrying the session id and the
        // isFromAgenda flag.
        Intent several = tap(openSession("s1", true), "Ann Lee, Bo Park");
        assertEquals(ActivityLauncher.SPEAKER_LIST, several.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("Our speakers", several.getStringExtra(ActivityLauncher.EXTRA_TITLE));
        assertEquals("s1", several.getStringExtra("sessionid"));
        assertTrue(several.getBooleanExtra("isFromAgenda", false));
    }

    @Test
    public void theRowsOpenTheWebsiteFloorPlanNotesDocumentAndGallery() {
        sql("UPDATE sessions SET url = 'https://example.org/k', locationname = 'Hall A', xpos = '12.5', mapid = 'map1', imageurl = 'file:///none/a.png' WHERE id = 's1';\n"
                + "INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l10', '1', '10', 'Sessions'), ('l35', '1', '35', 'My notes');\n"
                + "INSERT INTO confbag VALUES ('session', 's1', 'https://example.org/files/slides.pdf');\n");
        // s1 now has a website, a location with a map position, a notes launcher, a document in
        // confbag and an image, so each of these rows is listed.
        TCActivity activity = openSession("s1", false);

        Intent website = tap(activity, Strings.get("session_action_website"));
        assertEquals(ActivityLauncher.WEBSITE, website.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("https://example.org/k", website.getStringExtra("url"));
        // The location row is titled by locationname and opens the floor plan with the map id and
        // the session id.
        Intent map = tap(activity, "Hall A");
        assertEquals(ActivityLauncher.FLOOR_PLAN, map.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("map1", map.getStringExtra("mapid"));
        assertEquals("s1", map.getStringExtra("sessionid"));
        // Before signing in, the notes row starts the login screen; after signIn it opens the
        // notes with typeid s1.
        assertEquals(ActivityLauncher.LOGIN, tap(activity, "My notes").getStringExtra(ActivityLauncher.EXTRA_TYPE));
        // The document row shows only the file name from the path and opens the full address with
        // ACTION_VIEW.
        Intent document = tap(activity, "slides.pdf");
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertEquals("https://example.org/files/slides.pdf", document.getDataString());

        signIn("r5");
        Intent notes = tap(activity, "My notes");
        assertEquals(ActivityLauncher.NOTES, notes.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("s1", notes.getStringExtra("typeid"));

        // The images row appears in the agenda layout and starts Gallery with the image addresses
        // as one string, each followed by a comma.
        Intent gallery = tap(openSession("s1", true), Strings.get("info_action_images"));
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals("file:///none/a.png,", gallery.getStringExtra("urls"));
    }

    @Test
    public void theCalendarRowAsksForThePermissionThenAddsAndRemovesTheEvent() {
        // the device's calendars: 1 read-only, then 3 writable
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL));
        calendars.setResults(new Object[][]{{1L, CalendarContract.Calendars.CAL_ACCESS_READ}, {3L, CalendarContract.Calendars.CAL_ACCESS_OWNER}});
        // Every query on the Calendars URI gets this same cursor object, so its position carries
        // over from one query to the next.
        shadowOf(app.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        TCActivity activity = openSession("s1", false);
        String add = Strings.get("session_action_add_to_calendar"), remove = Strings.get("session_action_remove_from_calendar");

        // Without the calendar permission the add row only requests it with code 82 and exports
        // nothing, so exported_calendar_id still reads its default 0.
        tap(activity, add);
        assertEquals(82, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("0", Database.findFirst("sessions", "id", "s1").get("exported_calendar_id", "0"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // Granting the permission and passing the result back by hand resumes the export:
        // exported_calendar_id is set above 0, and the event goes into calendar 3, the first
        // writable one, since calendar 1 is read-only.
        activity.onRequestPermissionsResult(82, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(Long.parseLong(Database.findFirst("sessions", "id", "s1").get("exported_calendar_id")) > 0);
        assertEquals(3L, (long) shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsLong(CalendarContract.Events.CALENDAR_ID));
        // exported: the agenda layout starts as remove
        assertNotNull(find(openSession("s1", true).getWindow().getDecorView(), remove));

        // Removing sets exported_calendar_id back to 0.
        tap(activity, remove);
        assertEquals("0", Database.findFirst("sessions", "id", "s1").get("exported_calendar_id"));
        // The earlier export read the shared cursor to its end; moving it before the first row
        // lets the next add see both calendars again, and that add goes through at once because
        // the permission is now granted.
        calendars.moveToPosition(-1);
        tap(activity, add);
        assertNotNull(find(activity.getWindow().getDecorView(), remove));
    }

    @Test
    public void theQuestionAndRatingRowsFollowTheirModules() {
        // Both allow flags are on, and three launchers feed the rows: the web modules 61 and 60
        // give their mobileurl with query parameters added, and the native module 102 opens the
        // ask screen.
        sql("UPDATE sessions SET allowQandA = '1', allowSessionRating = '1' WHERE id = 's1';\n"
                + "INSERT INTO launchers (id, eventid, moduletypeid, title, displaytype, mobileurl) VALUES"
                + " ('l61', '1', '61', 'Q and A', 'web', 'https://qa.example.org/?m=61'),"
                + " ('l102', '1', '102', 'Ask the speaker', 'native', NULL),"
                + " ('l60', '1', '60', 'Rate it', 'web', 'https://rate.example.org/?m=60');\n");
        TCActivity activity = openSession("s1", false);

        // mobileurl already has a query, so the session's parameters are joined with &:
        // datasource=speaker, datasourceparent=session and datasourceparentid=s1.
        assertEquals("https://qa.example.org/?m=61&datasource=speaker&datasourceparent=session&datasourceparentid=s1", tap(activity, "Q and A").getStringExtra("url"));
        Intent ask = tap(activity, "Ask the speaker");
        assertEquals(ActivityLauncher.ASK_QUESTION, ask.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("s1", ask.getStringExtra("sessionid"));
        // The rating address gets rateobject=session and rateobjectid=s1 the same way.
        assertEquals("https://rate.example.org/?m=60&rateobject=session&rateobjectid=s1", tap(activity, "Rate it").getStringExtra("url"));

        // a speaker of this session gets the questions list
        signIn("r5");
        sql("UPDATE registrant SET reg_roles = 'speaker,attendee';\n"
                + "INSERT INTO speakers (id, firstname, name, registrantid) VALUES ('p1', 'Me', 'Myself', 'r5');\n"
                + "INSERT INTO speaker_session VALUES ('p1', 's1');\n");
        // r5 has the speaker role and is the speaker p1 of s1, so the row labelled
        // askaquestion_action_ask opens the questions list for Keynote.
        Intent questions = tap(openSession("s1", false), Strings.get("askaquestion_action_ask"));
        assertEquals(ActivityLauncher.QUESTIONS, questions.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("Keynote", questions.getStringExtra("sessionname"));
    }

    @Test
    public void subsessionsAreListedAndOpenTheirDetail() {
        // c1 and c2 have parentid s1, and c2 is also in myagenda.
        sql(SESSIONS + "('c1', '1', 'Part one', '12/05/2026', '09:30', '10:00', '2026-05-12 09:30:00', '2026-05-12 10:00:00', '0', 's1', NULL, NULL, NULL, NULL, NULL, NULL),"
                + "('c2', '1', 'Part two', '12/05/2026', '10:00', '10:30', '2026-05-12 10:00:00', '2026-05-12 10:30:00', '0', 's1', NULL, NULL, NULL, NULL, NULL, NULL);\n"
                + "INSERT INTO myagenda (sessionid, eventid) VALUES ('c2', '1');\n");
        TCActivity plain = openSession("s1", false);
        String shown = texts(plain.findViewById(R.id.container));
        // The subsessions header is shown, and Part one (09:30) comes before Part two (10:00).
        assertTrue(shown, shown.contains(Strings.get("session_header_subsessions")) && shown.indexOf("Part one") < shown.indexOf("Part two"));
        // find with an Activity resolves to the TextView overload below; the clickable row is two
        // parents above the name.
        View first = (View) find(plain, "Part one").getParent().getParent();
        first.performClick();
        // The child detail is started for a result, so it is read from
        // getNextStartedActivityForResult rather than nextStarted.
        Intent detail = shadowOf(plain).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLauncher.SESSION_DETAIL, detail.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("c1", detail.getStringExtra("id"));

        TCActivity agenda = openSession("s1", true);
        TextView name = find(agenda, "Part two");
        View row = (View) name.getParent().getParent();
        // In the agenda layout each row has its own star; c2 is in myagenda, so its star offers
        // removal.
        assertEquals(Strings.get("general_label_remove_agenda"), row.findViewById(R.id.image_view_star_my_agenda).getContentDescription());
        // Opening a child from the agenda passes isFromAgenda and myagenda as the string 1.
        row.performClick();
        Intent child = nextStarted();
        assertEquals("c2", child.getStringExtra("id"));
        assertTrue(child.getBooleanExtra("isFromAgenda", false));
        assertEquals("1", child.getStringExtra("myagenda"));
    }

    /**
     * Unlike the View overload above, this matches any view whose text contains the given text,
     * ignoring case, and takes the first; the assertion names the text when none is found.
     */
    private static TextView find(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(text, found.isEmpty());
        return (TextView) found.get(0);
    }

    @Test
    public void shareSendsTheNameAndBackAndResultsAnswerTheCaller() throws Exception {
        sql("INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l10', '1', '10', 'Sessions');\n");
        TCActivity activity = openSession("s1", false);
        // The menu is built by hand through the fragment's onCreateOptionsMenu; the item with id
        // 498 shows on the bar and, when selected, starts a chooser whose inner intent's text is
        // the session name.
        RoboMenu menu = new RoboMenu(activity);
        activity.getContentFragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
        assertShowsOnTheBar(menu.findItem(498).getIcon());
        activity.getContentFragment().onOptionsItemSelected(menu.findItem(498));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Keynote", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Back ends the screen with result code 6989 and AGENDA_KEY_REFRESH_DATA false.
        activity.onBackPressed();
        assertEquals(6989, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("AGENDA_KEY_REFRESH_DATA", true));

        TCActivity parent = openSession("s1", false);
        // A child's result with code 6989 and the refresh flag true is passed on as this screen's
        // own result, keeping the flag true.
        parent.getContentFragment().onActivityResult(1, 6989, new Intent().putExtra("AGENDA_KEY_REFRESH_DATA", true));
        assertTrue(shadowOf(parent).getResultIntent().getBooleanExtra("AGENDA_KEY_REFRESH_DATA", false));
        // Code 415 from a child ends this screen with the same code and a linktomodule path built
        // from the sessions launcher l10 and the session id s1.
        parent.getContentFragment().onActivityResult(1, 415, null);
        assertEquals(415, shadowOf(parent).getResultCode());
        assertEquals("/launcherId:l10/detailId:s1", shadowOf(parent).getResultIntent().getStringExtra("linktomodule"));
        assertTrue(parent.isFinishing());

        // a review sent from the review screen reloads the session's review row
        signIn("r5");
        // The review row needs a signed-in user, the session's allowsessionreview flag, a launcher
        // with moduletypeid 106 and the event's review setting.
        sql("UPDATE sessions SET allowsessionreview = '1' WHERE id = 's1';\n"
                + "INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l106', '1', '106', 'Rate');\n"
                + "INSERT INTO ratingsnreviewssettings (eventid, allowsessionreviews) VALUES ('1', '1');\n");
        TCActivity reviewed = openSession("s1", false);
        View review = reviewed.findViewById(R.id.view_review);
        // The review row fills asynchronously; its tag is the record it shows, at first without
        // reviewid.
        await(() -> review.getVisibility() == View.VISIBLE);
        assertFalse(((DataRecord) review.getTag()).has("reviewid"));
        // A review is posted to the server directly, and the result with request 2, RESULT_OK and
        // KEY_TYPE 2 makes the screen fetch the review again, after which the tag holds reviewid.
        NetworkUtils.request("ratings/rate", java.util.Map.of("itemtype", "2", "itemid", "s1", "registrantid", "r5", "review", "Clear and short"));
        reviewed.getContentFragment().onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("KEY_TYPE", "2"));
        await(() -> ((DataRecord) review.getTag()).has("reviewid"));
    }
}
