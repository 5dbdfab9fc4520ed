package com.tapcrowd.app.utils;

import java.util.HashMap;
import java.util.Map;

/** One row of the database or of a server answer: column name to text value. */
public class DataRecord {

    public final Map<String, String> values = new HashMap<>();

    /** The value, or null when the key is absent. */
    public String get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        return get(key);
    }

    /** The value, or def when the key is absent or null. */
    public String get(String key, String def) {
        String value = values.get(key);
        return value != null ? value : def;
    }

    public String getString(String key, String def) {
        return get(key, def);
    }

    public String getOrDefault(String key, String def) {
        return get(key, def);
    }

    public boolean has(String key) {
        return values.get(key) != null;
    }

    public boolean containsKey(String key) {
        return has(key);
    }

    public boolean hasValue(String key) {
        return has(key);
    }

    /** The value with a default; the flag is not used. */
    public String optString(String key, String def, boolean unused) {
        return get(key, def);
    }

    /** The value read as HTML, "" when absent. */
    public CharSequence getHtml(String key) {
        return android.text.Html.fromHtml(get(key, ""), android.text.Html.FROM_HTML_MODE_COMPACT);
    }

    /** The plain (not null, array or object) fields of a server answer. */
    public static DataRecord fromJson(org.json.JSONObject json) {
        DataRecord record = new DataRecord();
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (!(json.isNull(key) || value instanceof org.json.JSONArray || value instanceof org.json.JSONObject)) record.values.put(key, String.valueOf(value));
        }
        return record;
    }

    /** The same map as values. */
    public final Map<String, String> fields = values;
}
