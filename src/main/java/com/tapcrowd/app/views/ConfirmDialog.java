package com.tapcrowd.app.views;

import android.content.Context;
import android.view.View;

/** A dialog with a title, a message and one or two buttons; a button closes it after its listener. */
public class ConfirmDialog extends CustomDialog {

    public interface OnConfirmListener {
        void onConfirm(View v, ConfirmDialog dialog);
    }

    /** negative null: one button. */
    public ConfirmDialog(Context context, String title, String message, String positive, String negative,
                         OnConfirmListener onPositive, OnConfirmListener onNegative) {
        super(context, true, title, message);
        button(positive, onPositive == null ? null : (v, dialog) -> onPositive.onConfirm(v, this));
        if (negative != null) button(negative, onNegative == null ? null : (v, dialog) -> onNegative.onConfirm(v, this));
    }
}
