/*
 * Keeps the app's broadcasts inside its own package: each send is addressed to it with setPackage,
 * and receivers are registered unexported from Android 13. unregister logs a receiver that was
 * never registered instead of throwing.
 */
package com.tapcrowd.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/** The app's own broadcasts: sent to this package only, received unexported. */
public class BroadcastUtils {

    public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
        // Before API 33 the flag argument does not exist, so the two-argument form is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, new IntentFilter(action));
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            AppUtils.Logger.log("BroadcastUtils", "receiver was not registered");
        }
    }

    public static void send(Context context, String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
