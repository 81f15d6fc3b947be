/*
 * Drives the support chat screen end to end under Robolectric against a local support server.
 * setUp starts the game activity and the server, initialises Helpchatter, and waits until the app
 * info and IP address are known; it then resets the message counters and reloads stored messages.
 * Each test opens HelpchatterActivity through open, acts on its views or on the server, and waits
 * for the outcome with Loop.until. MessageManager is a singleton shared by every test, so its
 * state carries over unless setUp resets it. tearDown closes any screen a test left open, then the
 * server.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.notification.UnityFirebaseMessagingService;
import com.alvolor.unityplugins.security.AndroidIdentity;
import com.alvolor.unityplugins.utils.ShareImageUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import localservers.SupportServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import testing.FileProviderPaths;
import testing.LocalSupport;
import testing.Loop;

@RunWith(RobolectricTestRunner.class)
public class HelpchatterActivityTest {
    /**
     * One day in milliseconds, 86,400,000, used to date messages to yesterday or the day before.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The same instance the activity works on, so tests seed and read messages through it
     * directly.
     */
    private final MessageManager manager = MessageManager.getInstance();
    private CustomUnityPlayerActivity game;
    private SupportServer server;
    private String deviceId;
    private ActivityController<HelpchatterActivity> screen;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        // Set before Helpchatter.init runs, so any identity derived from the Android ID is the
        // same in every test.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = LocalSupport.start(game);
        // Clears the support name so the wait below cannot pass on a value left by an earlier
        // test; it passes only once init has delivered fresh info.
        manager.setSupportInfo("", "");
        Helpchatter.getInstance().init(game, "app-key", "Player One");
        Loop.until(() -> supportKnown() && !ServerApiHelper.getInstance().getIpAddress().isEmpty());
        deviceId = AndroidIdentity.getUniqueIdentifier();
        // Zeroing both counters and saving them before loadMessages keeps an earlier test's
        // message and unsent counts out of this one.
        UserDefaults.putInt("hcMsgCount", 0);
        UserDefaults.putInt("hcMsgUnsentCount", 0);
        UserDefaults.synchronize();
        manager.loadMessages();
        FileProviderPaths.reset();
    }

    @After
    public void tearDown() {
        // Only a test that opened the screen has one to close, and tests that close it themselves
        // set screen to null first.
        if (screen != null) screen.pause().stop().destroy();
        server.close();
    }

    /** Whether Helpchatter.init's app info has reached MessageManager. */
    private boolean supportKnown() {
        try {
            // supportName is private, so it is read by reflection; a missing field becomes an
            // AssertionError rather than a silent false.
            Field name = MessageManager.class.getDeclaredField("supportName");
            name.setAccessible(true);
            return !"".equals(name.get(manager));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private HelpchatterActivity open() {
        // setup takes the activity through create, start and resume, and the controller is kept so
        // tests and tearDown can drive its later lifecycle.
        screen = Robolectric.buildActivity(HelpchatterActivity.class).setup();
        // Returning only after the socket is connected and the server lists this device online
        // lets tests message both ways straight away.
        Loop.until(() -> SocketIoHelper.getInstance().connected && server.isOnline(deviceId));
        return screen.get();
    }

    private Uri shareFile(String name, byte[] bytes) throws Exception {
        // The file goes in the screenshot directory and is exposed through the app's FileProvider,
        // whose authority is the package name plus ".provider", so the activity gets a content Uri
        // like one a real picker returns.
        File file = new File(ShareImageUtils.getInternalScreenshotDirectoryPath(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return FileProvider.getUriForFile(game, game.getPackageName() + ".provider", file);
    }

    private void pick(HelpchatterActivity activity, Uri uri) {
        activity.findViewById(R.id.attach_button).performClick();
        // Clicking attach must start a picker for a result; taking that intent from the shadow
        // both checks it and gives the intent to answer.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the Uri back as the picked item, the way a gallery would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static byte[] png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank 20 by 20 bitmap is enough to produce real PNG bytes, which start with the
        // signature the upload test checks.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** Runs the main looper one task at a time until done, noting each new status label of message. */
    private static List<String> statusLabelsUntil(ChatMessage message, BooleanSupplier done) throws InterruptedException {
        List<String> labels = new ArrayList<String>();
        labels.add(message.getStatusLabel());
        // A 30 second cap keeps a stuck upload from hanging the test; the caller then gets a list
        // that stops short.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // An idle looper does not mean the work is done, since upload work can post to it
            // later, so the loop sleeps briefly instead of stopping.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // Runs one task per step so that a label replaced by the next task is still seen;
            // running the looper to idle would skip straight to the last label.
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Only changes are recorded, so a label held over many tasks appears once: 40%, 40%,
            // 81% records as 40%, 81%.
            if (!message.getStatusLabel().equals(labels.get(labels.size() - 1))) {
                labels.add(message.getStatusLabel());
            }
        }
        return labels;
    }

    private ChatMessage last() {
        // Throws on an empty list, so callers use it only once messages exist.
        return manager.messages.get(manager.messages.size() - 1);
    }

    private void type(HelpchatterActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.message_input)).setText(text);
        activity.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void textsSentOnANewDayAreAcknowledgedAndKeptUnderOneDivider() throws Exception {
        // A single support message dated a day back, saved so the screen opens on yesterday's
        // history and today's texts need a new divider.
        manager.handleDownloadedMessage(new JSONObject().put("sid", 1).put("message", "Welcome back")
                .put("sender", "Maya").put("timestamp", System.currentTimeMillis() - DAY).put("source", 1), () -> {});
        manager.saveAll();
        HelpchatterActivity activity = open();
        type(activity, "Hi there");
        type(activity, "My gate key vanished");
        // Waits on both texts, the last one and the one at index 3, because each is acknowledged
        // separately.
        Loop.until(() -> !last().isPending() && !manager.messages.get(3).isPending());
        assertEquals("Hi there", server.conversation(deviceId).get(0).optString("message"));
        // Once a message is no longer pending, its label shows a clock time such as 9:05 PM.
        assertTrue(last().getStatusLabel().matches("\\d{1,2}:\\d{2} [AP]M"));
        // Index 2 holds today's divider, placed before the first text and not repeated before the
        // second.
        assertTrue(manager.messages.get(2).isPlaceholder());
        assertEquals("Hi there", manager.messages.get(3).getMessage());

        // Destroying and reopening reloads from storage, and the five entries and their
        // acknowledged state must survive it.
        screen.pause().stop().destroy();
        screen = null;
        open();
        assertEquals(5, manager.getMessageCount());
        assertEquals("My gate key vanished", last().getMessage());
        assertFalse(last().isPending());
    }

    @Test
    public void supportGreetsThenRepliesTypesChangesStateAndGetsRated() throws Exception {
        HelpchatterActivity activity = open();
        assertEquals("Maya", manager.messages.get(1).getSender().getValue());
        assertEquals("agent-1", manager.messages.get(1).getMessage());
        // The server must have recorded this device's socket as coming from the loopback address
        // before any replies are sent.
        Loop.until(() -> "127.0.0.1".equals(server.socketAddresses.get(deviceId)));

        server.supportReply(deviceId, "Watch https://www.youtube.com/watch?v=gate42", false);
        Loop.until(() -> last().getMessage().startsWith("Watch"));
        ListView list = activity.findViewById(R.id.message_list);
        // The row is built from the adapter at the newest position, so the button checked belongs
        // to the link message.
        ImageButton media = list.getAdapter().getView(manager.messages.size() - 1, null, list).findViewById(R.id.media_button);
        // The preview arrives asynchronously; a BitmapDrawable background shows it has loaded, and
        // the test expects it to be 48 pixels wide.
        Loop.until(() -> media.getBackground() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) media.getBackground()).getBitmap().getWidth());

        server.supportReply(deviceId, "Hi, how can I help?", false);
        // The count check guards last() against an empty list while messages are still arriving.
        Loop.until(() -> manager.getMessageCount() > 0 && "Hi, how can I help?".equals(last().getMessage()));
        assertEquals("Maya", last().getSender().getValue());

        server.supportTyping(deviceId);
        TextView typing = activity.findViewById(R.id.typing_text);
        Loop.until(() -> typing.getVisibility() == View.VISIBLE);
        assertEquals("Maya is typing…", typing.getText().toString());
        server.supportState(deviceId, "Maya joined the chat");
        TextView status = activity.findViewById(R.id.status_text);
        Loop.until(() -> status.getText().toString().equals("Maya joined the chat"));

        server.supportReply(deviceId, "Please rate us", true);
        Loop.until(() -> last().hasAskRating());
        RatingBar rating = list.getAdapter().getView(manager.messages.size() - 1, null, list).findViewById(R.id.rating_bar);
        assertEquals(View.VISIBLE, rating.getVisibility());
        // Calls the listener directly with fromUser set to true, as a touch would, giving four
        // stars.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4f, true);
        Loop.until(() -> !server.ratings.isEmpty());
        assertEquals(4, last().getChatSurveyWithoutFlag());
        // The rating is tied to its message by the message's creation time, which the server
        // receives as a string.
        assertEquals(String.valueOf(last().getCreatedAt()), server.ratings.get(0).get("messageTime"));
    }

    @Test
    public void pickedPhotoAndChunkedVideoAreUploaded() throws Exception {
        // Registers both types so the activity can resolve these files' extensions.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        HelpchatterActivity activity = open();
        pick(activity, shareFile("photo.png", png()));
        Loop.until(() -> !last().isPending());
        String image = server.conversation(deviceId).get(0).getString("image");
        // The stored file is looked up by the last path segment of the image URL the server
        // recorded.
        byte[] stored = server.files.get(image.substring(image.lastIndexOf('/') + 1));
        // The bytes 0x89 and then 'P' open the PNG signature, which shows the upload carried the
        // picked PNG data.
        assertEquals((byte) 0x89, stored[0]);
        assertEquals('P', stored[1]);

        // Ten thousand zero bytes are enough for the upload to report several progress steps.
        pick(activity, shareFile("clip.mp4", new byte[10000]));
        ChatMessage video = last();
        List<String> labels = statusLabelsUntil(video, () -> !video.isPending());
        // The exact list fixes the order and number of progress steps, and its last entry is
        // whatever label the sent message ends with.
        assertEquals(Arrays.asList("\u2196 40%", "\u2196 81%", "\u2196 100%", video.getStatusLabel()), labels);
        assertEquals(server.conversation(deviceId).get(1).getString("video"), video.getVideoUrl());
        assertEquals(10000, server.files.get(video.getVideoUrl().substring(video.getVideoUrl().lastIndexOf('/') + 1)).length);
        // Once the upload is done, the local attachment is dropped and only the server URL
        // remains.
        assertNull(video.getAttachment());
    }

    @Test
    public void oversizeOrWrongTypeAttachmentIsRefused() throws Exception {
        HelpchatterActivity activity = open();
        int shown = manager.getMessageCount();
        // One byte over 5 MB, that is 5,242,881 bytes, is already refused.
        pick(activity, shareFile("huge.png", new byte[5 * 1024 * 1024 + 1]));
        assertEquals("Photos can be at most 5 MB.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A ten-byte text file fails on its type, not its size.
        pick(activity, shareFile("notes.txt", new byte[10]));
        assertEquals("This photo type is not supported.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Running the pending main tasks first confirms that neither refused file added a message
        // or sent anything later.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, manager.getMessageCount());
        assertTrue(server.conversation(deviceId).isEmpty());
    }

    @Test
    public void textSentWhileServerIsDownGoesOutOnceOnReconnect() throws Exception {
        open();
        server.stopChat();
        Loop.until(() -> !SocketIoHelper.getInstance().connected);
        // Typed while disconnected, the text has to wait as pending.
        type(screen.get(), "Are you there?");
        // After the pause, the stored unsent count is checked and must show exactly one waiting
        // message.
        screen.pause();
        assertTrue(last().isPending());
        assertEquals(1, UserDefaults.getInt("hcMsgUnsentCount"));
        screen.resume();

        server.startChat();
        // Matching the server's timestamp to the message's creation time shows the resend carried
        // the original message, not one created later.
        Loop.until(() -> !server.conversation(deviceId).isEmpty()
                && last().getCreatedAt() == server.conversation(deviceId).get(0).optLong("timestamp"));
        assertEquals("Are you there?", server.conversation(deviceId).get(0).optString("message"));

        screen.pause().stop().destroy();
        server.supportReply(deviceId, "Yes, here", false);
        open();
        Loop.until(() -> last().getMessage().equals("Yes, here"));
        // After the reopen, the server must hold exactly the text and the reply, and the screen
        // must show the text once, so reconnecting neither sent nor showed it twice.
        assertEquals(2, server.conversation(deviceId).size());
        int shown = 0;
        for (ChatMessage message : manager.messages) {
            if ("Are you there?".equals(message.getMessage())) shown++;
        }
        assertEquals(1, shown);
    }

    @Test
    public void helpChatPushOpensTheChatAndIsReported() {
        UnityFirebaseMessagingService service = Robolectric.setupService(UnityFirebaseMessagingService.class);
        // The hc data key marks this push as a help chat message.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("hc", "1")
                .addData("title", "Support").addData("message", "We answered you").build());
        Notification notification = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("helpchatterandroidchannel", notification.getChannelId());
        assertEquals("We answered you", notification.extras.getString(Notification.EXTRA_TEXT));
        // The intent saved behind the notification's tap must target the chat screen, and it is
        // then used to launch that screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HelpchatterActivity.class.getName(), tap.getComponent().getClassName());

        screen = Robolectric.buildActivity(HelpchatterActivity.class, tap).setup();
        Loop.until(() -> server.pushOpens.containsKey(deviceId));
        // Exactly one push open is reported for this device.
        assertEquals(1, (int) server.pushOpens.get(deviceId));
    }

    @Test
    public void earlierMessagesComeFromStorageThenServerWithOneDividerPerDay() throws Exception {
        long now = System.currentTimeMillis();
        // Twelve stored messages from yesterday, each a millisecond apart, so their order is fixed
        // with local 1 the oldest.
        for (int i = 1; i <= 12; i++) {
            manager.handleDownloadedMessage(new JSONObject().put("sid", i).put("message", "local " + i)
                    .put("sender", "Maya").put("timestamp", now - DAY + i).put("source", 1), () -> {});
        }
        manager.saveAll();
        // Three messages from two days back exist only on the server and are added straight to its
        // conversation.
        for (int i = 1; i <= 3; i++) {
            server.conversation(deviceId).add(new JSONObject().put("sid", 100 + i).put("message", "archived " + i)
                    .put("sender", "Maya").put("timestamp", now - 2 * DAY + i).put("source", 1));
        }
        HelpchatterActivity activity = open();
        // Two of the twelve stored messages are held back as older messages when the screen opens.
        assertEquals(2, manager.getOlderMessageCount());

        // The first click pages in the held-back stored messages with no wait, after which local 1
        // sits at index 1.
        activity.findViewById(R.id.load_earlier_button).performClick();
        assertEquals(0, manager.getOlderMessageCount());
        assertEquals("local 1", manager.messages.get(1).getMessage());
        // With storage used up, the second click fetches from the server, which is why this one
        // has to be waited for.
        activity.findViewById(R.id.load_earlier_button).performClick();
        Loop.until(() -> manager.messages.get(1).getMessage().equals("archived 1"));

        List<String> dividers = new ArrayList<String>();
        for (ChatMessage message : manager.messages) {
            // Dividers are compared by formatted date, so two on the same day would collapse into
            // one entry in the set.
            if (message.isPlaceholder()) dividers.add(Utilities.getInstance().formatTimestamp(message.getCreatedAt()));
        }
        assertEquals(2, dividers.size());
        assertEquals(new HashSet<String>(dividers).size(), dividers.size());
        assertEquals("archived 3", manager.messages.get(3).getMessage());
        // The archived day's last message at index 3 is followed at index 4 by the divider before
        // the stored messages.
        assertTrue(manager.messages.get(4).isPlaceholder());
    }

    @Test
    public void shakeScreenshotIsSentFirst() {
        // A shake screenshot is waiting as a base64 PNG data URI when the screen opens.
        manager.shakePopupImage = "data:image/png;base64," + Base64.encodeToString(png(), Base64.DEFAULT);
        open();
        Loop.until(() -> !server.conversation(deviceId).isEmpty());
        assertEquals("(photo)", server.conversation(deviceId).get(0).optString("message"));
        assertTrue(server.conversation(deviceId).get(0).has("image"));
        // An empty value afterwards shows the pending screenshot was consumed.
        assertEquals("", manager.shakePopupImage);
    }
}
