/*
 * Wraps one SharedPreferences store, chosen at construction, with typed getters and setters. The
 * get and put overloads pick the typed method from the value's type, and every setter writes one
 * key through its own editor with apply, so the new value is readable at once while the disk write
 * finishes later.
 */
package com.quadetra.screenshotnew;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings store: the default SharedPreferences, or a named one for the prompts and
 * purchase records.
 */
public final class Preferences {

    final SharedPreferences store;

    public Preferences(Context context) {
        this.store = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * MODE_PRIVATE keeps the named file readable only by this app.
     */
    public Preferences(Context context, String name) {
        this.store = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final int get(String key, int defValue) {
        return getInt(key, defValue);
    }

    public final boolean get(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    public final String get(String key, String defValue) {
        return getString(key, defValue);
    }

    public final void put(String key, int value) {
        putInt(key, value);
    }

    public final void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public final void put(String key, String value) {
        putString(key, value);
    }

    public final String getString(String key, String defValue) {
        return this.store.getString(key, defValue);
    }

    public final int getInt(String key, int defValue) {
        return this.store.getInt(key, defValue);
    }

    /**
     * Reading a key stored under another type throws ClassCastException from SharedPreferences.
     */
    public final boolean getBoolean(String key, boolean defValue) {
        return this.store.getBoolean(key, defValue);
    }

    /**
     * Long values have no get or put overload and are reached only through getLong and putLong.
     */
    public final long getLong(String key, long defValue) {
        return this.store.getLong(key, defValue);
    }

    public final void putString(String key, String value) {
        this.store.edit().putString(key, value).apply();
    }

    public final void putInt(String key, int value) {
        this.store.edit().putInt(key, value).apply();
    }

    public final void putBoolean(String key, boolean value) {
        this.store.edit().putBoolean(key, value).apply();
    }

    public final void putLong(String key, long value) {
        this.store.edit().putLong(key, value).apply();
    }
}
