package localservers;

import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the help-chat support server: its REST side under apiUrl(). Each request's hash
 * must be generateHashWithPrivateKey over its other parameters with the app's key, for the app's
 * bundle id, else the answer is 403. It stores what it is sent and answers from what it stores.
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
    /** Each device's conversation, oldest first, as the chat side stores it. */
    protected final Map<String, List<JSONObject>> conversations = new ConcurrentHashMap<String, List<JSONObject>>();

    public SupportServer(String bundleId, String appKey, String supportId, String supportName) throws IOException {
        this.bundleId = bundleId;
        this.appKey = appKey;
        this.supportId = supportId;
        this.supportName = supportName;
    }

    public String apiUrl() {
        return baseUrl() + "api";
    }

    /** True when params carry the app's bundle id and a hash over the rest signed with its key. */
    protected boolean signed(Map<String, String> params) {
        HashMap<String, String> unsigned = new HashMap<String, String>(params);
        String hash = unsigned.remove("hash");
        return bundleId.equals(params.get("bundleId")) && KaServerUtils.generateHashWithPrivateKey(unsigned, appKey).equals(hash);
    }

    protected List<JSONObject> conversation(String deviceId) {
        return conversations.computeIfAbsent(deviceId, id -> new CopyOnWriteArrayList<JSONObject>());
    }

    @Override
    protected Answer answer(String path, HashMap<String, String> form) {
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
