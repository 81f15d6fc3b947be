package com.alvolor.unityplugins.analytics.localytics;

import android.content.Intent;
import android.os.Bundle;

import com.localytics.android.Localytics;

public class LocalyticsPlugin {
    public static void setPushRegistrationId(String registrationId) {
        Localytics.setPushRegistrationId(registrationId);
    }

    public static void tagPushReceivedEvent(Bundle extras) {
        Localytics.tagPushReceivedEvent(extras);
    }

    /**
     * Builds the push-opened intent from the notification's request code and extras and hands it
     * to Localytics for tracking.
     */
    public static Intent getPushTrackingIntent(int requestCode, Bundle extras) {
        Intent intent = new Intent();
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("request_code", requestCode);
        Localytics.handlePushNotificationOpened(intent);
        return intent;
    }
}
