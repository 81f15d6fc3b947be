/*
 * Drives the chat plugin's screens inside a simulated activity. Fake accelerometer readings are
 * pushed to the registered listeners, and the main looper is drained so that posted UI work runs.
 * Results are then read from the fragment manager, the queue of started activities and the latest
 * alert dialog. Each setUp creates a fresh activity, registers an accelerometer, starts the local
 * support server and only then initialises the plugin. The storage-permission test clears the
 * stored first-ask flag so that its first request takes the first-time path.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.unity.CustomUnityPlayerActivity;

import localservers.SupportServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import testing.LocalSupport;

@RunWith(RobolectricTestRunner.class)
public class HelpchatterScreensTest {
    private CustomUnityPlayerActivity activity;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private SupportServer support;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        // Written before the plugin is initialised, so every later read of this setting in the
        // test returns the fixed value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // Creates a simulated accelerometer; shake() builds all of its events against this one
        // instance.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        support = LocalSupport.start(activity);
        Helpchatter.getInstance().init(activity, "app-key", "Player One");
    }

    @After
    public void tearDown() {
        // Stops the local server so that the next test can start its own.
        support.close();
    }

    /**
     * One simulated shake: a resting reading with gravity on z, then a hard swing to +40 on x.
     */
    private void shake() {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.8f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {40f, 0f, 9.8f}).build());
        // The swing back keeps the sum above the threshold, so the shake notifies twice before the looper runs.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-40f, 0f, 9.8f}).build());
        // Popups are counted only after this drain, and the tests expect one popup even though the
        // listener fired twice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every fragment in the activity's manager, not only popups, so a fragment a test adds
     * itself also raises the count.
     */
    private int popups() {
        return activity.getFragmentManager().getFragments().size();
    }

    /**
     * A second shake while the popup is open must not stack another popup. The cancel button, the
     * background view and the send button each close it. Sending also writes a PNG data URI into
     * the message manager's pending image and starts the chat activity.
     */
    @Test
    public void shakeShowsScreenshotPopupThatSendsOrCloses() {
        shake();
        assertEquals(1, popups());
        // The captured screen image is held in a static field of the popup, so a positive width
        // shows that a capture happened.
        assertTrue(ShakePopupFragment.screenshot.getWidth() > 0);
        shake();
        assertEquals(1, popups());

        activity.findViewById(R.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, popups());

        shake();
        activity.findViewById(R.id.view_background).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, popups());

        // Cleared first, so the prefix check below proves that the send step wrote a new value.
        MessageManager.getInstance().shakePopupImage = "";
        shake();
        activity.findViewById(R.id.button_send_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, popups());
        assertTrue(MessageManager.getInstance().shakePopupImage.startsWith("data:image/png;base64,"));
        // The send button hands over to the chat screen by starting that activity.
        assertEquals(HelpchatterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Closing the popup must remove only the popup: a plain fragment added beforehand has to stay
     * attached.
     */
    @Test
    public void closedPopupLeavesTheScreensOwnFragment() {
        Fragment own = new Fragment();
        // commitNow attaches the fragment at once, before the shake runs and the fragments are
        // counted.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, own).commitNow();
        shake();
        assertEquals(2, popups());
        activity.findViewById(R.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(own.isAdded());
    }

    /**
     * The first request asks the system for write access and marks the first ask as done. A later
     * request shows a dialog instead, and its positive button opens this app's settings page.
     */
    @Test
    public void storagePermissionIsAskedOnceThenSettingsDialog() {
        // Removing the flag and syncing makes the helper take its first-ask branch whatever
        // earlier runs stored.
        UserDefaults.remove("HelpchatterStoragePermissionFirstAsk");
        UserDefaults.synchronize();
        StoragePermissionHelper.requestStoragePermission(activity);
        assertEquals(0x70, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(UserDefaults.getBoolean("HelpchatterStoragePermissionFirstAsk", true));
        // Drains any activity start recorded so far, so the lookup after the dialog sees only the
        // settings intent.
        shadowOf(activity).getNextStartedActivity();

        StoragePermissionHelper.requestStoragePermission(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage permission", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent points at this package through a package: data URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Takes no activity argument, yet it still produces an alert dialog the shadow can find.
        StoragePermissionHelper.showNoStorageDialog();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("There is not enough storage available.", shadowOf(dialog).getMessage().toString());
    }
}
