package com.tapcrowd.app.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapcrowd.app.utils.DimenUtils;

/** A dialog with a title, a message and buttons; a button without listener just closes it. */
public class CustomDialog extends Dialog {

    public interface OnButtonClickListener {
        void onButtonClick(View view, CustomDialog dialog);
    }

    public interface OnPositiveClickListener {
        void onPositiveClick(View view, CustomDialog dialog);
    }

    public interface OnNegativeClickListener {
        void onNegativeClick(View view, CustomDialog dialog);
    }

    private final LinearLayout buttons;

    public CustomDialog(Context context, boolean cancelable, String title, String message) {
        super(context);
        setCancelable(cancelable);
        int pad = DimenUtils.dpToPx(20, context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad / 2);
        for (String text : new String[]{title, message}) {
            if (text == null || text.isEmpty()) continue;
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(text == title ? 18 : 15);
            if (text == title) view.setTypeface(null, Typeface.BOLD);
            view.setPadding(0, 0, 0, pad / 2);
            content.addView(view);
        }
        buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        content.addView(buttons);
        setContentView(content);
    }

    public CustomDialog button(String text, OnButtonClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            if (listener != null) listener.onButtonClick(v, this);
            else dismiss();
        });
        buttons.addView(button);
        return this;
    }
}
