/*
 * Robolectric tests of the floor plan screen against a local database refilled before each test
 * with maps, zoom-level images, exhibitors, categories, a session and a routing graph. Each test
 * launches the screen through ActivityLauncher, waits for the map image and background work, then
 * checks marker views, the route lines as drawn, dialogs and the intents the screen starts. The
 * helper screen() turns map units into screen pixels through the shown bitmap's scale and the view
 * matrix, so positions hold whichever zoom-level image is displayed. The images are single-colour
 * PNGs, so one pixel tells which level is shown.
 */
package app.floorplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aventri.connect2023.R;
import com.tapcrowd.app.ScreenTest;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.views.PathDrawer;
import com.tapcrowd.app.views.imageviewtouch.ImageViewTouch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import floormap.CountMarker;
import floormap.ExhibitorMarker;
import floormap.MapMarker;
import floormap.RouteSegmentMarker;
import floormap.SessionMarker;
import localization.Strings;

/**
 * Runs on Robolectric; sql, idle, await, nextStarted and app come from ScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class FloorplanFragmentTest extends ScreenTest {

    /**
     * A fresh folder for each test, removed afterwards; it holds the generated images whose paths
     * go into the map rows.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Base images are GREY (m1, m3, m9), the 150 % level GREEN and the 300 % level BLUE, so the
     * top-left pixel tells which image is on screen; alpha FF matches the opaque pixels that the
     * RGB PNGs decode to.
     */
    private static final int GREY = 0xFFE0E0E0, GREEN = 0xFFC8E6C9, BLUE = 0xFFBBDEFB;

    /**
     * Event 1: the ground floor m1 (800 x 600 map units) with hall m3 on it at (650, 150) and
     * zoom-level images at 150 % and 300 %, the first floor m2. Routing: stairs p3 (m1) - p4 (m2);
     * p8 by e5 joins nothing. Category g1 holds e1 (m1) and e4 (m3).
     */
    @Before
    public void data() throws Exception {
        // Empties every table the rows below fill, so each test sees only this data; the sessions
        // table is created further down if absent and emptied there.
        for (String table : new String[]{"map", "mapv2", "exhibitors", "groups", "groupitems", "indoor_routing_points", "indoor_routing_paths"}) {
            sql("DELETE FROM " + table + ";");
        }
        // Map rows run id, event, parent map ('0' at the root), title, image path, width, height,
        // x, y; mapv2 rows run map, zoom in percent, image. The 300 level is a file URL and comes
        // before the 150 level, so the zoom test also covers both image forms and unsorted rows.
        // Each exhibitor sits 10 to 30 units from a routing point, e.g. e1 at (200, 300) by p1 at
        // (200, 330); routes use path rows in both directions.
        sql("INSERT INTO map VALUES ('m1', '1', '0', 'Ground floor', '" + png("m1", 800, 600, GREY) + "', '800', '600', NULL, NULL);\n"
                + "INSERT INTO map VALUES ('m2', '1', '0', 'First floor', '" + png("m2", 800, 600, 0xFFFFF9C4) + "', '800', '600', NULL, NULL);\n"
                + "INSERT INTO map VALUES ('m3', '1', 'm1', 'Hall C', '" + png("m3", 400, 300, GREY) + "', '400', '300', '650', '150');\n"
                + "INSERT INTO map VALUES ('m9', '2', '0', 'Elsewhere', '" + png("m9", 400, 300, GREY) + "', '400', '300', NULL, NULL);\n"
                + "INSERT INTO mapv2 VALUES ('m1', '300', 'file://" + png("m1_300", 2400, 1800, BLUE) + "');\n"
                + "INSERT INTO mapv2 VALUES ('m1', '150', '" + png("m1_150", 1200, 900, GREEN) + "');\n"
                + "INSERT INTO exhibitors VALUES ('e1', '1', 'Acme', 'm1', '200', '300');\n"
                + "INSERT INTO exhibitors VALUES ('e2', '1', 'Globex', 'm1', '600', '450');\n"
                + "INSERT INTO exhibitors VALUES ('e3', '1', 'Initech', 'm2', '400', '300');\n"
                + "INSERT INTO exhibitors VALUES ('e4', '1', 'Umbrella', 'm3', '100', '100');\n"
                + "INSERT INTO exhibitors VALUES ('e5', '1', 'Hooli', 'm1', '100', '550');\n"
                + "INSERT INTO groups VALUES ('g0', '1', '0', 'exhibitorcategories');\n"
                + "INSERT INTO groups VALUES ('g1', '1', 'g0', 'Software');\n"
                + "INSERT INTO groupitems VALUES ('g1', 'exhibitor', 'e1');\n"
                + "INSERT INTO groupitems VALUES ('g1', 'exhibitor', 'e4');\n"
                + "INSERT INTO indoor_routing_points VALUES ('p1', '1', 'm1', '200', '330');\n"
                + "INSERT INTO indoor_routing_points VALUES ('p2', '1', 'm1', '400', '330');\n"
                + "INSERT INTO indoor_routing_points VALUES ('p3', '1', 'm1', '400', '100');\n"
                + "INSERT INTO indoor_routing_points VALUES ('p4', '1', 'm2', '400', '100');\n"
                + "INSERT INTO indoor_routing_points VALUES ('p5', '1', 'm2', '400', '280');\n"
                + "INSERT INTO indoor_routing_points VALUES ('p6', '1', 'm1', '600', '420');\n"
                + "INSERT INTO indoor_routing_points VALUES ('p7', '1', 'm3', '100', '120');\n"
                + "INSERT INTO indoor_routing_points VALUES ('p8', '1', 'm1', '100', '560');\n"
                + "INSERT INTO indoor_routing_paths VALUES ('1', 'p1', 'p2');\n"
                + "INSERT INTO indoor_routing_paths VALUES ('1', 'p2', 'p3');\n"
                + "INSERT INTO indoor_routing_paths VALUES ('1', 'p3', 'p4');\n"
                + "INSERT INTO indoor_routing_paths VALUES ('1', 'p4', 'p5');\n"
                + "INSERT INTO indoor_routing_paths VALUES ('1', 'p6', 'p2');\n"
                + "INSERT INTO indoor_routing_paths VALUES ('1', 'p1', 'p7');\n"
                + "CREATE TABLE IF NOT EXISTS sessions (id TEXT, name TEXT, mapid TEXT, xpos TEXT, ypos TEXT);\n"
                + "DELETE FROM sessions;\n"
                + "INSERT INTO sessions (id, name, mapid, xpos, ypos) VALUES ('s1', 'Keynote', 'm1', '400', '200');");
    }

    /** A PNG of one colour, its path. */
    private String png(String name, int width, int height, int argb) throws Exception {
        // TYPE_INT_RGB stores no alpha; setRGB fills all pixels at once from the array, with a row
        // stride of width.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, argb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        File file = new File(folder.getRoot(), name + ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /**
     * eventid defaults to 1; pairs put later overwrite it, as args("eventid", "2") does. An odd
     * number of arguments throws at keysAndValues[i + 1].
     */
    private Bundle args(String... keysAndValues) {
        Bundle args = new Bundle();
        args.putString("eventid", "1");
        for (int i = 0; i < keysAndValues.length; i += 2) args.putString(keysAndValues[i], keysAndValues[i + 1]);
        return args;
    }

    private ActivityController<TCActivity> start(String title, Bundle args) throws Exception {
        // Launches as the app would and starts the intent this produced, so its title and type
        // extras are those of a real launch.
        ActivityLauncher.launch(app, new Intent().putExtras(args), ActivityLauncher.FLOOR_PLAN, title);
        return start(nextStarted());
    }

    /**
     * Opens the intent and lets the map image, its markers and the routing graph arrive. As on a
     * device, the screen is laid out before what the start posted (the map image) is handled.
     */
    private ActivityController<TCActivity> start(Intent intent) throws Exception {
        return start(intent, false);
    }

    /** imageFirst: the first map image arrives before the first layout, the reload after it. */
    private ActivityController<TCActivity> start(Intent intent, boolean imageFirst) throws Exception {
        // Stops short of resume so that, with imageFirst, the image can arrive before the first
        // layout.
        ActivityController<TCActivity> controller = Robolectric.buildActivity(TCActivity.class, intent).create().start().postCreate(null);
        // the arrived image colours the map's background
        if (imageFirst) await(() -> map(controller.get()).getBackground() instanceof ColorDrawable);
        controller.resume();
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        View decor = controller.get().getWindow().getDecorView();
        // Lays the window out at the display's size; the map view needs that size to fit the image
        // and for screen() to map into.
        decor.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, display.widthPixels, display.heightPixels);
        controller.visible().topActivityResumed(true);
        // The map view gets its drawable once the first image has loaded.
        await(() -> map(controller.get()).getDrawable() != null);
        settle();
        return controller;
    }

    /** Background work done, then a second and a half on the clock. */
    private void settle() throws Exception {
        // Real sleeps let background threads finish; idleFor runs main-thread posts due within 1.5
        // s of clock, and the second sleep and idle catch work those posts started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Thread.sleep(300);
        idle();
    }

    private ImageViewTouch map(Activity activity) {
        return activity.findViewById(R.id.floorplan);
    }

    private Bitmap image(Activity activity) {
        return ((BitmapDrawable) map(activity).getDrawable()).getBitmap();
    }

    /** Where the map units come on the screen. */
    private float[] screen(Activity activity, float mapX, float mapY) {
        // Map units per bitmap pixel, taking the map as 600 units high like m1 and m2, the only
        // maps it is used on: the 600-pixel base image gives 1, the 900-pixel 150 % image 2/3, so
        // (600, 450) becomes pixel (900, 675) before the view matrix maps it onto the screen.
        float imageScale = 600f / image(activity).getHeight();
        float[] point = {mapX / imageScale, mapY / imageScale};
        map(activity).getImageViewMatrix().mapPoints(point);
        return point;
    }

    private void assertAt(float[] expected, float x, float y) {
        // Two pixels of slack for rounding in layout and matrices.
        assertEquals(expected[0], x, 2);
        assertEquals(expected[1], y, 2);
    }

    /** The container's only view, a marker of that type: a pin stands on the place, others are centred on it. */
    private void assertMarker(ViewGroup container, Class<?> type, float[] place) {
        // Exactly one view, so a marker added twice fails.
        assertEquals(1, container.getChildCount());
        assertMarker(container.getChildAt(0), type, place);
    }

    private void assertMarker(View view, Class<?> type, float[] place) {
        assertTrue(type.isInstance(view.getTag()));
        boolean pin = !(view.getTag() instanceof RouteSegmentMarker || view.getTag() instanceof CountMarker);
        // The anchor is the view's horizontal centre and, for a pin, its bottom edge, else its
        // middle; e.g. a 40 x 60 pin translated to (100, 200) anchors at (120, 260).
        assertAt(place, view.getTranslationX() + view.getMeasuredWidth() / 2f, view.getTranslationY() + (pin ? view.getMeasuredHeight() : view.getMeasuredHeight() / 2f));
    }

    /** The first view in the container whose marker is of that very type. */
    private View find(ViewGroup container, Class<?> type) {
        for (int i = 0; i < container.getChildCount(); i++) {
            // Compares exact classes rather than isInstance, so a subclass's view is not taken for
            // its parent type; every child must carry a tag.
            if (type == container.getChildAt(i).getTag().getClass()) return container.getChildAt(i);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private ViewGroup container(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The route's lines as drawn: x1, y1, x2, y2 each. */
    private float[][] lines(Activity activity) {
        PathDrawer drawer = activity.findViewById(R.id.pathdrawer);
        // Draws the PathDrawer into an offscreen bitmap of its own size; ShadowCanvas records each
        // drawLine call, in order, with its two ends.
        Canvas canvas = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        drawer.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        float[][] lines = new float[shadow.getLinePaintHistoryCount()][];
        for (int i = 0; i < lines.length; i++) {
            ShadowCanvas.LinePaintHistoryEvent line = shadow.getDrawnLine(i);
            lines[i] = new float[]{line.startX, line.startY, line.stopX, line.stopY};
        }
        return lines;
    }

    /** The exhibitor picker (opened by from/to) gives back the exhibitor. */
    private Intent pick(Activity activity, int viewId, String exhibitorId) {
        activity.findViewById(viewId).performClick();
        // The click starts the picker for a result; the intent fed back carries "id" as the
        // picker's answer, and the started intent is returned so its extras can be checked.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("id", exhibitorId));
        idle();
        return picker.intent;
    }

    private void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart and sent straight to the map view, make a
        // tap.
        map(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map(activity).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void zoom(Activity activity, float zoom) throws Exception {
        // Animates to the zoom over 100 ms; 200 ms of clock ends the animation, and settle lets
        // the level's image load.
        map(activity).zoomTo(zoom, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEventsRootMapFittedWithItsTitleAndKeepsItPastTheFirstSecond() throws Exception {
        // No mapid, so the screen chooses the event's map itself; imageFirst lets the image arrive
        // before layout.
        ActivityLauncher.launch(app, new Intent().putExtras(args()), ActivityLauncher.FLOOR_PLAN, "");
        TCActivity activity = start(nextStarted(), true).get();
        RectF shown = new RectF(0, 0, image(activity).getWidth(), image(activity).getHeight());
        map(activity).getImageViewMatrix().mapRect(shown);
        // Fitted: the shown rectangle lies within the view, with a pixel of slack, and fills it in
        // width or in height.
        assertTrue(String.valueOf(shown), shown.left >= -1 && shown.top >= -1 && shown.right <= map(activity).getWidth() + 1 && shown.bottom <= map(activity).getHeight() + 1);
        assertTrue(String.valueOf(shown), Math.abs(shown.width() - map(activity).getWidth()) < 2 || Math.abs(shown.height() - map(activity).getHeight()) < 2);

        assertEquals("Ground floor", activity.getSupportActionBar().getTitle());
        // GREY is the base image, not a zoom level.
        assertEquals(GREY, image(activity).getPixel(0, 0));
        assertEquals(Strings.get("general_label_image"), map(activity).getContentDescription().toString().trim());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.openNavigate).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.openSearch).getVisibility());

        // At zoom 2 the 150 % level replaces the base image, and the on-screen scale is still 2
        // after the swap.
        zoom(activity, 2);
        assertEquals(GREEN, image(activity).getPixel(0, 0));
        assertEquals(2, map(activity).getScale(), 0.01);
    }

    @Test
    public void aSessionOrExhibitorArgumentPutsItsMarkerThere() throws Exception {
        // sessionid puts a SessionMarker at s1's xpos, ypos; exhibitorid puts an ExhibitorMarker
        // at e2's place.
        TCActivity activity = start("Room 4", args("mapid", "m1", "sessionid", "s1")).get();
        assertMarker(container(activity, R.id.markerscontainer), SessionMarker.class, screen(activity, 400, 200));

        activity = start("", args("mapid", "m1", "exhibitorid", "e2")).get();
        assertMarker(container(activity, R.id.markerscontainer), ExhibitorMarker.class, screen(activity, 600, 450));
    }

    @Test
    public void categoriesOpenTheirScreenAndTheSelectionShowsExhibitorsAndCountsUntilCancelled() throws Exception {
        ActivityController<TCActivity> controller = start("Exhibitors", args("mapid", "m1"));
        TCActivity activity = controller.get();
        // openSearch opens the categories screen for g0, event 1's exhibitorcategories group, with
        // the map id.
        activity.findViewById(R.id.openSearch).performClick();
        Intent categories = nextStarted();
        assertEquals(ActivityLauncher.CATEGORIES, categories.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals(Strings.get("floorplan_action_categories"), categories.getStringExtra(ActivityLauncher.EXTRA_TITLE));
        assertEquals("g0", categories.getStringExtra("typeid"));
        assertEquals("m1", categories.getStringExtra("mapid"));

        // the categories screen stores the choice; the floor plan comes back
        activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", ",group:g1").commit();
        // Two return trips, so assertGroupMarkers fails if a return adds the group markers again.
        controller.pause().stop().restart().start().resume();
        settle();
        controller.pause().stop().restart().start().resume();
        settle();
        assertGroupMarkers(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clearFilter).getVisibility());
        // The selection leaves the map at its base image.
        assertEquals(GREY, image(activity).getPixel(0, 0));

        // Clearing empties the stored choice, closes this screen and reopens the floor plan for
        // m1.
        activity.findViewById(R.id.clearFilter).performClick();
        assertEquals("", activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", null));
        assertTrue(activity.isFinishing());
        Intent again = nextStarted();
        assertEquals(ActivityLauncher.FLOOR_PLAN, again.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals("m1", again.getStringExtra("mapid"));

        // a hall's plan opened with the group: its exhibitors and counts
        Bundle args = args("mapid", "m1");
        // The group passed as an argument instead of the stored choice gives the same markers.
        args.putStringArrayList("groupid", new ArrayList<>(Arrays.asList("g1")));
        activity = start("", args).get();
        assertGroupMarkers(activity);

        // another floor opened with the selection kept
        activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", ",group:g1").commit();
        args = args("mapid", "m1");
        // doNotRemoveSelection keeps the stored choice, as a route arrow's intent sets it when
        // opening another map.
        args.putBoolean("doNotRemoveSelection", true);
        assertGroupMarkers(start("Exhibitors", args).get());
    }

    /** g1's exhibitor on this map and, on hall C, the count of its exhibitors there; once each. */
    private void assertGroupMarkers(Activity activity) {
        // Two views: g1's e1 at (200, 300) as a plain MapMarker and, at hall C's place (650, 150)
        // on m1, a CountMarker reading 1 for e4; e2 is not in g1.
        ViewGroup groups = container(activity, R.id.groupcontainer);
        assertEquals(2, groups.getChildCount());
        assertMarker(find(groups, MapMarker.class), MapMarker.class, screen(activity, 200, 300));
        View count = find(groups, CountMarker.class);
        assertEquals("1", ((TextView) count).getText().toString());
        assertMarker(count, CountMarker.class, screen(activity, 650, 150));
    }

    @Test
    public void noCategoryWithAPlacedExhibitorHidesTheButton() throws Exception {
        // Event 2 has only map m9 and no categories or exhibitors, so the categories button is
        // gone and m9's title shows.
        TCActivity activity = start("", args("eventid", "2")).get();
        assertEquals(View.GONE, activity.findViewById(R.id.openSearch).getVisibility());
        assertEquals("Elsewhere", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void pickedEndsOnThisFloorGetARouteWithPinsAndTheClearButtonsResetIt() throws Exception {
        // Fractional sizes still reach the picker as 800 and 600.
        sql("UPDATE map SET width = '800.4', height = '600.4' WHERE id = 'm1';");
        TCActivity activity = start("", args("mapid", "m1")).get();
        activity.findViewById(R.id.openNavigate).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routepicker).getVisibility());

        Intent picker = pick(activity, R.id.from, "e1");
        assertEquals(ActivityLauncher.EXHIBITOR_PICKER, picker.getStringExtra(ActivityLauncher.EXTRA_TYPE));
        assertEquals(800, picker.getIntExtra("mapwidth", 0));
        assertEquals(600, picker.getIntExtra("mapheight", 0));
        pick(activity, R.id.to, "e2");
        assertEquals("Acme", text(activity, R.id.start));
        assertEquals("Globex", text(activity, R.id.end));

        // Pins at both ends and four lines, the second ending at p2 (400, 330) and the fourth at
        // e2 (600, 450).
        activity.findViewById(R.id.navigate).performClick();
        assertMarker(container(activity, R.id.routeacontainer), MapMarker.class, screen(activity, 200, 300));
        assertMarker(container(activity, R.id.routebcontainer), MapMarker.class, screen(activity, 600, 450));
        // e1 - p1 - p2 - p6 - e2
        float[][] lines = lines(activity);
        assertEquals(4, lines.length);
        assertAt(screen(activity, 400, 330), lines[1][2], lines[1][3]);
        assertAt(screen(activity, 600, 450), lines[3][2], lines[3][3]);

        // Clearing the start empties its field and removes the lines and both end pins.
        activity.findViewById(R.id.clearStart).performClick();
        assertEquals("", text(activity, R.id.start));
        assertEquals(0, lines(activity).length);
        assertEquals(0, container(activity, R.id.routeacontainer).getChildCount());
        assertEquals(0, container(activity, R.id.routebcontainer).getChildCount());

        // the cleared start routes no more
        pick(activity, R.id.to, "e2");
        // With the start still empty, navigating draws nothing.
        activity.findViewById(R.id.navigate).performClick();
        assertEquals(0, lines(activity).length);
    }

    @Test
    public void aRouteToAnotherFloorEndsInAnArrowThatOpensItWithTheRestOfTheRoute() throws Exception {
        // startId and endId as arguments open the route picker and draw the route at once.
        TCActivity activity = start("", args("mapid", "m1", "startId", "e1", "endId", "e3")).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routepicker).getVisibility());
        assertMarker(container(activity, R.id.routeacontainer), MapMarker.class, screen(activity, 200, 300));
        // e3 is on m2, so the end container holds an arrow at the stairs p3 (400, 100), where the
        // route leaves m1, and three lines end there.
        assertMarker(container(activity, R.id.routebcontainer), RouteSegmentMarker.class, screen(activity, 400, 100));
        // e1 - p1 - p2 - p3 here; p3 - p4 - p5 - e3 is upstairs
        float[][] lines = lines(activity);
        assertEquals(3, lines.length);
        assertAt(screen(activity, 400, 100), lines[2][2], lines[2][3]);

        // The arrow opens m2 with its map row's title.
        container(activity, R.id.routebcontainer).getChildAt(0).performClick();
        Intent upstairs = nextStarted();
        assertEquals("m2", upstairs.getStringExtra("mapid"));
        assertEquals("First floor", upstairs.getStringExtra(ActivityLauncher.EXTRA_TITLE));

        // On m2 the arrow marks the start at p4 (400, 100) and the pin e3 at (400, 300); p4 - p5 -
        // e3 makes two lines, and the p3 - p4 link between floors is drawn on neither.
        activity = start(upstairs).get();
        assertEquals("First floor", activity.getSupportActionBar().getTitle());
        assertMarker(container(activity, R.id.routeacontainer), RouteSegmentMarker.class, screen(activity, 400, 100));
        assertMarker(container(activity, R.id.routebcontainer), MapMarker.class, screen(activity, 400, 300));
        assertEquals(2, lines(activity).length);
    }

    @Test
    public void noRouteGivesTheAlertAndEndsOnOtherFloorsOfferTheStartsFloor() throws Exception {
        TCActivity activity = start("", args("mapid", "m1")).get();
        pick(activity, R.id.from, "e1");
        // e5 is nearest p8, which no path joins, so no route exists: the alert shows and nothing
        // is drawn.
        pick(activity, R.id.to, "e5");
        activity.findViewById(R.id.navigate).performClick();
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(Strings.get("floorplan_alert_message_route_could_not_be_calculated"), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, lines(activity).length);
        assertEquals(0, container(activity, R.id.routebcontainer).getChildCount());
        alert.dismiss();

        // e3 (on m2) to e4 (on hall C, m3): neither end is on m1, so a dialog names the start's
        // floor, and accepting opens m2 with the same ends.
        pick(activity, R.id.from, "e3");
        pick(activity, R.id.to, "e4");
        activity.findViewById(R.id.navigate).performClick();
        idle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("First floor"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(offer.isShowing());
        Intent startsFloor = nextStarted();
        assertEquals("m2", startsFloor.getStringExtra("mapid"));
        assertEquals("e3", startsFloor.getStringExtra("startId"));
        assertEquals("e4", startsFloor.getStringExtra("endId"));

        // there the route is drawn from e3 to the stairs and on to hall C
        activity = start(startsFloor).get();
        // On m2 the start pin marks e3 at (400, 300) and the arrow the stairs p4 at (400, 100).
        assertMarker(container(activity, R.id.routeacontainer), MapMarker.class, screen(activity, 400, 300));
        assertMarker(container(activity, R.id.routebcontainer), RouteSegmentMarker.class, screen(activity, 400, 100));
    }

    @Test
    public void zoomingShowsTheLastLevelBelowTheZoom() throws Exception {
        TCActivity activity = start("", args("mapid", "m1")).get();
        // Each zoom shows the highest level under it, the base image below 150 %: 1.4 is GREY, 3.5
        // BLUE (300), then 1.6 GREEN and 1 GREY, so levels are dropped as well as raised.
        zoom(activity, 1.4f);
        assertEquals(GREY, image(activity).getPixel(0, 0));
        zoom(activity, 3.5f);
        assertEquals(BLUE, image(activity).getPixel(0, 0));
        zoom(activity, 1.6f);
        assertEquals(GREEN, image(activity).getPixel(0, 0));
        zoom(activity, 1f);
        assertEquals(GREY, image(activity).getPixel(0, 0));
    }

    @Test
    public void aTapSelectsTheNearestMarkerShowsItsTitleAndCentresIt() throws Exception {
        TCActivity activity = start("", args("mapid", "m1")).get();
        // At zoom 3 the two markers lie well apart; a tap a third of the way from Globex to Acme
        // is nearer Globex.
        zoom(activity, 3);
        float[] globex = screen(activity, 600, 450);
        float[] acme = screen(activity, 200, 300);
        tap(activity, globex[0] + (acme[0] - globex[0]) / 3, globex[1] + (acme[1] - globex[1]) / 3);
        // 1.2 s of clock lets the selection and the centring animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        ViewGroup markers = container(activity, R.id.markerscontainer);
        // The selected marker's view shows its title, and its place lands within 5 pixels of the
        // view's centre.
        assertEquals("Globex", ((TextView) markers.getChildAt(0)).getText().toString());
        float[] centre = {map(activity).getWidth() / 2f, map(activity).getHeight() / 2f};
        float[] place = screen(activity, 600, 450);
        assertEquals(centre[0], place[0], 5);
        assertEquals(centre[1], place[1], 5);
        assertMarker(markers, ExhibitorMarker.class, place);
    }
}
