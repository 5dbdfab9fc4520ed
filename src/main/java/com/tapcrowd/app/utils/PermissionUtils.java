/*
 * Reports whether a document download may write to shared storage, and asks the user for that
 * permission; the user's answer reaches the activity under the given request code.
 */
package com.tapcrowd.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

/** The storage permission a document download needs (none from Android 10 on). */
public class PermissionUtils {

    public static boolean hasPermission(Activity activity) {
        // From API level 29 (Q) on this is true without any check, so no runtime request is needed
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
