/*
 * Typed getters and putters over one private SharedPreferences file. Each getter returns the
 * caller's default when the key is absent, and each put or remove opens its own editor and applies
 * it. Every instance opens the same file by name.
 */
package com.talsanex.unified.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;

/**
 * The app's one key/value store. Callers on any thread share it, so every access is synchronized.
 * Writes reach memory at once and disk in the background.
 */
public class KeyValuePersistence {
    /**
     * Renaming this points the store at a new, empty file, so every stored value would read as its
     * default.
     */
    private static final String PREFERENCES_NAME = "carma_persistence";

    private final SharedPreferences preferences;

    public KeyValuePersistence(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public synchronized String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public synchronized void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * If a key was written with another type's putter, the SharedPreferences getters throw
     * ClassCastException, so each key must keep one type.
     */
    public synchronized int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public synchronized void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public synchronized long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public synchronized void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public synchronized void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public synchronized void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Removes all the keys in one edit.
     */
    public synchronized void remove(Collection<String> keys) {
        // A reader using this class's synchronized getters sees either all the keys or none of
        // them; an empty collection just applies an empty edit.
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
