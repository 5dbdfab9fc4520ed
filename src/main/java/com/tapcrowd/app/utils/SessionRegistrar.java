/*
 * Sends a register or unregister request for one item on a background thread and reports the
 * outcome on the main thread through two Handlers. The error Handler gets a message whose data
 * holds "registrationErrorMessage"; the success Handler gets an empty message with what 0. On
 * success the local persprog table is updated before the success message is sent, so code that
 * reads it afterwards sees the new state. handleZeroCapacity works apart from this and edits the
 * tags already shown under root.
 */
package com.tapcrowd.app.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aventri.connect2023.R;
import com.tapcrowd.app.modules.agenda.AgendaManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import database.Database;
import localization.Strings;
import user.UserSession;

/**
 * Registration of the signed-in user for an item that requires it, through the server:
 * "sessions/register" and "sessions/unregister" with eventid, sessionid, registrantid → {} on
 * success, {error: message} when refused. The local persprog row follows the answer.
 */
public class SessionRegistrar {

    public enum Kind { session }

    private final Context context;
    private final View root;
    private final String itemId;
    private final String eventId;

    public SessionRegistrar(Context context, View root, Kind kind, String itemId, String eventId) {
        this.context = context;
        this.root = root;
        this.itemId = itemId;
        this.eventId = eventId;
    }

    /** Signed in while the event's registration is on. */
    public boolean canRegister() {
        return UserSession.isLoggedIn(context) && AgendaManager.getInstance().isRegistrationEnabled();
    }

    public void register(Button button, Handler success, Handler error, ProgressDialog dialog) {
        send("sessions/register", true, button, success, error, dialog);
    }

    public void unregister(Button button, Handler success, Handler error, ProgressDialog dialog) {
        send("sessions/unregister", false, button, success, error, dialog);
    }

    private void send(String path, boolean register, Button button, Handler success, Handler error, ProgressDialog dialog) {
        String user = UserSession.getUserId(context);
        Map<String, String> form = new HashMap<>();
        form.put("eventid", eventId);
        form.put("sessionid", itemId);
        form.put("registrantid", user);
        // The button stays disabled until the answer arrives, so a second request cannot start
        // while one is pending; it is enabled again on both success and failure.
        button.setEnabled(false);
        NetworkUtils.requestJsonAsync(path, form, (JSONObject answer) -> {
            button.setEnabled(true);
            // A null answer means the server could not be reached, answered with an error status,
            // or sent a body that is not a JSON object, and it gets the generic message. optString
            // returns "" for a missing key, so an answer of {} counts as success.
            String message = answer == null ? Strings.get("general_alert_message_something_wrong") : answer.optString("error");
            if (!message.isEmpty()) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                Message failure = error.obtainMessage();
                Bundle data = new Bundle();
                data.putString("registrationErrorMessage", message);
                failure.setData(data);
                error.sendMessage(failure);
                return;
            }
            // Deleting before inserting leaves at most one row per session and attendee, even if
            // register succeeds twice; unregister stops after the delete.
            Database.getDatabase().delete("persprog", "sessionid = ? AND attendeeid = ?", new String[]{itemId, user});
            if (register) {
                ContentValues values = new ContentValues();
                values.put("sessionid", itemId);
                values.put("attendeeid", user);
                Database.insert("persprog", values);
            }
            success.sendEmptyMessage(0);
        });
    }

    /** A capacity of 0 sets no limit, so the item cannot be full: the "full" tag goes. */
    public void handleZeroCapacity() {
        ViewGroup tags = root.findViewById(R.id.tag_container);
        // Walks backwards because removing a child shifts the later children down one index.
        for (int i = tags == null ? 0 : tags.getChildCount() - 1; i >= 0; i--) {
            View tag = tags.getChildAt(i);
            if (tag instanceof TextView && Strings.get("session_label_full").contentEquals(((TextView) tag).getText())) tags.removeView(tag);
        }
    }
}
