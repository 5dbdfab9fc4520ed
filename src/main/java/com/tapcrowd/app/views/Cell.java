/*
 * Builds a detail-screen row in code: an optional 24dp icon, a text that takes all the width left,
 * and a red rounded count badge at the right end. The badge stays gone until a caller sets its
 * text and makes it visible.
 */
package com.tapcrowd.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapcrowd.app.utils.DimenUtils;

import localization.Strings;

/** A row of the detail screens: icon, text and a hidden count badge. */
public class Cell extends LinearLayout {

    /**
     * Public so callers can change the text after the row is built.
     */
    public final TextView textView;
    public final TextView badge;

    public Cell(Context context, CharSequence text, Drawable icon, boolean agendaStyle) {
        super(context);
        // One value serves as the padding on all four sides and as the gap after the icon: 16dp in
        // agenda style, 12dp otherwise.
        int pad = DimenUtils.dpToPx(agendaStyle ? 16 : 12, context);
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // With a null icon no image view is added, so the text starts at the padding.
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            int size = DimenUtils.dpToPx(24, context);
            LayoutParams params = new LayoutParams(size, size);
            params.setMarginEnd(pad);
            addView(iconView, params);
        }
        textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Strings.getColor("textcolor"));
        textView.setTextSize(agendaStyle ? 15 : 16);
        // Width 0 with weight 1 gives the text all the space the icon and badge leave, which
        // pushes the badge to the right edge.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(DimenUtils.dpToPx(22, context));
        GradientDrawable round = new GradientDrawable();
        // The 11dp corner radius is half the 22dp minimum width.
        round.setCornerRadius(DimenUtils.dpToPx(11, context));
        round.setColor(Color.RED);
        badge.setBackground(round);
        // GONE takes no space, so a row without a count lays out as icon and text only.
        badge.setVisibility(View.GONE);
        addView(badge);
    }
}
