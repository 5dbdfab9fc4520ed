/*
 * A TextView styled in its constructor as a rounded chip, either filled with backgroundColor or,
 * when outlined, drawn as a 1dp border in that colour with no fill. Sizes derive from one 6dp
 * unit: padding 12dp across and 3dp down, corner radius 12dp, and an end margin of 6dp between
 * chips.
 */
package com.tapcrowd.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapcrowd.app.utils.DimenUtils;

/** A small rounded tag chip such as "Full" or "Registered". */
public class AgendaActionView extends TextView {

    /** A filled chip. */
    public AgendaActionView(Context context, String text, int textColor, int backgroundColor) {
        this(context, text, textColor, backgroundColor, false);
    }

    /** outlined: a border of backgroundColor round textColor text, no fill. */
    public AgendaActionView(Context context, String text, int textColor, int backgroundColor, boolean outlined) {
        super(context);
        setText(text);
        // With the one-argument setTextSize the 12 is in sp, so the text follows the user's font
        // scale.
        setTextSize(12);
        setGravity(Gravity.CENTER);
        setTextColor(textColor);
        int pad = DimenUtils.dpToPx(6, context);
        setPadding(2 * pad, pad / 2, 2 * pad, pad / 2);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(2 * pad);
        shape.setColor(outlined ? Color.TRANSPARENT : backgroundColor);
        if (outlined) shape.setStroke(DimenUtils.dpToPx(1, context), backgroundColor);
        setBackground(shape);
        // These are LinearLayout params, so the end margin takes effect when the chip sits in a
        // LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(pad);
        setLayoutParams(params);
    }
}
