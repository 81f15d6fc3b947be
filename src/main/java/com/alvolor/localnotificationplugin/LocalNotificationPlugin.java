/*
 * Schedules and cancels one-shot notification alarms from Unity code. Add packs the title,
 * content, icon name and request code into a broadcast for LocalNotificationReceiver and sets a
 * wall-clock wake-up alarm for it. Cancel rebuilds a broadcast with the same receiver and request
 * code to remove that alarm. The request code is the key both methods share, so a second Add with
 * the same code replaces the pending alarm.
 */
package com.alvolor.localnotificationplugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotificationPlugin {

    public static void Add(final int second, final String title, final String content, final String iconSmall, final int requestCode){
        // The alarm is set inside a Runnable posted to the Unity activity's UI thread, so Add
        // returns before the scheduling happens.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(UnityPlayer.currentActivity, LocalNotificationReceiver.class);
                intent.putExtra( "title", title);
                intent.putExtra( "content", content);
                intent.putExtra( "iconSmall", iconSmall);
                intent.putExtra( "requestCode", requestCode);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar calendar = Calendar.getInstance();
                // The delay is relative to the current time: second = 60 gives now plus 60 000 ms,
                // and RTC_WAKEUP wakes the device when it fires.
                calendar.add(Calendar.SECOND, second);
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        });
    }

    public static void Cancel(int requestCode)
    {
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(UnityPlayer.currentActivity, LocalNotificationReceiver.class);
        // No extras are set here, because the cancel matches on the receiver component and the
        // request code rather than on extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
