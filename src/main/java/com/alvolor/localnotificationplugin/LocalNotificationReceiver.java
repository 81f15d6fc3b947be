/*
 * Turns a fired alarm broadcast into a status-bar notification. onReceive reads the extras stored
 * when the alarm was scheduled, resolves the icon name to a drawable id, and wraps a launch of
 * CustomUnityPlayerActivity in a PendingIntent. buildNotification then picks a builder by API
 * level, registers the notification channel before posting, and uses the request code as the
 * notification id, so a later notification with the same code replaces the earlier one.
 */
package com.alvolor.localnotificationplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.privavio.gaterusher.R;

public class LocalNotificationReceiver extends BroadcastReceiver {

    public static final CharSequence CHANNEL_NAME = "Gate Rusher";
    /**
     * The builders and setNotificationChannel both use this id, and it must stay the same in both
     * so notifications on API 26+ land in the channel created below.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "gaterushernotificationchannel";
    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String iconSmall = intent.getStringExtra("iconSmall");
        // A missing extra gives 0, which then serves as both the activity PendingIntent request
        // code and the notification id.
        int requestCode = intent.getIntExtra( "requestCode", 0);
        // Looks the icon up by resource name among the app's drawables; getIdentifier returns 0
        // when no drawable has that name.
        int smallIcon = context.getResources().getIdentifier(iconSmall, "drawable", context.getPackageName());

        // create an explicit intent for an Activity in your app
        Intent localIntent = new Intent(context, CustomUnityPlayerActivity.class);
        // This extra lets the launched activity tell that it was opened from a local notification.
        localIntent.putExtra("appLaunchType", "local_notification");
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new
        // instance.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier activity PendingIntent with the same request code,
        // so a tap delivers this intent and its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, localIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        buildNotification(context, title, content, pendingIntent,requestCode, smallIcon);
    }


    public static void buildNotification(Context context,String title, String content, PendingIntent pendingIntent, int requestCode, int smallIcon) {
        android.app.Notification notification;

        // Below Lollipop (API 21), the drawable named by the caller is swapped for the app's
        // launcher icon.
        boolean isBuildSKDGreaterEqualsLollipop = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

        if(!isBuildSKDGreaterEqualsLollipop) {
            smallIcon = R.mipmap.app_icon;
        }

        // API 28+ and API 26–27 build the same channel-bound Notification, and each branch returns
        // after notify, so the compat path below runs only under API 26.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
            notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setSmallIcon(smallIcon)
                    .setContentText(content)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(content))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel whose id already exists does not reset it, so registering it on
            // every notification keeps the channel in place without changing user settings.
            setNotificationChannel(notificationManager);

            notificationManager.notify(requestCode, notification);
            return;
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setSmallIcon(smallIcon)
                    .setContentText(content)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(content))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            setNotificationChannel(notificationManager);

            notificationManager.notify(requestCode,notification);

            return;
        }

        // The pre-26 path uses NotificationCompat with only the default sound, and the channel
        // call below does nothing at these API levels.
        int statusBarNotificationDefaults = NotificationCompat.DEFAULT_SOUND;

        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(content))
                .setContentIntent(pendingIntent)
                .setDefaults(statusBarNotificationDefaults)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        setNotificationChannel(notificationManager);

        notificationManager.notify(requestCode, notificationCompatBuilder.build());
    }

    private static void setNotificationChannel(NotificationManager notificationManager){

        // Notification channels exist only from API 26, so lower levels skip channel creation
        // entirely.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
