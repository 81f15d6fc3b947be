/*
 * Feeds data-only push messages straight into UnityFirebaseMessagingService.onMessageReceived and
 * inspects the notifications it posts, each under the id from its data. It also checks that pushes
 * reach Localytics and that a new token is handed on. Messages without text, or naming an image
 * that does not resolve, post nothing and are not forwarded.
 */
package com.alvolor.unityplugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.localytics.android.Localytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UnityFirebaseMessagingServiceTest {
    private UnityFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.setupService(UnityFirebaseMessagingService.class);
        notifications = shadowOf((android.app.NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        // receivedPushes is static, so it is cleared to keep pushes from earlier tests out of the
        // count.
        Localytics.receivedPushes.clear();
    }

    /**
     * Takes alternating keys and values, so it needs an even number of arguments. An odd count
     * would read past the end of the array.
     */
    private void receive(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(builder.build());
    }

    @Test
    public void dataMessagesPostTrackedNotificationsUnderTheirOwnIds() throws Exception {
        receive("id", "31", "message", "Your lives are full", "image", "ic_stat_name");
        receive("id", "32", "title", "Gift", "message", "Open it");
        assertEquals(2, notifications.size());
        Notification notification = notifications.getNotification(31);
        // Message 31 carries no title, so a default title is shown.
        assertEquals("Gate Rusher", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lives are full", notification.extras.getString(Notification.EXTRA_TEXT));
        // The image name resolves to a large icon. Message 32 names no image, so it has none.
        assertNotNull(notification.getLargeIcon());
        assertNull(notifications.getNotification(32).getLargeIcon());
        assertEquals("Your lives are full", Localytics.receivedPushes.get(0).getString("message"));

        UnityPlayer.sentMessages.clear();
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager.EnableSystem();
        // Clicking the pushed notification follows the same path as a local one, so its id reaches
        // Unity once the system is enabled.
        assertTrue(UnityPlayer.sentMessages.get(0).contains("{\"ID\":31,"));

        service.onNewToken("token-1");
        // A new token is passed on as the push registration id.
        assertEquals("token-1", Localytics.pushRegistrationId);
    }

    @Test
    public void textlessOrUnknownImageMessagesPostNothing() {
        // One message has a title but no text, the other names an image that cannot be found, and
        // neither posts anything.
        receive("title", "No text");
        receive("title", "Pic", "message", "Hi", "image", "no_such_image");
        assertEquals(0, notifications.size());
        assertTrue(Localytics.receivedPushes.isEmpty());
    }
}
