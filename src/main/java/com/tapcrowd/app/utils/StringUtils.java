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

    public static String formatName(String first, String last) {
        return fullName(first, last);
    }

    /** True for null or white space only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The parts that are not blank, joined with single spaces. */
    public static String join(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (isBlank(part)) continue;
            if (joined.length() > 0) joined.append(' ');
            joined.append(part.trim());
        }
        return joined.toString();
    }

    /** The first letter of each present part, upper case: "JD". */
    public static String getInitials(String first, String last) {
        return (initial(first) + initial(last)).toUpperCase();
    }

    private static String initial(String s) {
        return isBlank(s) ? "" : s.trim().substring(0, 1);
    }

    /** The text URL-encoded (UTF-8); "" for null. */
    public static String encode(String s) {
        try {
            return s == null ? "" : java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
