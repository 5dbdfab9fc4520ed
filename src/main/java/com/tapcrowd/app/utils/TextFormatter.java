package com.tapcrowd.app.utils;

public class TextFormatter {

    /** The text trimmed, with each run of white space made one space. */
    public static String clean(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    /** The first letter, upper case; "" for none. */
    public static String getInitial(String text) {
        return StringUtils.getInitials(text, null);
    }
}
