/*
 * Converts density-independent pixels to whole pixels, rounded to the nearest one.
 */
package com.tapcrowd.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class DimenUtils {

    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int toPixels(float dp, Context context) {
        return dpToPx(dp, context);
    }

    /**
     * Without a Context, uses the Resources.getSystem() metrics; at density 2.0, 8dp gives 16px.
     */
    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }
}
