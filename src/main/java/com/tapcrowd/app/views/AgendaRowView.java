package com.tapcrowd.app.views;

import android.content.Context;

import localization.Strings;

/** The app's alerts and confirmations. */
public class AgendaRowView {

    /** An alert with an OK button. */
    public static void showAlert(Context context, boolean cancelable, String title, String message) {
        showDialog(context, cancelable, title, message, Strings.get("general_alert_button_ok"), null, null, null);
    }

    /** Two buttons (negative null: one); a null listener only closes the dialog. */
    public static void showDialog(Context context, boolean cancelable, String title, String message, String positive, String negative,
                                  ConfirmDialog.OnConfirmListener onPositive, ConfirmDialog.OnConfirmListener onNegative) {
        ConfirmDialog dialog = new ConfirmDialog(context, title, message, positive, negative, onPositive, onNegative);
        dialog.setCancelable(cancelable);
        dialog.show();
    }
}
