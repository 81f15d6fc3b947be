/*
 * Static wrappers over named SharedPreferences files. Each getter opens the file named
 * preferencesName in private mode and reads one key, using a fixed fallback (false, 0, 0, 0 or the
 * empty string) in the short overloads or the caller's default in the long ones. Each setter opens
 * a fresh editor, writes one key and applies it, so the value is visible to reads at once while
 * the disk write happens in the background. No state is kept between calls.
 */
package com.alvolor.sharedlibs;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {

    // BOOLEAN

    public static boolean getBoolean(Context context, String preferencesName, String key) {
        // A missing key gives false; a key stored under another type makes SharedPreferences throw
        // ClassCastException.
        return getSharedPreferences(context, preferencesName).getBoolean(key, false);
    }

    public static boolean getBoolean(Context context, String preferencesName, String key, boolean defaultValue) {
        return getSharedPreferences(context, preferencesName).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String preferencesName, String key, boolean value) {
        // apply updates the in-memory copy immediately, so a getBoolean right after this sees the
        // new value before it reaches disk.
        getSharedPreferencesEditor(context, preferencesName).putBoolean(key, value).apply();
    }

    // INT

    public static int getInt(Context context, String preferencesName, String key) {
        return getSharedPreferences(context, preferencesName).getInt(key, 0);
    }

    public static int getInt(Context context, String preferencesName, String key, int defaultValue) {
        return getSharedPreferences(context, preferencesName).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String preferencesName, String key, int value) {
        getSharedPreferencesEditor(context, preferencesName).putInt(key, value).apply();
    }

    // LONG

    public static long getLong(Context context, String preferencesName, String key) {
        return getSharedPreferences(context, preferencesName).getLong(key, 0);
    }

    public static long getLong(Context context, String preferencesName, String key, long defaultValue) {
        return getSharedPreferences(context, preferencesName).getLong(key, defaultValue);
    }

    public static void setLong(Context context, String preferencesName, String key, long value) {
        getSharedPreferencesEditor(context, preferencesName).putLong(key, value).apply();
    }

    // FLOAT

    public static float getFloat(Context context, String preferencesName, String key) {
        // The int literal 0 widens to 0.0f as the fallback.
        return getSharedPreferences(context, preferencesName).getFloat(key, 0);
    }

    public static float getFloat(Context context, String preferencesName, String key, float defaultValue) {
        return getSharedPreferences(context, preferencesName).getFloat(key, defaultValue);
    }

    public static void setFloat(Context context, String preferencesName, String key, float value) {
        getSharedPreferencesEditor(context, preferencesName).putFloat(key, value).apply();
    }

    // STRING

    public static String getString(Context context, String preferencesName, String key) {
        // An absent key reads as the empty string, so a stored empty string and a missing key look
        // the same; pass a distinct default to the other overload to tell them apart.
        return getSharedPreferences(context, preferencesName).getString(key, "");
    }

    public static String getString(Context context, String preferencesName, String key, String defaultValue) {
        return getSharedPreferences(context, preferencesName).getString(key, defaultValue);
    }

    public static void setString(Context context, String preferencesName, String key, String value) {
        getSharedPreferencesEditor(context, preferencesName).putString(key, value).apply();
    }

    // Private methods

    private static SharedPreferences getSharedPreferences(Context context, String preferencesName) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getSharedPreferencesEditor(Context context, String preferencesName) {
        // Each call gets its own editor, so separate setters never share pending changes.
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit();
    }
}
