package com.tapcrowd.app.utils;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.aventri.connect2023.R;
import com.tapcrowd.app.views.Cell;

import database.Database;
import localization.Strings;

/**
 * The "my bag" action of an item: the R.id.confbag view of the screen gets a row that adds the
 * item to the user's bag (table myconfbag, kept on the device) or takes it out.
 */
public class EventSettings {

    public enum Kind { session }

    private final Fragment fragment;
    private final View root;
    private final String itemTable;
    private final String itemId;
    private final String eventId;
    private Cell cell;
    private String launcherId;

    public EventSettings(Fragment fragment, View root, Kind kind, String itemId, String eventId, Object unused) {
        this.fragment = fragment;
        this.root = root;
        this.itemTable = kind.name();
        this.itemId = itemId;
        this.eventId = eventId;
    }

    /** The action in the agenda look, for the agenda's launcher. */
    public void bindAgendaAction(String launcherId) {
        bind(launcherId, true);
    }

    public void bindConfbagAction(String launcherId) {
        bind(launcherId, false);
    }

    private void bind(String launcherId, boolean agendaStyle) {
        ViewGroup holder = root.findViewById(R.id.confbag);
        if (holder == null) return;
        this.launcherId = launcherId;
        cell = new Cell(fragment.requireContext(), "", null, agendaStyle);
        cell.setBackground(ViewUtils.getCellBackground());
        cell.setOnClickListener(v -> toggle());
        holder.removeAllViews();
        holder.addView(cell);
        holder.setVisibility(View.VISIBLE);
        refresh();
    }

    private boolean isInBag() {
        return Database.query("myconfbag", "itemtable = ? AND tableid = ?", new String[]{itemTable, itemId}).has("tableid");
    }

    private void toggle() {
        if (isInBag()) {
            Database.getDatabase().delete("myconfbag", "itemtable = ? AND tableid = ?", new String[]{itemTable, itemId});
        } else {
            ContentValues values = new ContentValues();
            values.put("itemtable", itemTable);
            values.put("tableid", itemId);
            values.put("eventid", eventId);
            values.put("launcherid", launcherId);
            Database.insert("myconfbag", values);
        }
        Tracker.eventTracker.track("confbag", itemTable, itemId);
        refresh();
    }

    /** The label follows whether the item is in the bag. */
    public void refresh() {
        if (cell != null) cell.textView.setText(Strings.get(isInBag() ? "confbag_action_remove" : "confbag_action_add"));
    }
}
