/*
 * Checks helper utilities. Remote session logging must start only once the plugin is initialised.
 * Also covered are push-token lookup, readable timestamps, link spans in message text and
 * thumbnail lookups sharing one network queue. Tests that need the plugin initialise it
 * themselves. The logging test first clears the plugin singleton through reflection, so it starts
 * uninitialised.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.alvolor.sharedlibs.kaSesionLogs.KaSessionLogs;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.android.volley.NetworkDispatcher;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import localservers.SessionLogServer;
import localservers.SupportServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testing.LocalSupport;
import testing.Loop;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private CustomUnityPlayerActivity activity;
    private final Utilities utilities = Utilities.getInstance();
    private SupportServer support;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        support = LocalSupport.start(activity);
    }

    @After
    public void tearDown() {
        support.close();
    }

    @Test
    public void remoteLogsReachLogServerOnlyAfterInit() throws Exception {
        // Clears the static singleton so that earlier tests cannot leave it initialised, which
        // makes the first log call below run before any init.
        Field instance = Helpchatter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        try (SessionLogServer logServer = new SessionLogServer()) {
            // Pointing the log URL at a local server makes every delivered line visible in
            // logServer.logs.
            KaSessionLogs.LOG_URL = logServer.baseUrl() + "log";
            KaSessionLogs.getSharedInstance(activity).startSession("gaterusher", "device-42", "1.0", "A");
            // Logged before init and expected to be dropped: the first line delivered must be the
            // one logged after init.
            utilities.logInfo("Before", "dropped");

            Helpchatter.getInstance().init(activity, "app-key", "Player One");
            utilities.logInfo("Chat", "hello");
            // Each wait confirms one more line arrived before the next is logged, so the list
            // order matches the call order.
            Loop.until(() -> logServer.logs.size() == 1);
            utilities.logError("Chat", "failed", new IllegalStateException("boom"));
            Loop.until(() -> logServer.logs.size() == 2);
            // The tag appears lower-cased in the category after a fixed prefix and the level
            // becomes event_name. An exception is written as its class name and message joined by
            // a colon.
            assertTrue(logServer.logs.get(0).get("log").startsWith("event_category=helpchatter;chat;;;event_name=info"));
            assertTrue(logServer.logs.get(0).get("log").contains(";;;message=hello"));
            assertTrue(logServer.logs.get(1).get("log").contains(";;;exception=java.lang.IllegalStateException:boom"));
        }
    }

    @Test
    public void pushTokenWithoutPlayServicesAndTimestamps() {
        Helpchatter.getInstance().init(activity, "app-key", "Player One");
        // With a stored token the callback fires before fetchPushToken returns, since the
        // assertion runs without waiting.
        Helpchatter.getInstance().pushToken = "device-push-token";
        String[] token = {null};
        utilities.fetchPushToken(value -> token[0] = value);
        assertEquals("device-push-token", token[0]);

        // Times from today and yesterday get a relative label plus a 12-hour clock time. Older
        // dates use a weekday, month, day and year pattern in the default locale.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 9);
        time.set(Calendar.MINUTE, 5);
        assertEquals("Today | 9:05 AM", utilities.formatTimestamp(time.getTimeInMillis()));
        time.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("Yesterday | 9:05 AM", utilities.formatTimestamp(time.getTimeInMillis()));
        time.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(new SimpleDateFormat("EEEE MMMM dd, yyyy", Locale.getDefault()).format(time.getTime()), utilities.formatTimestamp(time.getTimeInMillis()));
    }

    @Test
    public void linkRepeatedInAMessageGivesTwoLinks() {
        // The same URL twice must yield two spans, one per occurrence, and leave the visible text
        // unchanged.
        Spanned text = utilities.linkifyToHtml("see http://example.com/a and http://example.com/a");
        assertEquals("see http://example.com/a and http://example.com/a", text.toString());
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals("http://example.com/a", links[1].getURL());
    }

    /**
     * Counts the live Volley network dispatcher threads in the JVM.
     */
    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void youtubeThumbnailLookupsShareOneQueue() {
        Helpchatter.getInstance().init(activity, "app-key", "Player One");
        long before = networkThreads();
        String[] thumbnails = new String[2];
        utilities.fetchYoutubeThumbnail("https://www.youtube.com/watch?v=gate42", url -> thumbnails[0] = url);
        utilities.fetchYoutubeThumbnail("https://youtu.be/gate43", url -> thumbnails[1] = url);
        Loop.until(() -> thumbnails[0] != null && thumbnails[1] != null);
        // The second lookup resolves to the thumbnail file on the local server.
        assertEquals(support.baseUrl() + "files/thumbnail.png", thumbnails[1]);
        // A Volley queue starts four dispatchers by default, so at most four new threads means
        // both lookups used one queue.
        assertTrue(networkThreads() - before <= 4);
    }
}
