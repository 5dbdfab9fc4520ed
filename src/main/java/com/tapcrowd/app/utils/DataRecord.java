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
}
