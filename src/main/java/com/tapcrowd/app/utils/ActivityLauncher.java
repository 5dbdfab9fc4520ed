package com.tapcrowd.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tapcrowd.app.TCActivity;
import androidx.fragment.app.Fragment;

/**
 * Makes every screen-to-screen move: an intent for TCActivity with the screen type, the title and
 * the caller's extras. Types whose screens this program holds open them; the others still go out
 * as that intent.
 */
public class ActivityLauncher {

    public static final String EXTRA_TYPE = "screen";
    public static final String EXTRA_TITLE = "title";

    public static final String LEADERBOARD = "leaderboard";
    public static final String ASK_QUESTION = "askquestion";
    public static final String FLOOR_PLAN = "floorplan";
    public static final String FLOORPLAN_CLASS = FLOOR_PLAN;
    public static final String SESSION_DETAIL = "sessiondetail";
    /** Attendee detail. */
    public static final String TYPE_DETAIL = "attendeedetail";
    public static final String ATTENDEE_DETAIL = TYPE_DETAIL;
    public static final String TYPE_INFO = "info";

    public enum Target { Activity }

    /** The fragment class of a screen this program holds, null for the others. */
    public static String fragmentFor(String type) {
        if (LEADERBOARD.equals(type)) return "app.leaderboard.LeaderboardFragment";
        if (ASK_QUESTION.equals(type)) return "app.question.AddQuestionFragment";
        if (FLOOR_PLAN.equals(type)) return "app.floorplan.FloorplanFragment";
        if (SESSION_DETAIL.equals(type)) return "app.session.SessionDetailFragment";
        return null;
    }

    public static void launch(Context context, Intent intent, String type, String title) {
        intent.setClass(context, TCActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TITLE, title);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the screen in an activity of its own; both targets start a TCActivity here. */
    public static void launchWithTarget(Activity activity, Intent intent, String type, String title, Target target, boolean unused) {
        launch(activity, intent, type, title);
    }

    /** Screens outside this program, opened by the floor plan. */
    public static final String CATEGORIES = "categories";
    public static final String EXHIBITOR_PICKER = "exhibitorpicker";

    public static void startWithTitle(Context context, Intent intent, String type, String title) {
        launch(context, intent, type, title);
    }

    public static void startTarget(Activity activity, Intent intent, String type, String title, Target target, boolean unused) {
        launchWithTarget(activity, intent, type, title, target, unused);
    }

    /** Opens the screen for a result, which the activity passes to its screen. */
    public static void startForResult(Activity activity, Intent intent, String type, String title, int requestCode) {
        intent.setClass(activity, TCActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Opens the fragment's screen afresh with its present arguments, in place of the current one. */
    public static void openSelection(Activity activity, Fragment fragment) {
        activity.finish();
        activity.startActivity(new Intent(activity, TCActivity.class).putExtras(fragment.getArguments()));
    }

    public static final String SPEAKER_DETAIL = "speakerdetail";
    public static final String SPEAKER_LIST = "speakers";
    public static final String ATTENDEE_LIST = "attendees";
    public static final String SESSION_LIST = "sessions";
    public static final String QUESTIONS = "questions";
    public static final String WEBSITE = "website";
    public static final String NOTES = "notes";
    public static final String CHAT = "chat";
    public static final String LAUNCHER = "launcher";
    /** The meeting decline form. */
    public static final String MEETING_DECLINE = "meetingdecline";
    public static final int REQUEST_NOTES = 301;
    public static final int REQUEST_SESSION_DETAIL = 302;
    public static final int DECLINE_REQUEST_CODE = 303;

    public static void launch(Context context, Intent intent, String type, String title, Target target, boolean unused) {
        launch(context, intent, type, title);
    }

    /** Opens the screen that the request code stands for; its result comes back to the activity under that code. */
    public static void launchForResult(Activity activity, Intent intent, int requestCode, String title) {
        String type = requestCode == REQUEST_NOTES ? NOTES : requestCode == REQUEST_SESSION_DETAIL ? SESSION_DETAIL : MEETING_DECLINE;
        intent.setClass(activity, TCActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity activity, Intent intent, int requestCode, String title) {
        launchForResult(activity, intent, requestCode, title);
    }

    /** The session list, to pick a session when a screen was opened without one. */
    public static void launchSessionPicker(Fragment fragment) {
        launch(fragment.requireActivity(), new Intent(), SESSION_LIST, "");
    }

    /** The sign-in screen (outside this program). */
    public static final String LOGIN = "login";
}
