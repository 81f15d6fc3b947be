/*
 * Handles the broadcast fired when a posted notification is tapped. It reports the tap for push
 * tracking, then relaunches the app with the notification's extras copied onto the launch intent.
 * Last, it queues the original intent with NotificationManager so Unity receives it at the next
 * flush.
 */
package com.alvolor.unityplugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alvolor.unityplugins.analytics.localytics.LocalyticsPlugin;

public class NotificationClickHandler extends BroadcastReceiver {
	@Override
    public void onReceive (Context context, Intent intent) {
		// NotificationManager.show stores its caller's request code under this key, and 0 is the
		// fallback when the extra is absent.
		int requestCode = intent.getIntExtra("request_code", 0);

		LocalyticsPlugin.getPushTrackingIntent(requestCode, intent.getExtras());

        String packageName = null;
        try {
            packageName = context.getPackageManager ().getPackageInfo (context.getPackageName (), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // If either the package lookup or the launch intent fails, the handler returns early, so
        // the tap is neither relaunched nor queued for Unity.
        if (packageName == null) {
            return;
        }

        Intent launchIntent = context.getPackageManager ().getLaunchIntentForPackage (packageName);
        if (launchIntent == null) {
            return;
        }

        Bundle notificationExtra = intent.getExtras();
        if (notificationExtra != null) {
            launchIntent.putExtras(notificationExtra);
        }

        context.startActivity (launchIntent);

        NotificationManager.onClick(intent);
	}
}
