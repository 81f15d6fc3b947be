/*
 * Keeps one Socket.IO websocket to the chat server and sends signed chat events over it.
 * setUserInfo supplies the identity every payload carries, connect creates the socket with only
 * the connect listener, and setListeners then attaches the receive handlers. Each payload gets a
 * hash from Utilities.signParams over its text fields before any binary data is added. The public
 * connected flag gates every send except sendSocketInfo, and within this class only disconnect
 * changes it. Media of 4096 bytes or more go out in chunks, each waiting for the server's
 * acknowledgement before the next is sent.
 */
package com.alvolor.helpchatter;

import android.util.Log;

import com.alvolor.unityplugins.security.AndroidIdentity;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;


public class SocketIoHelper {

    /**
     * Identity fields set by setUserInfo and put into every payload; they are null until it runs.
     */
    private String userName;
    private String deviceId;
    private String bundleId;
    private Emitter.Listener connectListener;
    private Emitter.Listener typingListener;
    private Emitter.Listener stateListener;
    private Emitter.Listener reconnectListener;
    private Emitter.Listener disconnectListener;
    private Emitter.Listener messageListener;
    /**
     * When empty, connect uses the built-in server address.
     */
    private String serverUrl = "";
    private static SocketIoHelper instance;
    private Socket socket;
    public boolean connected = false;
    /**
     * Static, so the throttle is shared by all instances; 0 means no typing event has been sent
     * yet.
     */
    private static long lastTypingTimestamp;

    // binary tricks
    private static final int BinaryChunkSize = 4096;
    /**
     * Name of the field that carries the bytes of the current chunked transfer; each chunk of that
     * transfer reads it when the chunk is built.
     */
    private String binaryKey;

    public static SocketIoHelper getInstance() {
        if (instance == null)
            instance = new SocketIoHelper();

        return instance;
    }

    public SocketIoHelper() {
    }

    public void setServerUrl(String url)
    {
        this.serverUrl = url;
    }

    public void setUserInfo(String bundleId, String userName) {
        this.bundleId = bundleId;
        this.userName = userName;
        this.deviceId = AndroidIdentity.getUniqueIdentifier();
    }

    /**
     * Sent whenever a socket exists, even while connected is false, and emit errors are logged
     * only while connected. The IP address is empty until ServerApiHelper's lookup has answered.
     */
    public void sendSocketInfo() {
        JSONObject params = new JSONObject();
        try {
            params.put("bundleId", bundleId);
            params.put("deviceId", deviceId);
            params.put("userName", userName);
            params.put("ipAddress",ServerApiHelper.getInstance().getIpAddress());
            params.put("hash", Utilities.getInstance().signParams(params));
        } catch (JSONException e) {
            Log.e("Helpchatter", "sendSocketInfo error:" + e.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","sendSocketInfo error",e);
        }

        try {
            if (this.socket != null)
                this.socket.emit("socketInfo", params);
        } catch (Exception ex) {
            if(connected) {
                Log.e("Helpchatter", "sendSocketInfo emit error:" + ex.getMessage());
                Utilities.getInstance().logError("SocketIoHelper","sendSocketInfo emit error",ex);
            }
        }
    }

    /**
     * Sends at most one typing event per 2000 ms. Calls at 10000, 11500 and 12600 send only at
     * 10000 and 12600, since 1500 is not above 2000. The timestamp advances even when sendTyping
     * then drops the event because there is no connection.
     */
    public void sendTypingThrottled()
    {
        if(lastTypingTimestamp == 0 ||  System.currentTimeMillis() - lastTypingTimestamp > 2000)
        {
            lastTypingTimestamp = System.currentTimeMillis();
            sendTyping();
        }
    }

    public void sendTyping() {
        JSONObject params = new JSONObject();
        try {
            params.put("bundleId", bundleId);
            params.put("deviceId", deviceId);
            params.put("userName", userName);
            params.put("hash", Utilities.getInstance().signParams(params));
        } catch (JSONException e) {
            Log.e("Helpchatter", "sendTyping error:" + e.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","sendTyping error",e);
        }

        try {
            if (this.socket != null && this.connected) {
                this.socket.emit("typing", params);
            }
        } catch (Exception ex) {
            Log.e("Helpchatter", "sendTyping emit error:" + ex.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","sendTyping emit error",ex);
        }
    }

    /**
     * Does nothing, and never calls ack, unless a socket exists and connected is true;
     * attachment.data must then be non-null. Data under 4096 bytes go in one message, and anything
     * larger starts the chunked transfer at chunk 0 with progress state 1.
     */
    public void sendImage(long sid, MediaAttachment attachment, StatusListener progress,Ack ack) {
        JSONObject params = new JSONObject();
        try {
            params.put("sid", sid);
            params.put("bundleId", bundleId);
            params.put("deviceId", deviceId);
            params.put("userName", userName);
            params.put("message", "(photo)");
            params.put("imageType", attachment.extension);
        } catch (JSONException e) {
            Log.e("Helpchatter", "sendImage error:" + e.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","sendImage error",e);
        }

        if (this.socket != null && this.connected) {
            byte[] bytes = attachment.data;

            if (bytes.length < BinaryChunkSize) {
                // simple message
                try {
                    // The hash is taken before the bytes are added, so it covers only the text
                    // fields.
                    params.put("hash", Utilities.getInstance().signParams(params));
                    params.put("binaryImage", bytes);
                    socket.emit("message",params,ack);
                } catch (Exception e) {
                    Log.e("Helpchatter", "sendImage emit error:" + e.getMessage());
                    Utilities.getInstance().logError("SocketIoHelper","sendImage emit error",e);
                }
            } else {
                binaryKey = "binaryImage";
                sendBinaryChunk(params, bytes, 1, 0, progress,ack);
            }
        }
    }

    /**
     * Same flow as sendImage, using the video type and the binaryVideo field.
     */
    public void sendVideo(long sid, MediaAttachment attachment, StatusListener progress,Ack ack) {
        JSONObject params = new JSONObject();
        try {
            params.put("sid", sid);
            params.put("bundleId", bundleId);
            params.put("deviceId", deviceId);
            params.put("userName", userName);
            params.put("message", "(video)");
            params.put("videoType", attachment.extension);
        } catch (JSONException e) {
            Log.e("Helpchatter", "sendVideo error:" + e.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","sendVideo error",e);
        }

        if (this.socket != null && this.connected) {
            byte[] bytes = attachment.data;

            if (bytes.length < BinaryChunkSize) {
                // simple message
                try {
                    params.put("hash", Utilities.getInstance().signParams(params));
                    params.put("binaryVideo", bytes);
                    socket.emit("message",params,ack);
                } catch (Exception e) {
                    Log.e("Helpchatter", "sendVideo emit error:" + e.getMessage());
                    Utilities.getInstance().logError("SocketIoHelper","sendVideo emit error",e);
                }
            } else {
                binaryKey = "binaryVideo";
                sendBinaryChunk(params, bytes, 1, 0, progress,ack);
            }
        }
    }

    /**
     * offset counts chunks, not bytes. progressState is 1 for the first chunk, 2 for middle ones
     * and 3 for the last. For 10000 bytes, chunk 0 covers 0 to 4096 and reports 40%, and chunk 1
     * covers 4096 to 8192 and reports 81%. Chunk 2 clips its end from 12288 to 10000, becomes
     * state 3 and reports 100%. Exactly 4096 bytes send a single chunk with state 3.
     */
    private void sendBinaryChunk(JSONObject params, byte[] bytes, int progressState, int offset, StatusListener progress,Ack ack) {
        try {
            if (this.socket != null && this.connected) {
                int start = offset * BinaryChunkSize;
                int end = (offset + 1) * BinaryChunkSize;

                // last message
                if (end >= bytes.length) {
                    progressState = 3;
                    end = bytes.length;
                }

                params.put("progressState", progressState);
                // Each chunk is signed over the text fields plus its own progressState.
                // sendNextChunk removes the previous hash and bytes first, so the next signature
                // is computed without them.
                params.put("hash", Utilities.getInstance().signParams(params));

                byte[] chunkData = Arrays.copyOfRange(bytes, start, end);
                params.put(binaryKey,chunkData);

                if (progress != null)
                {
                    int percent = (int)Math.floor((float)end / (float)bytes.length * 100f);
                    progress.onStatusChanged(percent + "%",progressState == 3);
                }

                // The reply decides the next step: receiveNext true schedules the next chunk on
                // the current activity's UI thread, and any other reply goes to the caller's ack.
                // With no current activity, the next chunk is not sent and ack is not called.
                socket.emit("message", new JSONObject[]{params}, args ->
                {
                    // Replies arriving after disconnect are dropped.
                    if (this.socket == null || !this.connected)
                        return;

                    JSONObject receivedData = (JSONObject) args[0];

                    try {
                        if (receivedData.has("receiveNext") && receivedData.getBoolean("receiveNext")) {
                            // start sending of next chunk of the same message
                            if(HelpchatterActivity.getCurrentActivity() != null) {
                                HelpchatterActivity.getCurrentActivity().runOnUiThread(() -> sendNextChunk(params, bytes, offset, progress,ack));
                            }
                        } else {
                            // no more chunks
                            // return to normal message flow
                            ack.call(args);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Helpchatter", "sendBinaryDataByProgress emit error:" + e.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","sendBinaryDataByProgress emit error",e);
        }
    }

    /**
     * Moves to the next chunk index with state 2; sendBinaryChunk turns it into 3 when that chunk
     * reaches the end.
     */
    private void sendNextChunk(JSONObject params, byte[] bytes, int offset, StatusListener statusListener, Ack ack) {
        params.remove(binaryKey);
        params.remove("hash");
        sendBinaryChunk(params, bytes, 2, offset + 1, statusListener,ack);
    }

    /**
     * Sent only while a socket exists and connected is true; otherwise the message is dropped
     * without a log and ack is never called.
     */
    public void sendMessage(long sid, String message,Ack ack) {
        JSONObject params = new JSONObject();
        try {
            params.put("sid", sid);
            params.put("bundleId", bundleId);
            params.put("deviceId", deviceId);
            params.put("userName", userName);
            params.put("message", message);
            params.put("hash", Utilities.getInstance().signParams(params));
        } catch (JSONException e) {
            Log.e("Helpchatter", "sendMessage error:" + e.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","sendMessage error",e);
        }

        try {
            if (this.socket != null && this.connected)
                this.socket.emit("message", params,ack);
        } catch (Exception ex) {
            Log.e("Helpchatter", "sendMessage emit error:" + ex.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","sendMessage emit error",ex);
        }
    }

    /**
     * Checks for an image first, using the stored attachment or one rebuilt from the item's image
     * data. Next it sends a ready attachment as video, and otherwise the text. The item's server
     * id becomes sid.
     */
    public void sendMessageItem(ChatMessage item,StatusListener progress, Ack ack) {
        if (item.hasImage()) {
            MediaAttachment attachment = item.getAttachment();
            if (attachment == null)
                attachment = MediaAttachment.fromChatItem(item);

            sendImage(item.getServerId(), attachment, progress, ack);
        }
        else
            if(item.hasReadyAttachment())
            {
                sendVideo(item.getServerId(), item.getAttachment(), progress, ack);
            }
            else {
                sendMessage(item.getServerId(), item.getMessage(), ack);
        }
    }

    /**
     * Reconnects up to 30 times with delays from 10000 to 15000 ms, using the websocket transport
     * only. Only the connect listener is attached here; the rest come from setListeners, which
     * needs this socket.
     */
    public void connect(Emitter.Listener connectListener) {
        this.connectListener = connectListener;
        try {
            IO.Options options = new IO.Options();
            options.reconnection = true;
            options.reconnectionAttempts = 30;
            options.reconnectionDelay = 10000L;
            options.reconnectionDelayMax = 15000L;
            options.transports = new String[]{"websocket"};
            socket = IO.socket(!serverUrl.isEmpty()?serverUrl:"https://www.support-service.example", options);
            socket.on(Socket.EVENT_CONNECT, connectListener);
            socket.connect();
        } catch (Exception e) {
            Log.e("Helpchatter", "connect error:" + e.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","connect error",e);
        }
    }

    /**
     * The listeners are stored so that disconnect can detach them. If connect has not created a
     * socket, the registration fails and is only logged.
     */
    public void setListeners(Emitter.Listener messageListener, Emitter.Listener typingListener, Emitter.Listener stateListener, Emitter.Listener disconnectListener, Emitter.Listener reconnectListener) {
        this.messageListener = messageListener;
        this.typingListener = typingListener;
        this.stateListener = stateListener;
        this.disconnectListener = disconnectListener;
        this.reconnectListener = reconnectListener;

        try {
            this.socket.on("message", this.messageListener);
            this.socket.on("typing", this.typingListener);
            this.socket.on("changeState", this.stateListener);
            this.socket.on(Socket.EVENT_DISCONNECT, this.disconnectListener);
            this.socket.on(Socket.EVENT_RECONNECT, this.reconnectListener);
        } catch (Exception e) {
            Log.e("Helpchatter", "setListener error:" + e.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","setListener error",e);
        }
    }

    /**
     * Clears connected first, so chunk replies still in flight are ignored. It then detaches every
     * listener and drops the socket, so later sends do nothing until connect runs again.
     */
    public void disconnect() {
        this.connected = false;
        if (this.socket != null) {
            this.socket.off(Socket.EVENT_CONNECT, this.connectListener);
            this.socket.off("message", this.messageListener);
            this.socket.off("typing", this.typingListener);
            this.socket.off("changeState", this.stateListener);
            this.socket.off(Socket.EVENT_RECONNECT, this.reconnectListener);

            this.socket.disconnect();
            this.socket.off(Socket.EVENT_DISCONNECT, this.disconnectListener);

            this.socket = null;
        }
    }

    /**
     * isBackground carries the flag as a JSON boolean; the event is dropped unless connected.
     */
    public void sendBackgroundState(boolean background) {
        JSONObject params = new JSONObject();
        try {
            params.put("bundleId", bundleId);
            params.put("deviceId", deviceId);
            params.put("userName", userName);
            params.put("isBackground", background);
            params.put("hash", Utilities.getInstance().signParams(params));
        } catch (JSONException e) {
            Log.e("Helpchatter", "sendBackgroundState error:" + e.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","sendBackgroundState error",e);
        }

        try {
            if (this.socket != null && this.connected)
                this.socket.emit("deviceBackgroundState", params);
        } catch (Exception ex) {
            Log.e("Helpchatter", "sendBackgroundState emit error:" + ex.getMessage());
            Utilities.getInstance().logError("SocketIoHelper","sendBackgroundState emit error",ex);
        }
    }
    /**
     * Affects only payloads built afterwards.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }
}
