package com.tapcrowd.app.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** "First Last" from the parts that are present. */
    public static String fullName(String first, String last) {
        StringBuilder name = new StringBuilder();
        if (!isEmpty(first)) name.append(first.trim());
        if (!isEmpty(last)) name.append(name.length() > 0 ? " " : "").append(last.trim());
        return name.toString();
    }

    public static String getFullName(String first, String last) {
        return fullName(first, last);
    }

    /** The first letter of each present part, upper case: "JD". */
    public static String getInitials(String first, String last) {
        return (initial(first) + initial(last)).toUpperCase();
    }

    private static String initial(String s) {
        return isEmpty(s) || s.trim().isEmpty() ? "" : s.trim().substring(0, 1);
    }
}
