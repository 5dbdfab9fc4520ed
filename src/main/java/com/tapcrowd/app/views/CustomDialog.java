package com.tapcrowd.app.views;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/** A dialog with a title, a message and buttons; a button closes it after its listener. */
public class CustomDialog extends AlertDialog {

    public interface OnButtonClickListener {
        void onButtonClick(View view, CustomDialog dialog);
    }

    public interface OnPositiveClickListener {
        void onPositiveClick(View view, CustomDialog dialog);
    }

    public interface OnNegativeClickListener {
        void onNegativeClick(View view, CustomDialog dialog);
    }

    /** The buttons in the order they are added. */
    private static final int[] SLOTS = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
    private int buttons;

    public CustomDialog(Context context, boolean cancelable, String title, String message) {
        super(context);
        setCancelable(cancelable);
        setTitle(title);
        setMessage(message);
    }

    public CustomDialog button(String text, OnButtonClickListener listener) {
        setButton(SLOTS[buttons++], text, (dialog, which) -> {
            if (listener != null) listener.onButtonClick(getButton(which), this);
        });
        return this;
    }
}
