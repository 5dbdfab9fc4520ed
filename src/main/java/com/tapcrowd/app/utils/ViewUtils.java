/*
 * Builds and styles the rows of a detail screen. Rows are added in call order to the
 * R.id.container inside root, or to root itself, and action rows are Cell views whose clickability
 * follows the listener. Other helpers tint drawable resources, apply the sans-serif family and
 * theme text colour by walking the view tree, and create backgrounds; colours come from
 * Strings.getColor by name. The many one-line methods delegate to these under other names.
 */
package com.tapcrowd.app.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aventri.connect2023.R;
import com.tapcrowd.app.views.Cell;

import localization.Strings;
import android.content.res.ColorStateList;
import android.widget.ImageView;

public class ViewUtils {

    /** A copy of the drawable tinted with the colour. */
    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        // mutate gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, resId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /** The app's typeface on the view and, for a group, on every text view inside it. */
    public static void applyFont(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            // Only the family changes: the current style, such as bold or italic, is kept, and a
            // view with no typeface gets normal.
            textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, current != null ? current.getStyle() : Typeface.NORMAL));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion reaches text views at any depth; other views are left as they are.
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
        // The view under viewId must be an ImageView in the fragment's created view; the icon
        // takes the "actionbarContentColor" colour and the background tint is "navigationColor".
        button.setImageDrawable(getTintedDrawable(fragment.getContext(), iconRes, Strings.getColor("actionbarContentColor")));
        button.setBackgroundTintList(ColorStateList.valueOf(Strings.getColor("navigationColor")));
        button.setContentDescription(description);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public static Drawable getIcon(Context context, int resId, int color) {
        return getTintedDrawable(context, resId, color);
    }

    public static Drawable tintDrawable(Context context, int resId, int color) {
        return getTintedDrawable(context, resId, color);
    }

    public static Drawable tintedDrawable(Context context, int resId, int color) {
        return getTintedDrawable(context, resId, color);
    }

    /** The row container of a detail screen: its R.id.container, else the root itself. */
    private static ViewGroup rows(View root) {
        View container = root.findViewById(R.id.container);
        // When there is no R.id.container, root itself must be a ViewGroup for the cast to hold.
        return (ViewGroup) (container != null ? container : root);
    }

    private static Cell addRow(View root, CharSequence text, View.OnClickListener listener, Drawable icon, boolean agendaStyle) {
        Cell cell = new Cell(root.getContext(), text, icon, agendaStyle);
        if (listener != null) cell.setOnClickListener(listener);
        // Set explicitly, so a row without a listener is not clickable whatever Cell's own default
        // is.
        cell.setClickable(listener != null);
        rows(root).addView(cell);
        return cell;
    }

    /** A plain action row; a null listener leaves it unclickable. */
    public static Cell addAction(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
        return addRow(root, text, listener, icon, false);
    }

    public static Cell addActionCell(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
        return addAction(root, text, listener, icon);
    }

    /** An action row in the agenda look. */
    public static Cell addAgendaAction(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
        return addRow(root, text, listener, icon, true);
    }

    public static Cell addAgendaActionCell(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
        return addAgendaAction(root, text, listener, icon);
    }

    /**
     * Both addCell overloads make a plain action row, as addAction does.
     */
    public static Cell addCell(View root, CharSequence text, View.OnClickListener listener, int flags, Drawable icon) {
        return addAction(root, text, listener, icon);
    }

    public static Cell addCell(View root, String text, View.OnClickListener listener, Drawable icon, Drawable unused) {
        return addAction(root, text, listener, icon);
    }

    public static void addView(View root, View child) {
        rows(root).addView(child);
    }

    /** Theme text colour and font on every text of the group. */
    public static void styleCell(ViewGroup group) {
        applyFont(group);
        // applyFont already covers the whole tree; this loop then gives every nested text view the
        // "textcolor" colour by recursing into groups.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) ((TextView) child).setTextColor(Strings.getColor("textcolor"));
            else if (child instanceof ViewGroup) styleCell((ViewGroup) child);
        }
    }

    public static LinearLayout addContainer(View root) {
        LinearLayout container = new LinearLayout(root.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        rows(root).addView(container);
        return container;
    }

    public static LinearLayout createSubsessionList(View root) {
        return addContainer(root);
    }

    public static void addHeader(String text, View root) {
        TextView header = new TextView(root.getContext());
        int pad = DimenUtils.dpToPx(12, root.getContext());
        // With pad at 12dp, for example, the header gets 12dp at the sides, 24dp above and 6dp
        // below, which spaces it from the row before.
        header.setPadding(pad, 2 * pad, pad, pad / 2);
        header.setText(text);
        header.setTypeface(null, Typeface.BOLD);
        header.setTextColor(Strings.getColor("textcolor"));
        rows(root).addView(header);
    }

    /**
     * A row for each item the linkedobject table links to this one (the type names the item's kind) (forms aside, which
     * LinkedItemHelper shows); a tap opens the item's screen, its type being the screen type.
     */
    public static void addLinkedItems(Fragment fragment, String type, String id, View root, boolean agendaStyle) {
        // The selection skips links whose destinationtype is form, because LinkedItemHelper.show
        // adds those.
        for (DataRecord link : database.Database.queryList("linkedobject", "destinationtype != 'form' AND originitemid", id)) {
            addRow(root, link.get("title", ""), v -> {
                Intent intent = new Intent().putExtra("id", link.get("destinationitemid"));
                // The link's destinationtype picks the screen that is launched, and its title
                // becomes the screen title.
                ActivityLauncher.launch(fragment.requireActivity(), intent, link.get("destinationtype"), link.get("title", ""));
            }, null, agendaStyle).setBackground(getCellBackground());
        }
    }

    /** A fresh row background that greys while pressed. */
    public static Drawable getCellBackground() {
        // Builds a new drawable on each call, because one drawable instance should not hold the
        // pressed state of several views.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x22000000));
        // States are matched in order and the empty set matches every state, so the default has to
        // come after the pressed entry.
        background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return background;
    }

    public static Drawable createRoundedBackground(int color) {
        GradientDrawable shape = new GradientDrawable();
        // Corners are 4dp, converted with the DimenUtils overload that takes no Context.
        shape.setCornerRadius(DimenUtils.dpToPx(4));
        shape.setColor(color);
        return shape;
    }

    public static int dpToPx(int dp) {
        return DimenUtils.dpToPx(dp);
    }

    public static void hide(int id, View root) {
        // The id must exist under root; GONE also frees the view's space in the layout.
        root.findViewById(id).setVisibility(View.GONE);
    }

    public static void setText(int id, String text, View root) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void styleTextView(TextView view) {
        applyFont(view);
    }

    /** Fonts on the view, which stays hidden until something is bound to it (EventSettings). */
    public static void setupView(int id, View root) {
        View view = root.findViewById(id);
        // A missing view is skipped, so layouts without this id pass through unchanged.
        if (view == null) return;
        applyFont(view);
        view.setVisibility(View.GONE);
    }
}
