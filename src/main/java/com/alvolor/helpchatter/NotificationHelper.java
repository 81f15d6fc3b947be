/*
 * Turns a push data bundle that carries an "hc" key into a system notification whose tap opens the
 * given activity, with the bundle attached as the "hcClick" extra. The builder depends on the API
 * level: the platform builder with a channel id on API 26 and up, and NotificationCompat with
 * sound, vibration and big text below that. Every path looks up the NotificationManager, calls
 * createChannel and posts under the same id.
 */
package com.alvolor.helpchatter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class NotificationHelper
{
	public static final CharSequence channelName = "Help Chatter";

	/**
	 * API 21 to 27 uses the second icon id and every other level uses the first, and -1 means none
	 * was given. For example, on API 24 the call (5, -1) returns the library's default drawable,
	 * not 5.
	 */
	public static int resolveSmallIcon(final int smallIconId, final int smallIconLSId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1)
		{
			return smallIconLSId != -1?smallIconLSId:R.drawable.ic_stat_name;
		}
		else
		{
			return smallIconId != -1?smallIconId:R.drawable.ic_stat_name;
		}
	}

	public static void createChannel(NotificationManager notificationManager) {
		// Channels exist only from API 26, so on older devices this does nothing. Creating a
		// channel with an id that already exists does not add a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"helpchatterandroidchannel",
					channelName,
					NotificationManager.IMPORTANCE_DEFAULT);

			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	public static void showNotification(Context context, final Bundle bundle, final Class<?> activityClass, final int smallIconId, final int smallIconLSId) {

		// Bundles without the "hc" key are ignored.
		if (!bundle.containsKey("hc")) {
			return;
		}

		final String title = bundle.getString("title", "");
		final String message = bundle.getString("message", "");

		// The cast keeps the low 32 bits of the clock. It also serves as the PendingIntent request
		// code, so each notification gets its own PendingIntent and FLAG_UPDATE_CURRENT does not
		// replace the extras of an earlier one.
		int notificationId = (int) System.currentTimeMillis();

		Intent intent = new Intent(context, activityClass);
		// CLEAR_TOP removes activities above an existing instance of the target, so the tap
		// returns to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("hcClick", bundle);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification;
		NotificationManager notificationManager;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// API 28+
			Notification.Builder builder = new Notification.Builder(context, "helpchatterandroidchannel")
					.setSmallIcon(NotificationHelper.resolveSmallIcon(smallIconId, smallIconLSId))
					.setContentTitle(title)
					.setContentText(message)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);

			notification = builder.build();
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Below API 26
			NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(context)
					.setSmallIcon(NotificationHelper.resolveSmallIcon(smallIconId, smallIconLSId))
					.setContentTitle(title)
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentIntent(pendingIntent)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
					.setAutoCancel(true);

			// This branch posts by itself and returns early, so the shared posting code below runs
			// only for API 26 and up.
			notification = builderCompat.build();
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationHelper.createChannel(notificationManager);
			notificationManager.notify(notificationId,notification);
			return;
		} else {
			// API 26-27
			Notification.Builder builder = new Notification.Builder(context, "helpchatterandroidchannel")
					.setSmallIcon(NotificationHelper.resolveSmallIcon(smallIconId, smallIconLSId))
					.setContentTitle(title)
					.setContentText(message)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);

			notification = builder.build();
		}
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationHelper.createChannel(notificationManager);
		notificationManager.notify(notificationId,notification);
	}
}
