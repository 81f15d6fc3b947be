/*
 * Broadcast receiver that posts a notification built from the received intent's extras, always
 * with request code 0 and no large icon.
 */
package com.alvolor.unityplugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UnityNotificationManager extends BroadcastReceiver {
	@Override
    public void onReceive (Context context, Intent intent) {
		NotificationManager.show (context, intent, 0, null);
	}
}
