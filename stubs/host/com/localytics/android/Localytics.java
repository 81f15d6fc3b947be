package com.localytics.android;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Localytics analytics SDK, with just the calls LocalyticsPlugin makes. It keeps
 * what it is given so that a run can read it.
 */
public final class Localytics {
    public static String pushRegistrationId;
    public static final List<Bundle> receivedPushes = new CopyOnWriteArrayList<Bundle>();
    public static final List<Intent> openedPushes = new CopyOnWriteArrayList<Intent>();

    private Localytics() {}

    public static void setPushRegistrationId(String registrationId) {
        pushRegistrationId = registrationId;
    }

    public static void tagPushReceivedEvent(Bundle extras) {
        receivedPushes.add(extras);
    }

    public static void handlePushNotificationOpened(Intent intent) {
        openedPushes.add(intent);
    }
}
