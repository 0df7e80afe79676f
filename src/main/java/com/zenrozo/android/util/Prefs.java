/*
 * Keeps session values in one private preferences file, addressed by string resource ids that are
 * resolved to text first. Each setter commits synchronously, so the value is written before the
 * call returns. clearProperties wipes every key in this file and leaves the separate settings file
 * of SettingsManager untouched.
 */
package com.zenrozo.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's session properties. Each key is a string resource whose value is the preference key.
 */
public class Prefs {

    private static final String FILE = "properties";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getProperty(Context context, int key) {
        // Returns null when the key was never set.
        return get(context).getString(context.getString(key), null);
    }

    public static void setProperty(Context context, int key, String value) {
        get(context).edit().putString(context.getString(key), value).commit();
    }

    public static long getLongProperty(Context context, int key) {
        // Returns 0 when nothing was stored.
        return get(context).getLong(context.getString(key), 0);
    }

    public static void setLongProperty(Context context, int key, long value) {
        get(context).edit().putLong(context.getString(key), value).commit();
    }

    public static void clearProperties(Context context) {
        get(context).edit().clear().commit();
    }
}
