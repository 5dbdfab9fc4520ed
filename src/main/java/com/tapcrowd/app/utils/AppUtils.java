package com.tapcrowd.app.utils;

import android.content.Context;
import android.util.Log;

/** App-wide context, settings and logging. */
public class AppUtils {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * A setting: the "settings" SharedPreferences value of that name, else the string resource of
     * that name, else "".
     */
    public static String getSetting(String name) {
        String value = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(name, null);
        if (value != null) return value;
        int id = appContext.getResources().getIdentifier(name, "string", appContext.getPackageName());
        return id != 0 ? appContext.getString(id) : "";
    }

    public static class Logger {

        public static void debug(String tag, String message) {
            Log.d(tag, message);
        }

        public static void log(String tag, String message) {
            Log.i(tag, message);
        }

        public static void error(String tag, String message) {
            Log.e(tag, message);
        }
    }

    /** The app id sent with event requests. */
    public static final String APP_ID = "1";
}
