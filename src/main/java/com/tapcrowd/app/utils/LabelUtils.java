package com.tapcrowd.app.utils;

import android.widget.TextView;

import localization.Strings;

public class LabelUtils {

    public static void setLabel(TextView view, String key) {
        view.setText(Strings.get(key));
    }
}
