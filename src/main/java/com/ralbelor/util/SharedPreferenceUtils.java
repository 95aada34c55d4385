/*
 * Wraps one app-private SharedPreferences file, named at construction, with put and get overloads
 * for String, boolean, int and long that are chosen by the argument's type. Each put opens its own
 * editor and applies it alone.
 */
package com.ralbelor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed reads and writes of one preferences file. Writes are applied at once in memory and saved in
 * the background.
 */
public class SharedPreferenceUtils {
    private final SharedPreferences preferences;

    public SharedPreferenceUtils(Context context, String fileName) {
        // Instances created with the same file name work on the same stored preferences.
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Throws ClassCastException when the key holds a value of another type, for example a long
     * read back through this int overload.
     */
    public int get(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long get(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Removes every key in the file, including keys written elsewhere.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
