/*
 * Runs the full start sequence in one test, one feature after another: local notification alarms,
 * a clicked Unity notification, a push message and token, image sharing, the device id, the
 * install referrer, stored preferences, session logging against a local server, the service
 * launcher, billing against a locally bound service, and the support chat against a local support
 * server. Each step prints what came back instead of asserting. Later steps rely on earlier ones:
 * the activity built first hosts billing, sharing and the chat, and the device id read partway
 * through is also used for the session and the support conversation.
 */
package com.privavio.gaterusher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.helpchatter.MessageManager;
import com.alvolor.helpchatter.ServerApiHelper;
import com.alvolor.helpchatter.SocketIoHelper;
import com.alvolor.localnotificationplugin.LocalNotificationPlugin;
import com.alvolor.sharedlibs.UserPreferences;
import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.sharedlibs.kaSesionLogs.KaSessionLogs;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.iap.IapPlugin;
import com.alvolor.unityplugins.notification.NotificationManager;
import com.alvolor.unityplugins.notification.UnityFirebaseMessagingService;
import com.alvolor.unityplugins.notification.UnityNotificationManager;
import com.alvolor.unityplugins.security.AndroidIdentity;
import com.alvolor.unityplugins.utils.ShareImageUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.localytics.android.ReferralReceiver;
import com.privavio.gaterusher.servicestart.ServiceLauncher;
import com.tenjin.android.TenjinReferrerReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localservers.BillingServiceStandIn;
import localservers.SessionLogServer;
import localservers.SupportServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import testing.LocalSupport;
import testing.Loop;

/**
 * The start example (README): starts the game's activity under Robolectric, makes the calls Unity
 * would make and prints what comes back. Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** The text of the row's view when it is shown, with a separator. */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // An empty string for hidden views keeps them out of the printed row.
        return view.getVisibility() == View.VISIBLE ? view.getText() + " | " : "";
    }

    /** Lets the background work and what it posts to the main looper finish. */
    private static void settle() throws InterruptedException {
        // A fixed pause, then the main looper is drained. Work still running after 300 ms is not
        // covered by this.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        CustomUnityPlayerActivity activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        android.app.NotificationManager notifications = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The last argument is the notification id, which Cancel uses below.
        LocalNotificationPlugin.Add(3600, "Energy full", "Come back and play", "icon", 5);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        System.out.println("alarm set for " + new java.util.Date(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs()));
        // Fires the scheduled alarm's PendingIntent by hand and idles, so the notification it
        // triggers is handled before the alarm is cancelled.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        LocalNotificationPlugin.Cancel(5);
        System.out.println("alarms after Cancel: " + shadowOf(alarms).getScheduledAlarms().size());

        activity.sendBroadcast(new Intent(activity, UnityNotificationManager.class).putExtra("id", 7)
                .putExtra("title", "Gift").putExtra("message", "Open it").putExtra("type", "gift").putExtra("value", "coins"));
        shadowOf(Looper.getMainLooper()).idle();
        // Taps the posted notification. The relaunch is then printed and the click is handed to
        // Unity once the system is enabled.
        shadowOf(notifications).getNotification(7).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("click started " + shadowOf(activity.getApplication()).getNextStartedActivity());
        NotificationManager.EnableSystem();
        NotificationManager.OnApplicationPause();
        NotificationManager.OnApplicationResume();

        UnityFirebaseMessagingService service = Robolectric.setupService(UnityFirebaseMessagingService.class);
        service.onNewToken("push-token");
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("id", "9").addData("message", "Lives full").build());
        // Lists every notification posted so far, from the local broadcast and from the push.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }

        File png = new File(ShareImageUtils.getInternalScreenshotDirectoryPath(), "shot.png");
        // An empty file is enough, since only its content URI is shared.
        new FileOutputStream(png).close();
        ShareImageUtils.share(activity, "My score", png.getPath());
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("share started " + chooser.intent);
        ((IntentSender) chooser.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)).sendIntent(activity, 0,
                new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(activity.getPackageName(), "Any")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Result code 0 is RESULT_CANCELED, so the share is reported as not completed.
        shadowOf(activity).receiveResult(chooser.intent, 0, null);

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        System.out.println("device id: " + AndroidIdentity.getUniqueIdentifier());

        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=friend"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("referrer: " + ReferralReceiver.referrer + " / " + TenjinReferrerReceiver.referrer);

        // Stores a value through each preference helper. UserDefaults must be initialised before
        // use, and both values are printed back.
        UserPreferences.setInt(activity, "game", "level", 12);
        UserDefaults.init(activity);
        UserDefaults.putString("name", "Ana");
        UserDefaults.synchronize();
        System.out.println("preferences: level " + UserPreferences.getInt(activity, "game", "level") + ", name " + UserDefaults.getString("name"));

        // The log server is closed on leaving the block, and LOG_URL is set before the shared
        // instance is obtained.
        try (SessionLogServer logServer = new SessionLogServer()) {
            KaSessionLogs.LOG_URL = logServer.baseUrl() + "log";
            KaSessionLogs logs = KaSessionLogs.getSharedInstance(activity);
            logs.startSession("gaterusher", AndroidIdentity.getUniqueIdentifier(), "1.0", "A");
            logs.logEventAsync("Game Start", "Session");
            Loop.until(() -> !logServer.logs.isEmpty());
            // Waits for the first log to arrive, then lets the save and anything it posts to the
            // main looper finish before printing.
            settle();
            System.out.println("log stored: " + logServer.logs.get(0).get("log"));
        }

        ServiceLauncher.start();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("service started: " + shadowOf(activity.getApplication()).getNextStartedService());

        // The billing service is bound before initBilling so setup can connect to it.
        BillingServiceStandIn billing = BillingServiceStandIn.bind(activity.getApplication());
        IapPlugin.initBilling("GAME_PUBLIC_KEY", "coins,gems", "noads");
        settle();
        System.out.println("billing set up: " + IapPlugin.IsHelperSetup());
        IapPlugin.checkConsumeProduct();
        settle();
        IapPlugin.buyProduct("coins");
        // Each purchase launches a purchase screen that the billing service answers at once.
        billing.answerPurchaseScreen(activity);
        IapPlugin.subscribeProduct("vip");
        billing.answerPurchaseScreen(activity);
        IapPlugin.consumeProduct("coins");
        settle();
        IapPlugin.restorePurchases();
        System.out.println("price of noads: " + IapPlugin.GetLocalizedPrice("noads") + " " + IapPlugin.GetPriceCurrencyCode());

        try (SupportServer support = LocalSupport.start(activity)) {
            Helpchatter.getInstance().init(activity, "app-key", "Player One");
            // Callbacks may arrive on other threads while the test thread polls the list size.
            // Each call waits for its answer before the next starts, so answers are kept in call
            // order.
            List<String> answers = new CopyOnWriteArrayList<String>();
            ServerApiHelper.getInstance().getAppInfo((success, result) -> answers.add("getAppInfo " + success + " " + result));
            Loop.until(() -> answers.size() == 1);
            ServerApiHelper.getInstance().sendDeviceInfoDefault((success, result) -> answers.add("sendDeviceInfo " + success + " " + result));
            Loop.until(() -> answers.size() == 2);
            ServerApiHelper.getInstance().addFaqHelpfulVote(3, true, (success, result) -> answers.add("addFaqHelpfulVote " + success + " " + result));
            Loop.until(() -> answers.size() == 3);
            ServerApiHelper.getInstance().getFaqDeviceInfo((success, result) -> answers.add("getFaqDeviceInfo " + success + " " + result));
            Loop.until(() -> answers.size() == 4);
            answers.forEach(System.out::println);
            System.out.println("device info stored: " + support.userMetaData);
            Helpchatter.openConversation();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            System.out.println("conversation opened: " + opened);
            // The conversation screen is built from the intent that openConversation started,
            // since Robolectric does not launch it by itself.
            HelpchatterActivity chat = Robolectric.buildActivity(HelpchatterActivity.class, opened).setup().get();
            // Sending waits for both sides: the client socket is connected and the server sees
            // this device online.
            Loop.until(() -> SocketIoHelper.getInstance().connected && support.isOnline(AndroidIdentity.getUniqueIdentifier()));
            ((EditText) chat.findViewById(com.alvolor.helpchatter.R.id.message_input)).setText("Hi, I lost my coins");
            chat.findViewById(com.alvolor.helpchatter.R.id.send_button).performClick();
            // The typed message has reached the server's copy of the conversation.
            Loop.until(() -> support.conversation(AndroidIdentity.getUniqueIdentifier()).size() == 1);
            support.supportReply(AndroidIdentity.getUniqueIdentifier(), "Sorry to hear that, we are looking into it", false);
            Loop.until(() -> support.conversation(AndroidIdentity.getUniqueIdentifier()).size() == 2
                    && MessageManager.getInstance().getMessageCount() == 4);
            ListView list = chat.findViewById(com.alvolor.helpchatter.R.id.message_list);
            // Builds each chat row from the adapter and prints only the fields that are visible.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("chat row: " + text(row, com.alvolor.helpchatter.R.id.divider_text) + text(row, com.alvolor.helpchatter.R.id.sender_text)
                        + text(row, com.alvolor.helpchatter.R.id.message_text) + text(row, com.alvolor.helpchatter.R.id.status_label));
            }
        }
    }
}
