package com.alvolor.helpchatter;

import android.app.Activity;

/**
 * The conversation screen.
 */
public class HelpchatterActivity extends Activity {
    private static HelpchatterActivity currentActivity;

    /** The screen while it is resumed, else null. */
    public static HelpchatterActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onPause() {
        currentActivity = null;
        super.onPause();
    }
}
