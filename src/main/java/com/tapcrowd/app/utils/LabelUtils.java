package com.tapcrowd.app.utils;

import android.widget.TextView;

import localization.Strings;

public class LabelUtils {

    /** The label of that key. */
    public static void setLabel(TextView textView, String key) {
        textView.setText(Strings.get(key));
    }
}
