/*
 * Builds and posts system notifications from intent extras, and relays taps back to Unity. show
 * reads id, title and message from an intent and makes a tap broadcast to
 * NotificationClickHandler. That handler calls onClick, which adds the intent to a static list.
 * Queued intents reach Unity's NotificationController as JSON only after EnableSystem has run,
 * either during that call or on a later OnApplicationResume. The list is cleared after each flush.
 */
package com.alvolor.unityplugins.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.privavio.gaterusher.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager {
	private static final String NOTIFICATION_CHANNEL_ID = "com.alvolor.unity.notification";
	private static final String NOTIFICATION_CHANNEL_NAME = "Notification";

    /**
     * Shared static state with no synchronization: onClick adds taps here, and
     * SendPendingLocalNotificationIntents drains them.
     */
    private static ArrayList<Intent> localNotificationIntents = new ArrayList<Intent>();

    private static boolean paused = false;
    /**
     * Gates delivery on resume, so intents that arrive before EnableSystem stay queued until it is
     * called.
     */
    private static boolean enabled = false;
    
    public static void EnableSystem()
	{
        enabled = true;
    
        SendPendingLocalNotificationIntents();
    }
    
    public static void show (Context context, Intent intent, int requestCode, Bitmap image) {
    	android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService (Context.NOTIFICATION_SERVICE);
    	if (notificationManager == null) {
    		return;
    	}
    	
    	// The id is passed to notify, so a later notification with the same id replaces the
    	// earlier one. A missing id makes every such notification share id 0.
    	int notificationID = intent.getIntExtra ("id", 0);
    	String title = intent.getStringExtra ("title");
    	String message = intent.getStringExtra ("message");
    	
    	Intent receiverIntent = new Intent (context, NotificationClickHandler.class);
    	receiverIntent.putExtra("request_code", requestCode);
    	// An action derived from the title makes receiver intents with different titles distinct
    	// for PendingIntent matching, alongside the request code. With FLAG_UPDATE_CURRENT, a
    	// matching PendingIntent has its extras replaced by these ones.
    	receiverIntent.setAction ("notification_title_" + title);
    	if (intent.getExtras() != null) {
    		receiverIntent.putExtras(intent.getExtras());
    	}
    	
    	PendingIntent pendingIntent = PendingIntent.getBroadcast (context, requestCode, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	// Lollipop and later get the drawable icon, and older releases get the mipmap app icon.
    	boolean isLollipopOrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    	int smallIconId = isLollipopOrGreater ? R.drawable.icon : R.mipmap.app_icon;
    	// API levels above Marshmallow use the platform builder, and Marshmallow and below use the
    	// compat builder with the same fields.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			Notification.Builder builder = new Notification.Builder (context)
					.setSmallIcon(smallIconId)
					.setContentTitle(title)
					.setContentText(message)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true);
			if (image != null) {
				builder.setLargeIcon(image);
			}

			// From Android 8, a notification needs a channel to be shown. Re-creating an existing
			// channel with the same ID keeps user-changed settings, so this runs on every show.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(notificationChannel);
				builder.setChannelId(NOTIFICATION_CHANNEL_ID);
			}

			Notification notification = builder.build ();
			notificationManager.notify (notificationID, notification);
		} else {
    		NotificationCompat.Builder builder = new NotificationCompat.Builder (context)
    			.setSmallIcon (smallIconId)
    			.setContentTitle (title)
    			.setContentText (message)
    			.setContentIntent (pendingIntent)
    			.setAutoCancel (true);
    		if (image != null) {
    			builder.setLargeIcon (image);
    		}

        	Notification notification = builder.build ();
        	notificationManager.notify (notificationID, notification);
    	}
    }

    /**
     * The intent only waits here; it is delivered at the next EnableSystem or OnApplicationResume,
     * even if the app is already in the foreground.
     */
    public static void onClick (Intent intent) {
        localNotificationIntents.add (intent);
    }

    /**
     * Clears the pause flag and flushes queued taps, but the flush happens only once EnableSystem
     * has run.
     */
    public static void OnApplicationResume() {
        paused = false;
        if (enabled) {
            SendPendingLocalNotificationIntents();
        }
    }

    public static void OnApplicationPause() {
        paused = true;
    }
    
    /**
     * Sends each queued intent to Unity in arrival order, then empties the list.
     */
    private static void SendPendingLocalNotificationIntents()
	{
		for(Intent localNotificationIntent : localNotificationIntents)
		{
			SendUnityNotificationMessage(localNotificationIntent);
		}
		
		localNotificationIntents.clear();
	}
	
	private static void SendUnityNotificationMessage(Intent localNotificationIntent)
	{
		UnityPlayer.UnitySendMessage("NotificationController", "OnNotificationReceived", createJSONStringFromIntent(localNotificationIntent));
	}

    private static JSONObject createJSONObjectFromIntent(Intent localNotificationIntent)
    {
		JSONObject localNotificationJSON = new JSONObject();
		try {
			// For example, an intent with id 5, type "gift" and value "10" yields
			// {"ID":5,"CustomData":"{\"Type\":\"gift\",\"Value\":\"10\"}"}. CustomData is nested
			// as text and is "{}" unless both type and value are present.
			localNotificationJSON.put("ID", localNotificationIntent.getIntExtra("id", 0));

			JSONObject customDataJSON = new JSONObject();
			String type = localNotificationIntent.getStringExtra("type");
			String value = localNotificationIntent.getStringExtra("value");
			if (type != null && value != null) {
				customDataJSON.put("Type", type);
				customDataJSON.put("Value", value);
			}

			localNotificationJSON.put("CustomData", customDataJSON.toString());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

        return localNotificationJSON;
    }

    private static String createJSONStringFromIntent(Intent localNotificationIntent)
    {
        JSONObject localNotificationJSON = createJSONObjectFromIntent(localNotificationIntent);
		return (null != localNotificationJSON) ? localNotificationJSON.toString() : "{}";
    }
}
