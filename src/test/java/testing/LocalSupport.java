package testing;

import android.content.Context;

import com.alvolor.helpchatter.ServerApiHelper;
import com.alvolor.helpchatter.SocketIoHelper;
import com.alvolor.helpchatter.Utilities;

import java.io.IOException;

import localservers.SupportServer;

public final class LocalSupport {
    private LocalSupport() {}

    /**
     * Starts a support stand-in for the app key "app-key" and points every address setting of the
     * help chat at it, as a run must before Helpchatter.init.
     */
    public static SupportServer start(Context game) throws IOException {
        SupportServer server = new SupportServer(game.getPackageName(), "app-key", "agent-1", "Maya");
        ServerApiHelper.getInstance().setCustomBaseUrl(server.apiUrl());
        ServerApiHelper.getInstance().setPublicIpUrl(server.ipUrl());
        SocketIoHelper.getInstance().setServerUrl(server.chatUrl());
        Utilities.getInstance().setYoutubeOembedUrl(server.oembedUrl());
        return server;
    }
}
