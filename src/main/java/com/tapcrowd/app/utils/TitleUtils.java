package com.tapcrowd.app.utils;

import android.app.Activity;

public class TitleUtils {

    /** The title the activity's screen was opened with, "" when none. */
    public static String getTitle(Activity activity) {
        String title = activity.getIntent().getStringExtra(ActivityLauncher.EXTRA_TITLE);
        return title != null ? title : "";
    }
}
