package com.tapcrowd.app.views;

import android.content.Context;

import localization.Strings;

/** The app's alerts, messages and confirmations. */
public class AgendaRowView {

    /** One button, which closes the dialog after its listener. */
    public static void showDialog(Context context, boolean cancelable, String title, String message, String buttonText, CustomDialog.OnButtonClickListener listener) {
        new CustomDialog(context, cancelable, title, message).button(buttonText, listener).show();
    }

    /** A message with an OK button that closes it. */
    public static void showAlert(Context context, boolean cancelable, String title, String message) {
        showDialog(context, cancelable, title, message, Strings.get("general_alert_button_ok"), null, null, null);
    }

    /** A yes/no question. */
    public static void showAlert(Context context, boolean cancelable, String title, String message, String yesText, String noText,
                                 CustomDialog.OnPositiveClickListener yes, CustomDialog.OnNegativeClickListener no) {
        new CustomDialog(context, cancelable, title, message)
                .button(yesText, yes == null ? null : yes::onPositiveClick)
                .button(noText, no == null ? null : no::onNegativeClick).show();
    }

    /** Two buttons (negative null: one); a null listener only closes the dialog. */
    public static void showDialog(Context context, boolean cancelable, String title, String message, String positive, String negative,
                                  ConfirmDialog.OnConfirmListener onPositive, ConfirmDialog.OnConfirmListener onNegative) {
        ConfirmDialog dialog = new ConfirmDialog(context, title, message, positive, negative, onPositive, onNegative);
        dialog.setCancelable(cancelable);
        dialog.show();
    }
}
