package com.tapcrowd.app.utils;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

/** The forms linked to an item (rows of linkedobject joined with forms). */
public class LinkedItemHelper {

    public static final String FORM = "form";

    /** Records that the item's linked items were shown. */
    public static void track(Fragment fragment, View root, String type, String id) {
        Tracker.eventTracker.track("linkeditems", type, id);
    }

    /** A row per form, titled by it; a tap opens the form (its id is destinationitemid). */
    public static void show(Fragment fragment, View root, List<DataRecord> forms, boolean agendaStyle) {
        for (DataRecord form : forms) {
            View.OnClickListener open = v -> ActivityLauncher.launch(fragment.requireActivity(), new Intent().putExtra("id", form.get("destinationitemid")), FORM, form.get("title", ""));
            (agendaStyle ? ViewUtils.addAgendaAction(root, form.get("title", ""), open, null) : ViewUtils.addAction(root, form.get("title", ""), open, null)).setBackground(ViewUtils.getCellBackground());
        }
    }
}
