/*
 * Signs and posts requests to the support backend's REST endpoints and reports each result through
 * a ResultCallback. init must run first: it picks the base URL, stores the bundle id, device id,
 * secret and user name that every request uses, configures HttpClient and starts the public-IP
 * lookup. Each request method builds a parameter map, adds a hash computed from the other entries
 * and the secret, and passes it to postRequest, which sends it with the callback as the request's
 * tag. onResponse receives that tag back and sends status 200 to handleSuccess and everything else
 * to handleFailure; both keep the shared connected flag up to date.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.alvolor.unityplugins.security.AndroidIdentity;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.base.core.network.HttpClient;

public class ServerApiHelper implements HttpClient.ResponseListener {

    private String userName;
    private String ipAddress = "";

    private static ServerApiHelper instance;
    private String secretKey;
    private String bundleId;
    private String deviceId;
    private Context context;
    /**
     * Starts false. Any 200 response sets it true, and only a failure matching a known network
     * error sets it false, so other failures leave it unchanged.
     */
    private boolean connected;

    /**
     * Read only by init, so setCustomBaseUrl has effect only when called before it.
     */
    private String customBaseUrl = "";
    private String publicIpUrl = "https://api.ipify.org";
    private RequestQueue queue;
    private String baseUrl;

    /**
     * Substrings looked for in the text of a failed request's error. init appends them on each
     * call, and repeated entries do not change whether an error matches.
     */
    private List<String> knownNetworkErrors = new ArrayList<>();
    /**
     * Holds only the most recently posted request URL with its query, which handleFailure puts in
     * its log.
     */
    private String lastRequestUrl = "";
    private void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public static ServerApiHelper getInstance() {
        if (instance == null)
            instance = new ServerApiHelper();

        return instance;
    }

    /**
     * Empty until the lookup started by init answers; a failed lookup leaves it as it was.
     */
    public String getIpAddress()
    {
        return ipAddress;
    }


    public void rateConversation(int chatSurvey,long messageTime, ResultCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("messageTime", String.valueOf(messageTime));
        params.put("chatSurvey", String.valueOf(chatSurvey));
        // The hash is computed before it is put, so it covers exactly the entries above, and any
        // parameter added after this line would travel unsigned. The same order holds in every
        // request method here.
        params.put("hash", KaServerUtils.generateHashWithPrivateKey(params,secretKey));

        postRequest(params, "deviceChat/ratingConversation",callback);
    }

    public void addFaqHelpfulVote(int appFAQId, boolean itemHelpful, ResultCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("appFaqId", String.valueOf(appFAQId));
        params.put("state", (itemHelpful) ? "1" : "0");
        params.put("hash", KaServerUtils.generateHashWithPrivateKey(params,secretKey));

        postRequest(params, "deviceFaq/addHelpfulVote",callback);
    }

    public void getNewMessages(long startTimestamp,ResultCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("startTimestamp", String.valueOf(startTimestamp));
        params.put("hash", KaServerUtils.generateHashWithPrivateKey(params,secretKey));

        postRequest(params, "deviceChat/getNewMessages",callback);
    }

    /**
     * Must run before any request, since the requests read bundleId, deviceId, secretKey and
     * baseUrl from the fields set here.
     */
    public void init(Context context, String bundleId, String secretKey, String userName)
    {
        this.baseUrl = "https://www.support-service.example/api";
        if(!customBaseUrl.isEmpty())
        {
            baseUrl = customBaseUrl;
        }

        this.context = context;
        this.bundleId = bundleId;
        this.deviceId = AndroidIdentity.getUniqueIdentifier();
        this.secretKey = secretKey;
        this.userName = userName;

        HttpClient.initialize();
        HttpClient.setTimeout(10);
        HttpClient.setRetryPolicy(2, 10);
        // Runs after context is stored, because the lookup's Volley queue is created from it.
        fetchPublicIp();
        knownNetworkErrors.add("Unable to resolve host");
        knownNetworkErrors.add("Failed to connect to www.support-service.example");
        knownNetworkErrors.add("Connection timed out");
        knownNetworkErrors.add("Software caused connection abort");
        knownNetworkErrors.add("Connection closed by peer");
        knownNetworkErrors.add("Connection reset by peer");
        knownNetworkErrors.add("Connection refused");
        knownNetworkErrors.add("Network is unreachable");
        knownNetworkErrors.add("Cannot retry due to connection time");
        knownNetworkErrors.add("No route to host");
        knownNetworkErrors.add("com.android.volley.TimeoutError");
    }

    private void handleSuccess(ResultCallback callback, String response) {
        connected = true;
        if (callback != null)
            callback.onResult(true, response);
    }

    /**
     * Sets connected to false when the error text contains a known network error, for example one
     * mentioning Unable to resolve host. Any other error is logged with the last request URL and
     * leaves connected unchanged. The callback, when given, receives false and the error's
     * localized message.
     */
    private void handleFailure(ResultCallback callback, Throwable error) {
        Log.e("Helpchatter", "Request failed: " + error);
        boolean isKnownNetworkError = false;
        for (int i = 0; i < knownNetworkErrors.size(); i++) {
            String knownError = knownNetworkErrors.get(i);
            if(error.toString().contains(knownError))
            {
                connected = false;
                isKnownNetworkError = true;
                break;
            }
        }
        if (!isKnownNetworkError){
            Utilities.getInstance().logInfo("ServerApiHelper.handleRequestFailure", "reproUrl=" + lastRequestUrl + ",error=" + error);
        }
        if (callback != null){
            callback.onResult(false, error.getLocalizedMessage());
        }
    }

    /**
     * Signed with bundleId alone; no device id is sent.
     */
    public void getAppInfo(ResultCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("hash", KaServerUtils.generateHashWithPrivateKey(params,secretKey));

        postRequest(params, "deviceApp/getAppInfo",callback);
    }

    public void setCustomBaseUrl(String url)
    {
        this.customBaseUrl = url;
    }

    /** Where init asks for the device's public address; it has to come before init too. */
    public void setPublicIpUrl(String url)
    {
        this.publicIpUrl = url;
    }

    /**
     * metaData is posted as given; sendDeviceInfo passes JSON text here.
     */
    public void updateUser(String metaData, ResultCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("metaData", metaData);
        params.put("hash", KaServerUtils.generateHashWithPrivateKey(params,secretKey));

        postRequest(params, "user/updateUser",callback);
    }

    /**
     * metaData must parse as JSON; otherwise the exception is printed, the event is dropped and
     * nothing is posted. There is no callback, so the result is never reported.
     */
    public void addEvent(String eventName, String metaData)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("eventName", eventName);
        try {
            JSONObject object = new JSONObject(metaData);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        params.put("metaData", metaData);
        params.put("hash", KaServerUtils.generateHashWithPrivateKey(params, secretKey));

        postRequest(params, "deviceEvent/addEvent",null);
    }

    /**
     * The map becomes a JSON object, so an entry level=3 is posted as metaData {"level":"3"}, and
     * a null map posts {}. Like addEvent, it reports no result.
     */
    public void addEventWithData(String eventName, Map<String, String> eventData)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("eventName", eventName);

        JSONObject object;

        try
        {
            object = new JSONObject();
            if (eventData != null)
            {
                for (Map.Entry<String, String> entry : eventData.entrySet()) {
                    object.put(entry.getKey(), entry.getValue());
                }
            }
            params.put("metaData", object.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }

        params.put("hash", KaServerUtils.generateHashWithPrivateKey(params, secretKey));

        postRequest(params, "deviceEvent/addEvent",null);
    }

    /**
     * Collects device details into one JSON object and posts its text through updateUser. A
     * JSONException while filling the base fields stops adding the rest of them, but the object is
     * still sent. An unknown package leaves appVersion empty. Requires context, so init must have
     * run.
     */
    public void sendDeviceInfo(Map<String, String> metaData, ResultCallback callback)
    {
        String deviceModel = android.os.Build.MODEL;
        // For release 14 and SDK level 34 this gives 14_34.
        String os = "" + android.os.Build.VERSION.RELEASE + "_" + android.os.Build.VERSION.SDK_INT;
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("deviceModel", deviceModel);
            deviceInfo.put("os", os);
            deviceInfo.put("appVersion", appVersion);
            deviceInfo.put("hv", "1.0.8.8");
            deviceInfo.put("name", userName);
            deviceInfo.put("country", Utilities.getInstance().getCountryName());
            String[] storage = Utilities.getInstance().getStorageSizes();
            deviceInfo.put("freeSpace",storage[0]);
            deviceInfo.put("totalSpace",storage[1]);
            deviceInfo.put("debug", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Custom entries are nested under customMetaData rather than placed beside the base
        // fields, so they cannot overwrite them.
        if(metaData != null)
        {
            JSONObject customMetaData = new JSONObject();
            try
            {
                for (Map.Entry<String, String> entry : metaData.entrySet())
                {
                    customMetaData.put(entry.getKey(), entry.getValue());
                }

                deviceInfo.put("customMetaData", customMetaData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if(!"".equals(Helpchatter.getInstance().firebaseToken))
        {
            try
            {
                deviceInfo.put("firebaseId", Helpchatter.getInstance().firebaseToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateUser(deviceInfo.toString(), callback);
    }

    /**
     * Same as sendDeviceInfo with no custom metadata.
     */
    public void sendDeviceInfoDefault(ResultCallback callback)
    {
        sendDeviceInfo(null, callback);
    }

    /**
     * Affects only device info sent afterwards.
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void getFaqDeviceInfo(ResultCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("hash", KaServerUtils.generateHashWithPrivateKey(params,secretKey));

        postRequest(params, "deviceFaq/getFaqDeviceInfo",callback);
    }

    public void getOldMessages(long timestamp, ResultCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("timestamp", String.valueOf(timestamp));
        params.put("hash", KaServerUtils.generateHashWithPrivateKey(params,secretKey));

        postRequest(params, "deviceChat/getOldMessages",callback);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Builds the full URL with its query only for logging and for handleFailure; the request
     * itself goes to the bare endpoint URL, with params handed to HttpClient. The callback,
     * possibly null, is passed as the tag that comes back in onResponse.
     */
    private void postRequest(HashMap<String, String> params, String endpoint,ResultCallback callback)
    {

        lastRequestUrl = Utilities.getInstance().appendQuery(params,baseUrl + "/" + endpoint);

        Utilities.getInstance().onMessage("reproUrl = " + lastRequestUrl);
        HttpClient.sendRequest(baseUrl+"/"+endpoint,
                false,
                params,
                callback,
                this);
    }

    public void linkDevice()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        // Reflects what notificationsEnabled returns at the moment of the call.
        params.put("isPushEnabled", Utilities.getInstance().notificationsEnabled(context) ? "1" : "0");
        params.put("hash", KaServerUtils.generateHashWithPrivateKey(params,secretKey));

        postRequest(params, "devicePush/linkDevice",null);
    }

    public void openPush()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId",deviceId);
        params.put("hash", KaServerUtils.generateHashWithPrivateKey(params,secretKey));

        postRequest(params,"devicePush/openPush",null);
    }

    /**
     * The response body becomes ipAddress through setIpAddress. No error listener is given, so a
     * failed lookup changes nothing.
     */
    public void fetchPublicIp()
    {
        // One queue, made on the first lookup, serves the lookup of every init.
        if (queue == null) queue = Volley.newRequestQueue(this.context);
        StringRequest request = new StringRequest(Request.Method.GET, publicIpUrl, this::setIpAddress, null);
        queue.add(request);
    }

    /**
     * Only status 200 counts as success; the success flag is not consulted. instance is the
     * callback given to postRequest and may be null for the fire-and-forget requests.
     */
    @Override
    public void onResponse(boolean success, int responseCode, String result, Object instance, Throwable error) {
        if(responseCode == 200) {
            handleSuccess((ResultCallback) instance, result);
        }
        else
        {
            handleFailure((ResultCallback) instance, error);
        }
    }

    /**
     * On success result is the response body; on failure it is the error's localized message.
     */
    public interface ResultCallback {
        void onResult(boolean success, String result);
    }
}
