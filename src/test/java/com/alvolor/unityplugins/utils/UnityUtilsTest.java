/*
 * Covers three utilities inside a Robolectric activity: sharing a screenshot through the system
 * chooser and reporting the chosen app to Unity, reading the device identifier from ANDROID_ID,
 * and delivering the install-referrer broadcast to both referral receivers. The share test also
 * covers how the external files path depends on the storage state.
 */
package com.alvolor.unityplugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.security.AndroidIdentity;
import com.localytics.android.ReferralReceiver;
import com.tenjin.android.TenjinReferrerReceiver;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import testing.FileProviderPaths;

@RunWith(RobolectricTestRunner.class)
public class UnityUtilsTest {
    private CustomUnityPlayerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void shareStartsChooserAndReportsChosenApp() throws Exception {
        FileProviderPaths.reset();
        // The file must be inside the internal screenshot directory so the content provider can
        // serve it.
        File png = new File(ShareImageUtils.getInternalScreenshotDirectoryPath(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        ShareImageUtils.share(activity, "My score", png.getPath());

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // share starts the chooser for a result under this request code, with the actual send
        // intent wrapped in EXTRA_INTENT.
        assertEquals(783, started.requestCode);
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI from the app's provider rather than a file path.
        assertEquals("content", stream.getScheme());
        assertEquals("com.privavio.gaterusher.provider", stream.getAuthority());

        IntentSender chosen = started.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Fires the chooser's callback as the system would when the user picks an app, here a
        // component in the app's own package.
        chosen.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName(activity.getPackageName(), "Any")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser's result then completes the share and sends the message below.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("ShareUI.OnShareComplete {\"Method\":\"Gate Rusher\",\"Completed\":true}", UnityPlayer.sentMessages.get(0));
        // shareMethod is reset once the result has been reported.
        assertEquals("", ShareImageUtils.shareMethod);

        ShareImageUtils.onActivityResult(11, null);
        // A result under any other request code sends nothing more.
        assertEquals(1, UnityPlayer.sentMessages.size());
        // The path is null until external storage is reported as mounted.
        assertEquals(null, ShareImageUtils.getExternalFilesPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(activity.getExternalFilesDir(null).getPath(), ShareImageUtils.getExternalFilesPath());
    }

    @Test
    public void identifierIsAndroidId() throws Exception {
        // Clears the static cached identifier, so the call below reads the ANDROID_ID set here and
        // not an id cached by an earlier test.
        Field cached = AndroidIdentity.class.getDeclaredField("sUniqueIdentifier");
        cached.setAccessible(true);
        cached.set(null, "");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", AndroidIdentity.getUniqueIdentifier());
    }

    @Test
    public void referrerReachesBothReceivers() {
        // Limited to the app's package, and both referral receivers store the referrer value they
        // receive.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=friend"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=friend", ReferralReceiver.referrer);
        assertEquals("utm_source=friend", TenjinReferrerReceiver.referrer);
    }
}
