/*
 * Checks what happens when a local notification is clicked: the receiver posts the notification,
 * clicking it relaunches the game activity, and the click data reaches Unity only once
 * NotificationManager is enabled and the app is not paused. A click that arrives while paused is
 * held and delivered on resume, and a resume with nothing pending sends nothing.
 */
package com.alvolor.unityplugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    private CustomUnityPlayerActivity activity;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        notifications = shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Cleared after the activity is set up, so each test sees only the messages it triggers.
        UnityPlayer.sentMessages.clear();
    }

    /**
     * Sends the receiver an explicit broadcast with the notification's extras and idles the main
     * looper so it is posted under the given id. It then fires the content intent as a tap would,
     * and idles again so the launch is recorded.
     */
    private Notification broadcastAndClick(int id) throws Exception {
        activity.sendBroadcast(new Intent(activity, UnityNotificationManager.class)
                .putExtra("id", id).putExtra("title", "Gift " + id).putExtra("message", "Open it")
                .putExtra("type", "gift").putExtra("value", "coins"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = notifications.getNotification(id);
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return notification;
    }

    @Test
    public void clickLaunchesGameAndReachesUnityOnceAfterEnable() throws Exception {
        Notification notification = broadcastAndClick(7);
        assertEquals("Gift 7", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.alvolor.unity.notification", notification.getChannelId());
        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(CustomUnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("coins", launch.getStringExtra("value"));
        // The click is held while the system is not enabled.
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        NotificationManager.EnableSystem();
        // CustomData is itself a JSON string, built from the type and value extras, nested inside
        // the message, hence the double escaping.
        assertEquals("NotificationController.OnNotificationReceived {\"ID\":7,\"CustomData\":\"{\\\"Type\\\":\\\"gift\\\",\\\"Value\\\":\\\"coins\\\"}\"}",
                UnityPlayer.sentMessages.get(0));
        NotificationManager.OnApplicationResume();
        // A resume with nothing pending sends no second copy of click 7.
        assertEquals(1, UnityPlayer.sentMessages.size());

        NotificationManager.OnApplicationPause();
        broadcastAndClick(8);
        // Click 8 arrived while paused, so nothing is sent until the resume below.
        assertEquals(1, UnityPlayer.sentMessages.size());
        NotificationManager.OnApplicationResume();
        assertTrue(UnityPlayer.sentMessages.get(1).contains("\"ID\":8"));
    }
}
