package com.tapcrowd.app.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/** A dialog with a title, a message and one or two buttons; a button closes it after its listener. */
public class ConfirmDialog extends AlertDialog {

    public interface OnConfirmListener {
        void onConfirm(View v, ConfirmDialog dialog);
    }

    /** negative null: one button. */
    public ConfirmDialog(Context context, String title, String message, String positive, String negative,
                         OnConfirmListener onPositive, OnConfirmListener onNegative) {
        super(context);
        setTitle(title);
        setMessage(message);
        addButton(BUTTON_POSITIVE, positive, onPositive);
        if (negative != null) addButton(BUTTON_NEGATIVE, negative, onNegative);
    }

    private void addButton(int which, String label, OnConfirmListener listener) {
        setButton(which, label, (DialogInterface.OnClickListener) (dialog, button) -> {
            if (listener != null) listener.onConfirm(getButton(button), this);
        });
    }
}
