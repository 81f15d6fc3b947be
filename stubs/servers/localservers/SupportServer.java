package localservers;

import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the help-chat support server: its REST side under apiUrl() and its Socket.IO
 * chat side at chatUrl() (netty-socketio, speaking socket.io-client 1.0.2's protocol). Each
 * request's or event's hash must be generateHashWithPrivateKey over its other parameters with the
 * app's key, for the app's bundle id, else a request gets 403 and an event is ignored. It stores
 * what it is sent and answers from what it stores; supportReply, supportTyping and supportState
 * act as the support agent. It also stands in for the public-address lookup (ipUrl(): the caller's
 * address) and YouTube's oEmbed lookup (oembedUrl(): a thumbnail it serves).
 */
public class SupportServer extends LocalHttpServer {
    private final String bundleId;
    private final String appKey;
    private final String supportId;
    private final String supportName;

    public final Map<String, String> userMetaData = new ConcurrentHashMap<String, String>();
    public final List<HashMap<String, String>> events = new CopyOnWriteArrayList<HashMap<String, String>>();
    public final List<HashMap<String, String>> ratings = new CopyOnWriteArrayList<HashMap<String, String>>();
    public final Map<String, int[]> faqVotes = new ConcurrentHashMap<String, int[]>();
    public final Map<String, String> pushLinks = new ConcurrentHashMap<String, String>();
    public final Map<String, Integer> pushOpens = new ConcurrentHashMap<String, Integer>();
    /** The address each device's socket info gave. */
    public final Map<String, String> socketAddresses = new ConcurrentHashMap<String, String>();
    /** Each device's conversation, oldest first, as the chat side stores it. */
    protected final Map<String, List<JSONObject>> conversations = new ConcurrentHashMap<String, List<JSONObject>>();

    public final Map<String, Integer> typingCounts = new ConcurrentHashMap<String, Integer>();
    public final Map<String, String> backgroundStates = new ConcurrentHashMap<String, String>();
    /** Uploaded media by file name, served under files/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<String, ByteArrayOutputStream>();
    private final Map<String, SocketIOClient> devices = new ConcurrentHashMap<String, SocketIOClient>();
    private final int chatPort;
    private SocketIOServer chat;
    private long lastTimestamp;

    public SupportServer(String bundleId, String appKey, String supportId, String supportName) throws IOException {
        this.bundleId = bundleId;
        this.appKey = appKey;
        this.supportId = supportId;
        this.supportName = supportName;
        try (ServerSocket socket = new ServerSocket(0)) {
            chatPort = socket.getLocalPort();
        }
        files.put("thumbnail.png", thumbnail());
        startChat();
    }

    public String apiUrl() {
        return baseUrl() + "api";
    }

    public String chatUrl() {
        return "http://127.0.0.1:" + chatPort;
    }

    public String ipUrl() {
        return baseUrl() + "ip";
    }

    public String oembedUrl() {
        return baseUrl() + "oembed";
    }

    /** A plain 48x27 PNG: the thumbnail of every video the oEmbed side is asked about. */
    private static byte[] thumbnail() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(48, 27, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** Starts the chat side on its port (again, after stopChat). */
    public void startChat() {
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(chatPort);
        // Lets startChat bind the port again while closed connections still hold it.
        configuration.getSocketConfig().setReuseAddress(true);
        // netty-socketio 1.7 puts each binary attachment into the event's JSON as base64 with line
        // breaks, which its parser must be told to accept.
        configuration.setJsonSupport(new JacksonJsonSupport() {
            @Override
            protected void init(ObjectMapper objectMapper) {
                super.init(objectMapper);
                objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
            }
        });
        chat = new SocketIOServer(configuration);
        chat.addEventListener("socketInfo", Map.class, (client, data, ack) ->
                onDeviceEvent(client, data, () -> socketAddresses.put(String.valueOf(data.get("deviceId")), String.valueOf(data.get("ipAddress")))));
        chat.addEventListener("typing", Map.class, (client, data, ack) ->
                onDeviceEvent(client, data, () -> typingCounts.merge(String.valueOf(data.get("deviceId")), 1, Integer::sum)));
        chat.addEventListener("deviceBackgroundState", Map.class, (client, data, ack) ->
                onDeviceEvent(client, data, () -> backgroundStates.put(String.valueOf(data.get("deviceId")), String.valueOf(data.get("isBackground")))));
        chat.addEventListener("message", Map.class, this::onMessage);
        chat.start();
    }

    public void stopChat() {
        chat.stop();
    }

    @Override
    public void close() {
        super.close();
        chat.stop();
    }

    /** The event's fields as text, without the binary media (which the hash does not cover). */
    private static HashMap<String, String> strings(Map<?, ?> data) {
        HashMap<String, String> params = new HashMap<String, String>();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            params.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        params.remove("binaryImage");
        params.remove("binaryVideo");
        return params;
    }

    private void onDeviceEvent(SocketIOClient client, Map<?, ?> data, Runnable store) {
        if (signed(strings(data))) {
            devices.put(String.valueOf(data.get("deviceId")), client);
            store.run();
        }
    }

    private synchronized long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    /**
     * A text, an image in one part, or one chunk of binary media. Chunks are acked receiveNext
     * until progressState 3; the whole file is then stored and its URL goes in the message.
     */
    private void onMessage(SocketIOClient client, Map<?, ?> data, AckRequest ack) throws Exception {
        HashMap<String, String> params = strings(data);
        if (!signed(params)) return;
        String deviceId = params.get("deviceId");
        devices.put(deviceId, client);
        Object binary = data.containsKey("binaryImage") ? data.get("binaryImage") : data.get("binaryVideo");
        String url = null;
        if (binary != null) {
            String upload = deviceId + "-" + params.get("sid");
            uploads.computeIfAbsent(upload, key -> new ByteArrayOutputStream()).write(Base64.getMimeDecoder().decode((String) binary));
            if (params.containsKey("progressState") && !"3".equals(params.get("progressState"))) {
                ack.sendAckData(Collections.singletonMap("receiveNext", true));
                return;
            }
            String name = upload + "." + (data.containsKey("binaryImage") ? params.get("imageType") : params.get("videoType"));
            files.put(name, uploads.remove(upload).toByteArray());
            url = baseUrl() + "files/" + name;
        }
        JSONObject message = new JSONObject().put("sid", Long.parseLong(params.get("sid"))).put("message", params.get("message"))
                .put("sender", params.get("userName")).put("timestamp", nextTimestamp()).put("source", 0);
        if (url != null) message.put(data.containsKey("binaryImage") ? "image" : "video", url);
        conversation(deviceId).add(message);
        ack.sendAckData(toMap(message));
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    /** The support agent's reply, stored in the device's conversation and sent to it live. */
    public void supportReply(String deviceId, String text, boolean askRating) throws JSONException {
        long timestamp = nextTimestamp();
        JSONObject message = new JSONObject().put("sid", timestamp).put("message", text).put("sender", supportName)
                .put("timestamp", timestamp).put("source", 1);
        if (askRating) message.put("askRating", 1);
        conversation(deviceId).add(message);
        sendToDevice(deviceId, "message", toMap(message));
    }

    public void supportTyping(String deviceId) {
        sendToDevice(deviceId, "typing", Collections.singletonMap("userName", supportName));
    }

    public void supportState(String deviceId, String state) {
        sendToDevice(deviceId, "changeState", Collections.singletonMap("state", state));
    }

    /** True once the device has introduced itself on the chat side. */
    public boolean isOnline(String deviceId) {
        return devices.containsKey(deviceId);
    }

    private void sendToDevice(String deviceId, String event, Object data) {
        SocketIOClient client = devices.get(deviceId);
        if (client != null) client.sendEvent(event, data);
    }

    /** True when params carry the app's bundle id and a hash over the rest signed with its key. */
    protected boolean signed(Map<String, String> params) {
        HashMap<String, String> unsigned = new HashMap<String, String>(params);
        String hash = unsigned.remove("hash");
        return bundleId.equals(params.get("bundleId")) && KaServerUtils.generateHashWithPrivateKey(unsigned, appKey).equals(hash);
    }

    public List<JSONObject> conversation(String deviceId) {
        return conversations.computeIfAbsent(deviceId, id -> new CopyOnWriteArrayList<JSONObject>());
    }

    @Override
    protected Answer answer(String path, HashMap<String, String> form, String caller) {
        return path.equals("/ip") ? new Answer(200, caller) : answer(path, form);
    }

    @Override
    protected Answer answer(String path, HashMap<String, String> form) {
        if (path.equals("/oembed")) {
            return new Answer(200, "{\"thumbnail_url\":\"" + baseUrl() + "files/thumbnail.png\"}");
        }
        if (path.startsWith("/files/")) {
            byte[] file = files.get(path.substring("/files/".length()));
            return file == null ? new Answer(404, "") : new Answer(200, file);
        }
        if (!signed(form)) {
            return new Answer(403, "{\"status\":\"error\",\"error\":\"wrong hash\"}");
        }
        String deviceId = form.get("deviceId");
        JSONObject answer = new JSONObject();
        try {
            answer.put("status", "ok");
            switch (path.replaceFirst("^/api/", "")) {
                case "deviceChat/ratingConversation":
                    ratings.add(form);
                    break;
                case "deviceFaq/addHelpfulVote":
                    faqVotes.computeIfAbsent(form.get("appFaqId"), id -> new int[2])["1".equals(form.get("state")) ? 0 : 1]++;
                    break;
                case "deviceChat/getNewMessages":
                    answer.put("messages", messages(deviceId, Long.parseLong(form.get("startTimestamp")), Long.MAX_VALUE, Integer.MAX_VALUE));
                    break;
                case "deviceChat/getOldMessages":
                    answer.put("messages", messages(deviceId, Long.MIN_VALUE, Long.parseLong(form.get("timestamp")), 10));
                    break;
                case "deviceApp/getAppInfo":
                    answer.put("bundleId", bundleId).put("supportId", supportId).put("supportName", supportName);
                    break;
                case "user/updateUser":
                    userMetaData.put(deviceId, form.get("metaData"));
                    break;
                case "deviceEvent/addEvent":
                    events.add(form);
                    break;
                case "deviceFaq/getFaqDeviceInfo":
                    JSONArray faqs = new JSONArray();
                    for (Map.Entry<String, int[]> faq : faqVotes.entrySet()) {
                        faqs.put(new JSONObject().put("appFaqId", faq.getKey()).put("helpful", faq.getValue()[0]).put("notHelpful", faq.getValue()[1]));
                    }
                    answer.put("faqs", faqs);
                    break;
                case "devicePush/linkDevice":
                    pushLinks.put(deviceId, form.get("isPushEnabled"));
                    break;
                case "devicePush/openPush":
                    pushOpens.merge(deviceId, 1, Integer::sum);
                    break;
                default:
                    return new Answer(404, "{\"status\":\"error\",\"error\":\"unknown route\"}");
            }
        } catch (JSONException e) {
            return new Answer(500, "{\"status\":\"error\"}");
        }
        return new Answer(200, answer.toString());
    }

    /** The device's messages with after < timestamp < before, at most limit of the newest, oldest first. */
    private JSONArray messages(String deviceId, long after, long before, int limit) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject message : conversation(deviceId)) {
            long timestamp = message.optLong("timestamp");
            if (timestamp > after && timestamp < before) {
                found.add(message);
            }
        }
        return new JSONArray(found.subList(Math.max(0, found.size() - limit), found.size()));
    }
}
