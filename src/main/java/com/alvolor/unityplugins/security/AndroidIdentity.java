/*
 * Supplies the device's Settings.Secure ANDROID_ID, read on first use and cached in a static
 * field. The context comes from setContext or, if none was set, from Unity's current activity.
 */
package com.alvolor.unityplugins.security;

import android.content.Context;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class AndroidIdentity
{
    private static String sUniqueIdentifier = "";
    private static Context sContext;

    public static void setContext (Context context)
    {
        sContext = context;
    }

    private static Context getContext () {
        if (sContext == null)
        {
            sContext = UnityPlayer.currentActivity;
        }

        return sContext;
    }

    public static String getUniqueIdentifier ()
    {
        // The lookup is retried while the cached value is null or empty, so a failed read is
        // attempted again on the next call.
        if (sUniqueIdentifier == null || sUniqueIdentifier.length () == 0)
        {
            sUniqueIdentifier = Settings.Secure.getString (getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return sUniqueIdentifier;
    }
}
