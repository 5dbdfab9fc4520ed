package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Colour resources and permission state across Android versions. */
public class ColorRes {

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
