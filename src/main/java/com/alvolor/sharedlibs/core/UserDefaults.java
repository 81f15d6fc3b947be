/*
 * Process-wide preference store held in two static fields: init opens one SharedPreferences file
 * and one editor on it. Every other method reads through PREFERENCES or stages changes on EDITOR.
 * The put, remove and clear methods only stage changes, and the getters do not see them until
 * synchronize applies the editor, while putBundle and addToStringSet write at once. Bundles are
 * saved as a JSON string and read back with every value as a string. Calling any method other than
 * addToStringSet or getStringSet before init throws NullPointerException.
 */
package com.alvolor.sharedlibs.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage:
 *  Call UserDefaults.init(YOUR_CONTEXT, YOUR_UNIQUE_PREFERENCES_NAME); from your manifest application file or anywhere sooner.
 *      It's a way to not type context every time we'll call any of the method below.
 */
public final class UserDefaults {
    /**
     * This file name is used when init is called without a name.
     */
    private static final String DEFAULT_PREFERENCES_NAME = "com.alvolor.userdefaults";

    public static final String USER_UDID = "userUdid";

    private static SharedPreferences PREFERENCES;
    private static SharedPreferences.Editor EDITOR;

    public static void init(@NonNull Context context) {
        init(context, DEFAULT_PREFERENCES_NAME);
    }

    public static void init(@NonNull Context context, @NonNull String preferencesName) {
        // Only the first init opens a file; a later call with a different name is ignored while
        // both fields are set.
        if (PREFERENCES == null
                || EDITOR == null) {
            PREFERENCES = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            EDITOR = PREFERENCES.edit();
        }
    }

    public static void putBoolean(@NonNull String key, boolean value) {
        // This change is only staged, so getBoolean returns the old value until synchronize is
        // called.
        EDITOR.putBoolean(key, value);
    }

    public static void putFloat(@NonNull String key, float value) {
        EDITOR.putFloat(key, value);
    }

    public static void putInt(@NonNull String key, int value) {
        EDITOR.putInt(key, value);

    }

    public static void putLong(@NonNull String key,  long value) {
        EDITOR.putLong(key, value);
    }

    public static void putString(@NonNull String key, @NonNull String value) {
        EDITOR.putString(key, value);
    }

    public static void putStringSet(@NonNull String key, @NonNull Set<String> value) {
        EDITOR.putStringSet(key, value);
    }

    public static void putBundle(@NonNull String key, Bundle bundle) {
        JSONObject jsonObj = new JSONObject();
        for (String k : bundle.keySet()) {
            try {
                // JSONObject.put throws for non-finite doubles such as NaN, and the method then
                // returns without writing anything for this key.
                jsonObj.put(k, bundle.get(k));

            } catch (JSONException e) {
                Log.e("UserDefaults", "putMap " + e.getMessage());
                return;
            }
        }
        String jsonStr = jsonObj.toString();
        EDITOR.putString(key, jsonStr);
        // Applying the shared editor also commits every change staged earlier by put, remove or
        // clear.
        EDITOR.apply();
    }

    public static Bundle getBundle(String key) {
        // A missing key yields "", which JSONObject cannot parse, so the method returns null
        // rather than an empty Bundle.
        String jsonStr = PREFERENCES.getString(key, "");
        Bundle bundle = new Bundle();

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            Iterator<String> keysItr = jsonObj.keys();
            while (keysItr.hasNext()) {
                String k = keysItr.next();
                // getString converts each value to text, so a stored int 5 comes back as "5" and a
                // nested object comes back as its JSON text.
                String v = jsonObj.getString(k);
                bundle.putString(k,v);
            }
        } catch (JSONException e) {
            Log.e("UserDefaults", "getMap " + e.getMessage());
            return null;
        }

        return bundle;
    }

    public static boolean getBoolean(@NonNull String key) {
        return PREFERENCES.getBoolean(key, false);
    }

    public static boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return PREFERENCES.getBoolean(key, defaultValue);
    }

    //add string to stringSet. If the set is already larger than maxGrowth, we don't add string.
    //This is a costly function because it puts all the strings to user defaults. Batch
    //your operations when calling this method.
    public static void addToStringSet(String key, String string, int maxGrowth){
        if(PREFERENCES == null)
            return;
       if(key == null || string == null)
           return;

       Set<String> originalStringSet = getStringSet(key);

       if(originalStringSet == null)
           return;

       // Example: with maxGrowth 3, a set of size 3 still gets the string and grows to 4; at size
       // 4 the call returns without adding.
       if( originalStringSet.size() > maxGrowth) {
           //If set was here before, we don't replace it. It's too big.
           return;
       }

        // The set returned by SharedPreferences must not be modified, so work on a copy
        Set<String> updatedStringSet = new HashSet<String>(originalStringSet);
        updatedStringSet.add(string);
        // This uses a fresh editor rather than EDITOR, so the write applies at once and does not
        // flush changes staged on EDITOR.
        PREFERENCES.edit().putStringSet(key, updatedStringSet).apply();
    }

    public static float getFloat(@NonNull String key) {
        return PREFERENCES.getFloat(key, 0);
    }

    public static int getInt(@NonNull String key) {
        return PREFERENCES.getInt(key, 0);
    }

    public static long getLong(@NonNull String key) {
        return PREFERENCES.getLong(key, 0);
    }

    public static @Nullable
    String getString(@NonNull String key) {
        // A missing key gives null, unlike UserPreferences.getString, which gives an empty string.
        return PREFERENCES.getString(key, null);
    }

    public static @Nullable
    Set<String> getStringSet(@NonNull String key) {
        if(PREFERENCES == null)
            return null;

        // A missing key returns a new empty set, so addToStringSet can start a set from nothing;
        // null comes back only before init.
        return PREFERENCES.getStringSet(key, new HashSet<String>());
    }

    public static String getString(@NonNull String key, String defaultValue) {
        return PREFERENCES.getString(key, defaultValue);
    }

    public static void remove(@NonNull String key) {
        EDITOR.remove(key);
    }

    public static void synchronize() {
        // apply updates memory immediately and writes the file in the background, returning no
        // success result.
        EDITOR.apply();
    }

    public static boolean contains(String key){
        return PREFERENCES.contains(key);
    }

    public static void clear()
    {
        // clear is staged as well; when the editor is applied, the clear runs before any puts in
        // the same batch, so those puts survive it.
        EDITOR.clear();
    }
}
