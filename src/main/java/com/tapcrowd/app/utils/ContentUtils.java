/*
 * Opens content outside the current screen. A URL goes to the app's website screen through
 * ActivityLauncher, with the address in the url extra. A document link goes to whichever activity
 * handles ACTION_VIEW. Calendar adds pass straight to CalendarHelper.
 */
package com.tapcrowd.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/** Opens web pages in the app's web screen and documents in the viewer the device has. */
public class ContentUtils {

    public static void openUrl(Fragment fragment, String url) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        ActivityLauncher.launch(fragment.requireActivity(), intent, ActivityLauncher.WEBSITE, "");
    }

    public static void openDocument(Activity activity, String link) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            AppUtils.Logger.error("ContentUtils", "no viewer for " + link);
        }
    }

    public static long addCalendarEvent(Activity activity, String start, String end, String title, String description, String location, boolean allDay) {
        return CalendarHelper.addToCalendar(activity, start, end, title, description, location, allDay);
    }
}
