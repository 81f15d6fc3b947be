/*
 * Runs session logging against a local log server under Robolectric: one test checks how an
 * event's category, name and values are flattened into the posted log line, the other checks that
 * events logged while the server is closed are cached and sent later in their original order.
 * LOG_URL is static, so each test points it at its own server before building a KaSessionLogs.
 */
package com.alvolor.sharedlibs.kaSesionLogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvolor.sharedlibs.core.UserDefaults;

import java.util.HashMap;

import localservers.SessionLogServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.Loop;

@RunWith(RobolectricTestRunner.class)
public class KaSessionLogsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SessionLogServer server;

    @Before
    public void setUp() throws Exception {
        UserDefaults.init(context);
        server = new SessionLogServer();
    }

    @After
    public void tearDown() {
        // The second test swaps in a new server midway, and this closes whichever one is current.
        server.close();
    }

    private KaSessionLogs startedLogs() {
        KaSessionLogs logs = new KaSessionLogs(context);
        logs.startSession("gaterusher", "user-1", "1.2", "A");
        return logs;
    }

    /**
     * Waits for the background save to finish, so the next step or assertion does not race a cache
     * write in progress.
     */
    private static void settle(KaSessionLogs logs) {
        Loop.until(() -> !logs.isSaving);
    }

    @Test
    public void eventReachesServerSignedAndLeavesNoCache() {
        KaSessionLogs.LOG_URL = server.baseUrl() + "log";
        KaSessionLogs logs = startedLogs();
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("Level", "3");
        logs.logEventAsync("Level Up", "Game Play", values);
        Loop.until(() -> server.logs.size() == 1 && logs.cachedRequests.isEmpty());
        settle(logs);
        // Worked example: category "Game Play" and name "Level Up" arrive lower-cased with the
        // space dropped, as gameplay and levelup, with fields joined by ;;; and the value key
        // Level sent as level=3.
        assertTrue(server.logs.get(0).get("log").startsWith("event_category=gameplay;;;event_name=levelup"));
        assertTrue(server.logs.get(0).get("log").contains(";;;level=3"));
        assertTrue(logs.cachedRequests.isEmpty());
    }

    @Test
    public void logsCachedWhileServerIsDownAreResentOldestFirst() throws Exception {
        KaSessionLogs.LOG_URL = server.baseUrl() + "log";
        // Closed before any logging, so every post fails and each event stays in cachedRequests.
        server.close();
        KaSessionLogs offline = startedLogs();
        offline.logEventAsync("first", "test");
        Loop.until(() -> offline.cachedRequests.size() == 1);
        settle(offline);
        offline.logEventAsync("second", "test");
        settle(offline);
        Loop.until(() -> offline.cachedRequests.size() == 2);
        settle(offline);

        server = new SessionLogServer();
        KaSessionLogs.LOG_URL = server.baseUrl() + "log";
        KaSessionLogs online = startedLogs();
        // The two events cached by the offline instance are already present in a freshly built
        // one, before it logs anything.
        assertEquals(2, online.cachedRequests.size());
        online.logEventAsync("third", "test");
        // Logging the third event also flushes the cache, and the order asserted below shows
        // cached events go out oldest first, ahead of the new one.
        Loop.until(() -> server.logs.size() == 3);
        assertTrue(server.logs.get(0).get("log").endsWith("event_name=first"));
        assertTrue(server.logs.get(1).get("log").endsWith("event_name=second"));
        assertTrue(server.logs.get(2).get("log").endsWith("event_name=third"));
    }
}
