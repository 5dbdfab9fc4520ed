package com.tapcrowd.app.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import android.content.res.ColorStateList;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import localization.Strings;

public class ViewUtils {

    /** A copy of the drawable tinted with the colour. */
    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, resId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /** The app's typeface on the view and, for a group, on every text view inside it. */
    public static void applyFont(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, current != null ? current.getStyle() : Typeface.NORMAL));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyFont(group.getChildAt(i));
        }
    }

    public static void applyFonts(ViewGroup group) {
        applyFont(group);
    }

    /** The colour on the text view with that id inside root. */
    public static void setTextColor(int viewId, int color, View root) {
        ((TextView) root.findViewById(viewId)).setTextColor(color);
    }

    /** Shows the fragment's floating button: the icon in the action-bar content colour on the navigation colour. */
    public static void showFloatingButton(Fragment fragment, int viewId, int iconRes, String description, View.OnClickListener listener) {
        ImageView button = fragment.getView().findViewById(viewId);
        button.setImageDrawable(getTintedDrawable(fragment.getContext(), iconRes, Strings.getColor("actionbarContentColor")));
        button.setBackgroundTintList(ColorStateList.valueOf(Strings.getColor("navigationColor")));
        button.setContentDescription(description);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
