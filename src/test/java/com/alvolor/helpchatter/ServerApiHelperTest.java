/*
 * Exercises the server API singleton against the local support server. Each request is issued with
 * a callback, and call() blocks until that callback reports success together with the raw response
 * text. The first test runs through app info, user metadata, FAQ votes, ratings, and new and old
 * messages. It then sends events, device links and push opens that take no callback, and checks
 * them through the server's recorded state. The other tests cover a wrong app key, a stopped
 * server and the device info payload.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.security.AndroidIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import localservers.SupportServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testing.LocalSupport;
import testing.Loop;

@RunWith(RobolectricTestRunner.class)
public class ServerApiHelperTest {
    private CustomUnityPlayerActivity activity;
    private SupportServer server;
    private final ServerApiHelper api = ServerApiHelper.getInstance();
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        server = LocalSupport.start(activity);
        initWithKey("app-key");
        // Read after the identifier setting is written, and used as the key into the server's
        // per-device records.
        deviceId = AndroidIdentity.getUniqueIdentifier();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Re-initialising with a different key lets a test switch the app key the singleton uses.
     */
    private void initWithKey(String key) {
        Helpchatter.getInstance().init(activity, key, "Player One");
    }

    /** Makes the call and waits for its callback: {success, result}. */
    private Object[] call(Consumer<ServerApiHelper.ResultCallback> request) {
        // Synchronized because the callback may run on another thread while this thread polls;
        // only the first result is returned.
        List<Object[]> results = Collections.synchronizedList(new ArrayList<Object[]>());
        request.accept((success, result) -> results.add(new Object[] {success, result}));
        Loop.until(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void callsReachServerSignedAndAnswer() throws Exception {
        // A successful app-info call also marks the helper as connected.
        Object[] appInfo = call(api::getAppInfo);
        assertEquals(true, appInfo[0]);
        assertEquals("Maya", new JSONObject((String) appInfo[1]).getString("supportName"));
        assertTrue(api.isConnected());

        assertEquals(true, call(callback -> api.updateUser("{\"level\":3}", callback))[0]);
        // The server keeps the JSON string unchanged under the device's id.
        assertEquals("{\"level\":3}", server.userMetaData.get(deviceId));
        assertEquals(true, call(callback -> api.addFaqHelpfulVote(7, true, callback))[0]);
        Object[] faqs = call(api::getFaqDeviceInfo);
        // The vote for FAQ 7 appears as a helpful count of 1 on the first FAQ in the returned
        // list.
        assertEquals(1, new JSONObject((String) faqs[1]).getJSONArray("faqs").getJSONObject(0).getInt("helpful"));
        assertEquals(true, call(callback -> api.rateConversation(3, 1000L, callback))[0]);
        assertEquals("3", server.ratings.get(0).get("chatSurvey"));
        // The non-ASCII reply text checks that messages come back unchanged through
        // getNewMessages.
        server.supportReply(deviceId, "Merci Zoë — c'est réglé ✓", false);
        JSONObject newMessages = new JSONObject((String) call(callback -> api.getNewMessages(0, callback))[1]);
        assertEquals("Merci Zoë — c'est réglé ✓", newMessages.getJSONArray("messages").getJSONObject(0).getString("message"));
        assertEquals(true, call(callback -> api.getOldMessages(System.currentTimeMillis(), callback))[0]);

        // The event with an invalid JSON payload never reaches the server, so levelUp is the only
        // event recorded.
        api.addEvent("bad", "not json");
        api.addEvent("levelUp", "{\"level\":4}");
        // These calls take no callback, so their completion is detected by polling the server's
        // maps.
        api.linkDevice();
        api.openPush();
        Loop.until(() -> server.pushOpens.containsKey(deviceId) && server.pushLinks.containsKey(deviceId) && !server.events.isEmpty());
        assertEquals(1, server.events.size());
        assertEquals("levelUp", server.events.get(0).get("eventName"));
    }

    @Test
    public void wrongKeyFailsAndKnownNetworkErrorDisconnects() {
        // Under an unknown key the app-info call fails and no device data is written.
        initWithKey("other-key");
        assertEquals(false, call(api::getAppInfo)[0]);
        assertTrue(server.userMetaData.isEmpty());

        initWithKey("app-key");
        assertEquals(true, call(api::getAppInfo)[0]);
        // Once the server stops, the next call fails and the helper reports itself disconnected.
        server.close();
        assertEquals(false, call(api::getAppInfo)[0]);
        assertFalse(api.isConnected());
    }

    @Test
    public void deviceInfoCarriesDeviceDetails() throws Exception {
        // A separate empty-string instance, so the token must be judged empty by its content
        // rather than by reference; the payload then omits firebaseId.
        Helpchatter.getInstance().firebaseToken = new String("");
        assertEquals(true, call(api::sendDeviceInfoDefault)[0]);
        assertFalse(new JSONObject(server.userMetaData.get(deviceId)).has("firebaseId"));

        Helpchatter.getInstance().firebaseToken = "fcm-token";
        // The custom map is sent as a nested customMetaData object, next to device model, OS,
        // storage figures, app version, the hv field, player name and country.
        assertEquals(true, call(callback -> api.sendDeviceInfo(Collections.singletonMap("vip", "yes"), callback))[0]);
        JSONObject info = new JSONObject(server.userMetaData.get(deviceId));
        for (String key : new String[] {"deviceModel", "os", "freeSpace", "totalSpace"}) {
            assertTrue(key, info.has(key));
        }
        assertEquals("1.0", info.getString("appVersion"));
        assertEquals("1.0.8.8", info.getString("hv"));
        assertEquals("Player One", info.getString("name"));
        assertEquals("United States", info.getString("country"));
        assertEquals("fcm-token", info.getString("firebaseId"));
        assertEquals("yes", info.getJSONObject("customMetaData").getString("vip"));
    }
}
