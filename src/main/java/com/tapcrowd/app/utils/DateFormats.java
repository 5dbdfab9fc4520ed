package com.tapcrowd.app.utils;

import java.text.DateFormat;

public class DateFormats {

    /** The device's date and time format. */
    public static DateFormat getDefault() {
        return DateFormat.getDateTimeInstance();
    }
}
