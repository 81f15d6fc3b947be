/*
 * Checks how the message manager singleton stores chat messages. Covered are JSON round trips of a
 * message, the survey flag, the video-link rules, reloading saved conversations with day dividers
 * and an older-message backlog, the cap on stored messages, and reading image and picked-file
 * data. Each setUp zeroes the stored message count and unsent count, then reloads. That way the
 * shared manager starts empty before download() feeds in server messages.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.unity.CustomUnityPlayerActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import localservers.SupportServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.LocalSupport;
import testing.Loop;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * One day in milliseconds, used to date messages to yesterday.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * A singleton, so its state carries over between tests unless setUp resets it.
     */
    private final MessageManager manager = MessageManager.getInstance();
    private SupportServer support;

    @Before
    public void setUp() throws Exception {
        CustomUnityPlayerActivity activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        support = LocalSupport.start(activity);
        Helpchatter.getInstance().init(activity, "app-key", "Player One");
        // Zeroing both counters before synchronize and reload leaves the list empty at the start
        // of each test.
        UserDefaults.putInt("hcMsgCount", 0);
        UserDefaults.putInt("hcMsgUnsentCount", 0);
        UserDefaults.synchronize();
        manager.loadMessages();
    }

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * Feeds one server-side message (source 1) through the downloaded-reply path with a no-op
     * completion callback. The text embeds the id so that each message differs.
     */
    private void download(long sid, long timestamp) throws Exception {
        manager.handleDownloadedMessage(new JSONObject().put("sid", sid).put("message", "reply " + sid)
                .put("sender", "Maya").put("timestamp", timestamp).put("source", 1), () -> {});
    }

    @Test
    public void messageJsonSurveyAndVideoRules() {
        // Arguments in order: server id 5, text with a link, sender, timestamp 1000, client
        // source, image data URI, an empty string, ask-rating 2 and chat survey 3.
        ChatMessage message = new ChatMessage(5, "see https://youtu.be/abc", new StringHolder("Ana"), 1000, ChatMessage.MessageSource.Client, "data:image/png;base64,AA", "", 2, 3);
        ChatMessage back = ChatMessage.fromJsonString(message.toJsonString());
        assertEquals(5, back.getServerId());
        assertEquals("Ana", back.getSender().getValue());
        assertEquals(ChatMessage.MessageSource.Client, back.getSource());
        assertEquals("data:image/png;base64,AA", back.getImageUrl());
        assertEquals(2, back.getAskRating());
        // JSON that lacks the other fields gives null rather than a partial message.
        assertEquals(null, ChatMessage.fromJsonString("{\"sid\":1}"));

        // Setting the flag turns survey 3 into 19 (3 plus 16), while the unflagged getter still
        // returns 3. Once flagged, setChatSurvey(4) leaves the stored 19 unchanged.
        message.setChatSurveyFlag();
        assertEquals(19, message.getChatSurvey());
        assertEquals(3, message.getChatSurveyWithoutFlag());
        message.setChatSurvey(4);
        assertTrue(message.isChatSurveyFlagged());
        assertEquals(19, message.getChatSurvey());

        // A short-form video link counts as video, and so does a link ending in upper-case .MP4. A
        // plain page link is not video, yet getVideoUrl still returns it.
        assertTrue(message.hasVideo());
        assertTrue(message.isVideoStored());
        assertEquals("https://youtu.be/abc", message.getVideoUrl());
        assertTrue(ChatMessage.create("clip at http://x.org/a.MP4", "Maya", ChatMessage.MessageSource.Server).hasVideo());
        ChatMessage page = ChatMessage.create("read http://x.org/page", "Maya", ChatMessage.MessageSource.Server);
        assertFalse(page.hasVideo());
        assertEquals("http://x.org/page", page.getVideoUrl());
    }

    /**
     * Six messages land yesterday (ids 1 to 6) and six today (ids 7 to 12), plus one unsent client
     * message. After save and reload, the visible list holds ids 5 and 6, a day divider, ids 7 to
     * 12 and the unsent message: 10 entries. Ids 1 to 4 wait in the older list.
     */
    @Test
    public void savedConversationLoadsBackWithDividersUnsentAndOlder() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            download(i + 1, now - DAY + i);
        }
        for (int i = 0; i < 6; i++) {
            download(i + 7, now + i);
        }
        // Server id 99 is passed, but the message is never confirmed, so it reloads as pending.
        ChatMessage unsent = manager.addClientMessage(99, "still waiting", "", null);
        manager.saveAll();

        manager.loadMessages();
        assertEquals(10, manager.getMessageCount());
        assertEquals(5, manager.messages.get(0).getServerId());
        assertTrue(manager.messages.get(2).isPlaceholder());
        assertEquals(7, manager.messages.get(3).getServerId());
        assertEquals("still waiting", manager.messages.get(9).getMessage());
        assertTrue(manager.getFirstUnsentMessage().isPending());
        assertEquals(4, manager.getOlderMessageCount());
        // Equals the timestamp of the newest downloaded message, now + 5.
        assertEquals(now + 5, manager.getLastTimestamp());
        // Reloading builds new objects, so the pending message has the same content but is a
        // different instance.
        assertFalse(unsent == manager.getFirstUnsentMessage());
    }

    /**
     * Inserting an older message into an empty list puts a divider ahead of it, which gives two
     * entries.
     */
    @Test
    public void olderMessageGoesIntoEmptyListAndJpegKeepsItsType() throws Exception {
        manager.insertMessage(new JSONObject().put("sid", 1).put("message", "archived").put("sender", "Maya")
                .put("timestamp", 1000L).put("source", 1), () -> {});
        assertEquals(2, manager.getMessageCount());
        assertTrue(manager.messages.get(0).isPlaceholder());

        // A real JPEG file in the cache directory shows that the data URI's MIME type follows the
        // file rather than always being PNG.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(manager.uriToDataUri(Uri.fromFile(jpeg), RuntimeEnvironment.getApplication().getContentResolver()).startsWith("data:image/jpeg;base64,"));
    }

    /**
     * 105 downloads are saved. After reload, visible plus older messages total 100 and the oldest
     * one kept has id 6, so the first five were dropped.
     */
    @Test
    public void atMostHundredMessagesAreStored() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 105; i++) {
            download(i, now + i);
        }
        manager.saveAll();
        manager.loadMessages();
        assertEquals(100, manager.getOlderMessageCount() + manager.getMessageCount());
        assertEquals(6, manager.olderMessages.get(0).getServerId());
    }

    @Test
    public void imageGivenAsTextFileTakesItsBody() throws Exception {
        // The local server serves a text file whose body is itself a data URI, and the message's
        // image field points at that file's URL.
        support.files.put("shot.txt", "data:image/png;base64,AA".getBytes("UTF-8"));
        boolean[] done = {false};
        manager.handleDownloadedMessage(new JSONObject().put("sid", 1).put("message", "").put("sender", "Maya")
                .put("timestamp", System.currentTimeMillis()).put("source", 1).put("image", support.baseUrl() + "files/shot.txt"), () -> done[0] = true);
        // The download finishes asynchronously, and the callback flag is the only signal that the
        // image has been stored.
        Loop.until(() -> done[0]);
        assertEquals("data:image/png;base64,AA", manager.messages.get(manager.getMessageCount() - 1).getImageUrl());
    }

    /**
     * A 3000-byte stream with an overridden close() shows that readBytes consumes the whole
     * stream, records its size and closes it.
     */
    @Test
    public void pickedFileIsReadWholeAndClosed() {
        boolean[] closed = {false};
        Uri uri = Uri.parse("content://picker/clip.mp4");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[3000]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        MediaAttachment video = MediaAttachment.newVideo();
        assertTrue(video.readBytes(uri, RuntimeEnvironment.getApplication().getContentResolver()));
        assertEquals(3000, video.size);
        assertTrue(closed[0]);
    }
}
