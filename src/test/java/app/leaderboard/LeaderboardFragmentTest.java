/*
 * Runs Robolectric tests on the leaderboard screen against a stub server that serves the JSON
 * built by stubData, whose size depends on the people field. Tests that change people stop the
 * stub and start a new one with fresh data before opening the screen. openBoard opens the screen
 * through ActivityLauncher and waits for loading to end. text, list and firstRowRank then read the
 * podium, the list and its top visible row. The tests cover the top-three podium, the highlighted
 * signed-in row, paging by drag, refresh, taps that open details, the info menu and the offline
 * toast.
 */
package app.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.connect2023.R;
import com.tapcrowd.app.ScreenTest;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import localization.Strings;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardFragmentTest extends ScreenTest {

    /**
     * Number of event-1 entries stubData generates. With 40, points run from 990 for r1 down to
     * 600 for r40. A new value only reaches the screen once the stub is restarted with stubData()
     * again.
     */
    private int people = 40;

    /** people in event 1, person i with 1000 - 10 i points, so r1 leads; one person of another event. */
    @Override
    protected String stubData() {
        // This event-2 entry has the highest score, 5000, yet the tests expect r1 with 990 in
        // first place, so it must never appear.
        StringBuilder json = new StringBuilder("{\"leaderboard\":[{\"eventid\":\"2\",\"RegistrantId\":\"x\",\"FirstName\":\"Other\",\"Name\":\"Event\",\"ImageUrl\":\"\",\"Points\":5000}");
        for (int i = 1; i <= people; i++) {
            // Person i scores 1000 - 10 i, so i = 30 gives 700. ImageUrl is null, so the podium
            // shows the initials "FL" of First/Last.
            json.append(",{\"eventid\":\"1\",\"RegistrantId\":\"r").append(i).append("\",\"FirstName\":\"First").append(i)
                    .append("\",\"Name\":\"Last").append(i).append("\",\"ImageUrl\":null,\"Points\":").append(1000 - 10 * i).append('}');
        }
        return json.append("]}").toString();
    }

    private TCActivity openBoard() throws InterruptedException {
        TCActivity activity = open(ActivityLauncher.LEADERBOARD, "Leaderboard", new Bundle());
        // Waiting until the loading view is GONE keeps the assertions from reading views before
        // the data is bound.
        await(() -> activity.findViewById(R.id.view_loading).getVisibility() == View.GONE);
        return activity;
    }

    private String text(TCActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView list(TCActivity activity) {
        return activity.findViewById(R.id.rv_leader);
    }

    private String firstRowRank(TCActivity activity) {
        RecyclerView list = list(activity);
        // Reads the rank shown in the first visible row. This assumes a LinearLayoutManager and a
        // row already laid out at that position.
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        return ((TextView) list.getLayoutManager().findViewByPosition(first).findViewById(R.id.tv_rank)).getText().toString();
    }

    @Test
    public void showsPodiumListAndHighlightsTheUserNearWhomItScrolls() throws Exception {
        // r30 is rank 30 with 700 points, far enough down that the list must scroll to reach it.
        signIn("r30");
        TCActivity activity = openBoard();

        assertEquals("First1 Last1", text(activity, R.id.tv_name1));
        assertEquals("990pt", text(activity, R.id.tv_point1));
        assertEquals("FL", text(activity, R.id.tv_profile_initial1));
        assertEquals("First3 Last3", text(activity, R.id.tv_name3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_leader_board).getVisibility());

        RecyclerView list = list(activity);
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        // Any first visible position above 0 shows the list moved away from its top towards the
        // user's row.
        assertTrue("scrolled towards the user", first > 0);
        boolean highlighted = false;
        // Only attached rows are checked. Every row must be white except the user's, which must
        // carry premiumCellBgColor.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean me = ((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals("First30 Last30");
            if (me) {
                highlighted = true;
                assertEquals(Strings.getColor("premiumCellBgColor"), ((ColorDrawable) row.getBackground()).getColor());
                assertEquals("30", ((TextView) row.findViewById(R.id.tv_rank)).getText().toString());
                assertEquals("700", ((TextView) row.findViewById(R.id.tv_points)).getText().toString());
            } else {
                assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());
            }
        }
        assertTrue(highlighted);

        // turned: the kept screen fills its new list
        ActivityLauncher.launch(app, new Intent(), ActivityLauncher.LEADERBOARD, "Leaderboard");
        // Builds the activity from the intent just started, waits for its first load, then
        // recreates it as on a configuration change.
        ActivityController<TCActivity> turned = Robolectric.buildActivity(TCActivity.class, nextStarted()).setup();
        await(() -> turned.get().findViewById(R.id.view_loading).getVisibility() == View.GONE);
        turned.recreate();
        await(() -> list(turned.get()).getChildCount() > 0);
    }

    @Test
    public void fewEntriesFillThePodiumAndShowTheEmptyState() throws Exception {
        // With two people, podium slots 1 and 2 are filled and slot 3 shows the placeholder "0
        // pt". No rows are left for the list, so the empty view shows and the board is hidden.
        people = 2;
        stub.stop();
        stub = new stubs.StubServer(0, stubData());
        setting("server_url", stub.url());
        TCActivity activity = openBoard();

        assertEquals("First2 Last2", text(activity, R.id.tv_name2));
        assertEquals("0 pt", text(activity, R.id.tv_point3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_leader_board).getVisibility());
        assertEquals(Strings.get("leaderboard_label_instruction_text"), text(activity, R.id.tv_message));
    }

    @Test
    public void noEntriesShowOnlyTheEmptyState() throws Exception {
        // The stub data has entries only for events 1 and 2, so event 3 leaves even the podium
        // names empty.
        setting("event_id", "3");
        TCActivity activity = openBoard();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_empty).getVisibility());
        assertEquals("", text(activity, R.id.tv_name1));
    }

    @Test
    public void dragToTheEndLoadsTheNextPageAndRefreshGoesBack25Places() throws Exception {
        // Sixty people. The first three fill the podium, so the list starts at rank 4.
        people = 60;
        stub.stop();
        stub = new stubs.StubServer(0, stubData());
        setting("server_url", stub.url());
        TCActivity activity = openBoard();
        assertEquals("4", firstRowRank(activity));

        RecyclerView list = list(activity);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 1000, 0));
        // Moves from y 950 down to -5950 in 50-pixel steps, 139 moves at 10 ms each, dragging far
        // past the end of the loaded rows.
        for (int y = 950; y > -6000; y -= 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now += 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // A cancel ends the gesture without a lift, so the wait below depends on the end-of-list
        // load rather than on a fling.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_CANCEL, 100, -6000, 0));
        await(() -> firstRowRank(activity).equals("29"));

        ((LeaderboardFragment) activity.getContentFragment()).onRefresh();
        // After refresh the adapter holds 25 items and the top row shows rank 26, i.e. 25 places
        // back from the 29 seen before refresh; both must hold together.
        await(() -> list(activity).getAdapter().getItemCount() == 25 && firstRowRank(activity).equals("26"));
        list(activity).scrollToPosition(0);
        idle();
        assertEquals("5", firstRowRank(activity));
        assertEquals("First1 Last1", text(activity, R.id.tv_name1));
    }

    @Test
    public void aPersonOpensTheAttendeeDetailUnlessSignedOutWithLoginEnabled() throws Exception {
        // With login_mode open, taps reach the attendee detail. Podium slot 2 is r2, and the first
        // list row is rank 4, r4.
        setting("login_mode", "open");
        TCActivity activity = openBoard();
        activity.findViewById(R.id.tv_profile_initial2).performClick();
        Intent detail = nextStarted();
        assertEquals(ActivityLauncher.TYPE_DETAIL, detail.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("r2", detail.getStringExtra("id"));

        list(activity).getChildAt(0).performClick();
        assertEquals("r4", nextStarted().getStringExtra("id"));

        // No signIn is called in this test, so with loginenabled a tap must start nothing.
        setting("login_mode", "loginenabled");
        activity.findViewById(R.id.tv_profile_initial1).performClick();
        assertNull(nextStarted());
    }

    @Test
    public void infoMenuOpensTheInfoScreen() throws Exception {
        TCActivity activity = openBoard();
        // Menu item 77 must show as an icon on the bar before its click is checked.
        assertShowsOnTheBar(shadowOf(activity).getOptionsMenu().findItem(77).getIcon());
        shadowOf(activity).clickMenuItem(77);
        Intent info = nextStarted();
        assertEquals(ActivityLauncher.TYPE_INFO, info.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals(Strings.get("aroundme_label_info"), info.getStringExtra(ActivityLauncher.EXTRA_TITLE));
    }

    @Test
    public void offlineShowsTheConnectionToastOnce() throws Exception {
        // A null active network makes the device look offline for the first load and both
        // refreshes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TCActivity activity = openBoard();
        ((LeaderboardFragment) activity.getContentFragment()).onRefresh();
        ((LeaderboardFragment) activity.getContentFragment()).onRefresh();
        idle();
        // Three loads ran, yet exactly one toast is expected.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(Strings.get("general_alert_message_please_check_your_connection"), ShadowToast.getTextOfLatestToast());
    }
}
