/*
 * Stores and reads int values in one private SharedPreferences file, reloading the preferences and
 * a fresh editor into static fields on every call.
 */
package com.cylalor.authcontrolmobilehl.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    // Global variable
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static void  putIntIgnoringLast(Context context, String KEY, int value, int lastCachedValue) {
        initEditor(context);
        putInt(context, KEY, value);
    }

    public static void putInt(Context context, String KEY, int value) {
        initEditor(context);
        editor.putInt(KEY, value);
        // apply() writes to disk in the background, but getInt sees the new value at once because
        // the in-memory preferences are updated immediately.
        editor.apply();
    }

    private static void initEditor(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(
                "SwivelSharedPref", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Returns defaultValue when KEY has no entry.
     */
    public static int getInt(Context context, String KEY, int defaultValue) {
        initEditor(context);
        return prefs.getInt(KEY, defaultValue);
    }
}
