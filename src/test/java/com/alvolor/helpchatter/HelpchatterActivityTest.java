package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.widget.EditText;

import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.security.AndroidIdentity;

import localservers.SupportServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testing.Loop;

@RunWith(RobolectricTestRunner.class)
public class HelpchatterActivityTest {
    private final MessageManager manager = MessageManager.getInstance();
    private CustomUnityPlayerActivity game;
    private SupportServer server;
    private String deviceId;
    private ActivityController<HelpchatterActivity> screen;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = new SupportServer(game.getPackageName(), "app-key", "agent-1", "Maya");
        ServerApiHelper.getInstance().setCustomBaseUrl(server.apiUrl());
        SocketIoHelper.getInstance().setServerUrl(server.chatUrl());
        Helpchatter.getInstance().init(game, "app-key", "Player One");
        deviceId = AndroidIdentity.getUniqueIdentifier();
        UserDefaults.putInt("hcMsgCount", 0);
        UserDefaults.putInt("hcMsgUnsentCount", 0);
        UserDefaults.synchronize();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        server.close();
    }

    private HelpchatterActivity open() {
        screen = Robolectric.buildActivity(HelpchatterActivity.class).setup();
        Loop.until(() -> SocketIoHelper.getInstance().connected);
        return screen.get();
    }

    private ChatMessage last() {
        return manager.messages.get(manager.messages.size() - 1);
    }

    private void type(HelpchatterActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.message_input)).setText(text);
        activity.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void sentTextIsAcknowledgedAndKept() {
        HelpchatterActivity activity = open();
        type(activity, "Hello support");
        Loop.until(() -> !last().isPending());
        assertEquals("Hello support", server.conversation(deviceId).get(0).optString("message"));
        assertTrue(last().getStatusLabel().matches("\\d{1,2}:\\d{2} [AP]M"));

        screen.pause().stop().destroy();
        screen = null;
        open();
        assertEquals("Hello support", last().getMessage());
        assertFalse(last().isPending());
    }
}
