package localization;

import android.content.Context;
import android.graphics.Color;

import com.tapcrowd.app.utils.AppUtils;

/** Labels and theme colours: the string or colour resource named by the key. */
public class Strings {

    /** The label, or fallback when there is none. */
    public static String get(String key, String fallback) {
        Context context = AppUtils.getContext();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }

    /** The label, or the key when there is none. */
    public static String get(String key) {
        return get(key, key);
    }

    public static String getString(String key) {
        return get(key);
    }

    public static String getString(String key, String fallback) {
        return get(key, fallback);
    }

    public static String translate(String key) {
        return get(key);
    }

    public static String getText(String key) {
        return get(key);
    }

    public static String getLabel(String key) {
        return get(key);
    }

    /** A raw theme value, "" when the theme has none. */
    public static String getValue(String key) {
        return get(key, "");
    }

    /** The theme colour, black when there is none. */
    public static int getColor(String key) {
        Context context = AppUtils.getContext();
        int id = context.getResources().getIdentifier(key, "color", context.getPackageName());
        return id != 0 ? context.getResources().getColor(id, null) : Color.BLACK;
    }

    public static int getThemeColor(String key) {
        return getColor(key);
    }
}
