/*
 * Schedules a local notification through the plugin's static API, fires the resulting alarm by
 * hand, checks the posted notification and its tap intent, then cancels it. A second Add with the
 * same id 5 replaces the first. So only one alarm remains, and the notification carries the later
 * title and text.
 */
package com.alvolor.localnotificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvolor.unity.CustomUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {

    @Test
    public void addSchedulesAlarmThatPostsNotificationAndCancelRemovesIt() throws Exception {
        CustomUnityPlayerActivity activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        long before = System.currentTimeMillis();
        LocalNotificationPlugin.Add(60, "Old", "old text", "icon", 5);
        LocalNotificationPlugin.Add(60, "Energy full", "Come back and play", "icon", 5);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The delay argument is in seconds: 60 gives a trigger about 60000 ms after the call, with
        // 5 s of slack for test timing.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 60000) < 5000);

        // Sending the alarm's pending intent and draining the main looper runs the receiver, which
        // posts the notification under id 5.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping reopens the activity with an extra that marks the launch as coming from a local
        // notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CustomUnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("local_notification", tap.getStringExtra("appLaunchType"));

        // Cancelling by the same id removes the scheduled alarm.
        LocalNotificationPlugin.Cancel(5);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
