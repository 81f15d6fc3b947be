/*
 * Covers two preference stores. UserPreferences reads and writes typed values in a named file on
 * each call. UserDefaults needs init and stages its writes until synchronize. The tests check
 * typed round trips, defaults for missing keys, staging, bundle storage, removal and the growth
 * limit of string sets.
 */
package com.alvolor.sharedlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.alvolor.sharedlibs.core.UserDefaults;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void namedPreferencesRoundTripWithDefaults() {
        UserPreferences.setBoolean(context, "game", "music", true);
        UserPreferences.setInt(context, "game", "level", 12);
        // 2^40 is beyond int range, so this checks that longs are stored without truncation.
        UserPreferences.setLong(context, "game", "coins", 1L << 40);
        UserPreferences.setFloat(context, "game", "volume", 0.5f);
        UserPreferences.setString(context, "game", "name", "Ana");
        assertTrue(UserPreferences.getBoolean(context, "game", "music"));
        assertEquals(12, UserPreferences.getInt(context, "game", "level"));
        assertEquals(1L << 40, UserPreferences.getLong(context, "game", "coins"));
        assertEquals(0.5f, UserPreferences.getFloat(context, "game", "volume"), 0);
        assertEquals("Ana", UserPreferences.getString(context, "game", "name"));
        // Missing keys in another file give an empty string, the passed default, or false.
        assertEquals("", UserPreferences.getString(context, "other", "name"));
        assertEquals(3, UserPreferences.getInt(context, "other", "level", 3));
        assertFalse(UserPreferences.getBoolean(context, "other", "music"));
    }

    @Test
    public void defaultsSaveStagedEditsOnlyOnSynchronizeOrBundle() {
        UserDefaults.init(context);
        // Staged values stay invisible to reads until synchronize: the int reads 0 and the string
        // reads null.
        UserDefaults.putInt("stagedInt", 4);
        UserDefaults.putString("stagedText", "x");
        assertEquals(0, UserDefaults.getInt("stagedInt"));
        assertNull(UserDefaults.getString("stagedText"));
        UserDefaults.synchronize();
        assertEquals(4, UserDefaults.getInt("stagedInt"));
        assertEquals("x", UserDefaults.getString("stagedText", "none"));

        UserDefaults.putLong("beforeBundle", 9L);
        Bundle bundle = new Bundle();
        bundle.putInt("score", 5);
        bundle.putString("name", "Ana");
        // Bundle values come back as strings. putBundle also writes the earlier staged long, since
        // that long is readable without a synchronize.
        UserDefaults.putBundle("profile", bundle);
        Bundle back = UserDefaults.getBundle("profile");
        assertEquals("5", back.getString("score"));
        assertEquals("Ana", back.getString("name"));
        assertEquals(9L, UserDefaults.getLong("beforeBundle"));
        // An unknown bundle key gives null.
        assertNull(UserDefaults.getBundle("missing"));

        UserDefaults.remove("stagedInt");
        UserDefaults.synchronize();
        assertFalse(UserDefaults.contains("stagedInt"));
    }

    @Test
    public void stringSetStopsGrowingPastMaxGrowth() {
        UserDefaults.init(context);
        // With a max growth of 1, three adds leave two entries.
        UserDefaults.addToStringSet("seen", "a", 1);
        UserDefaults.addToStringSet("seen", "b", 1);
        UserDefaults.addToStringSet("seen", "c", 1);
        assertEquals(2, UserDefaults.getStringSet("seen").size());
        // Adding a null value must not throw, and an unknown key reads as an empty set.
        UserDefaults.addToStringSet("seen", null, 5);
        assertEquals(Collections.emptySet(), UserDefaults.getStringSet("unknown"));
    }
}
