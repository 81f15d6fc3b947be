/*
 * Receives Firebase push messages and turns them into local notifications. The string data of each
 * message is copied into a Bundle. Help chat messages marked with "hc" go to NotificationHelper.
 * Other messages get a default title and an optional drawable large icon, are tagged in
 * Localytics, and are then posted through NotificationManager.show. New registration tokens are
 * forwarded to Localytics.
 */
package com.alvolor.unityplugins.notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.games.bridge.R;
import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.helpchatter.NotificationHelper;
import com.alvolor.unityplugins.analytics.localytics.LocalyticsPlugin;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Request code returned whenever getRequestCode cannot read an int "ca" from the JSON under
     * "ll". It becomes the PendingIntent request code in show.
     */
    private static final int NON_EXISTING_REQUEST_CODE = 1;

    public UnityFirebaseMessagingService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LocalyticsPlugin.setPushRegistrationId(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();
        if (data == null) {
            return;
        }

        final Bundle extras = createBundleFromMap(data);

        // Messages carrying "hc" belong to the help chat, whose notification opens its screen.
        if (data.containsKey("hc")) {
            NotificationHelper.showNotification(this, extras, HelpchatterActivity.class, -1, -1);
            return;
        }

        // A missing or empty title is replaced with the app name string resource.
        String title = extras.getString("title");
        if (title == null || TextUtils.isEmpty(title)) {
            extras.putString("title", getString(R.string.app_name));
        }

        // Messages without message text produce no notification.
        String message = extras.getString("message");
        if (message != null && !TextUtils.isEmpty(message)) {
            final String imageName = extras.getString("image");
            if (!TextUtils.isEmpty(imageName)) {
                // If the name matches no drawable or decoding fails, image is null and the message
                // is dropped rather than shown without an image.
                int resourceID = getResources().getIdentifier(imageName, "drawable", getPackageName());
                Bitmap image = BitmapFactory.decodeResource(getResources(), resourceID);

                if (image == null) {
                    return;
                } else {
                    showNotification(extras, image);
                    return;
                }
            }
            showNotification(extras, null);

        }
    }

    private void showNotification(Bundle extras, Bitmap image) {
        trackPushMessage(extras);
        // This intent only carries the extras. NotificationManager.show reads id, title and
        // message from it, the id as an int, while push data values are strings.
        Intent intent = new Intent(this, UnityNotificationManager.class);
        intent.putExtras(extras);
        try {
            // For example, "42" is stored as the int 42. A missing id also makes parseInt throw
            // NumberFormatException.
            intent.putExtra("id", Integer.parseInt(extras.getString("id")));
        } catch (NumberFormatException e) {
            // No numeric id: show falls back to 0.
        }
        int requestCode = getRequestCode(extras);
        NotificationManager.show(this, intent, requestCode, image);
    }

    private Bundle createBundleFromMap(Map<String, String> map) {
        if (map == null) {
            return new Bundle(0);
        }
        Bundle bundle = new Bundle(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * Tags the push as received in Localytics, skipping it when the message text is empty.
     */
    private void trackPushMessage(Bundle extras) {
        if (TextUtils.isEmpty(extras.getString("message"))) {
            return;
        }
        LocalyticsPlugin.tagPushReceivedEvent(extras);
    }

    /**
     * For example, "ll" holding {"ca":17} gives 17. A missing key, invalid JSON or a missing or
     * non-int "ca" gives NON_EXISTING_REQUEST_CODE.
     */
    private int getRequestCode(Bundle bundle) {
        if (bundle == null) {
            return NON_EXISTING_REQUEST_CODE;
        }

        if (!bundle.containsKey("ll")) {
            return NON_EXISTING_REQUEST_CODE;
        }

        String message;
        JSONObject jsonObject;

        try {
            message = bundle.getString("ll");
            jsonObject = new JSONObject(message);
            return jsonObject.getInt("ca");
        } catch (JSONException e) {
            return NON_EXISTING_REQUEST_CODE;
        }
    }
}
