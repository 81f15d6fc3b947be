/*
 * Sends analytics events to LOG_URL and keeps every unconfirmed request in a hash-keyed cache
 * written to FILENAME, so the requests outlive the process. startSession must run before any log
 * call, because it supplies appName, uid, version and flight, and without them every send is
 * dropped. A request is posted directly only when the cache is empty and fewer than sendingCap
 * requests are in flight; otherwise it joins the cache. The cache is drained oldest first as
 * responses report NoError. Cache writes run on a background thread and finish on the main thread.
 */
package com.alvolor.sharedlibs.kaSesionLogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.alvolor.sharedlibs.oldNetworking.KaHttpRequestLoopJ;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class KaSessionLogs {
    private static KaSessionLogs sharedInstance = null;
    public boolean debugLogEnabled = false;
    protected String appName, uid, version, flight;
    /**
     * Holds unconfirmed requests keyed by their hash, each being the parameter map plus a
     * "saveCtr" age stamp. Identical requests share one key, so they are stored only once.
     */
    protected ConcurrentHashMap<String, HashMap<String, String>> cachedRequests;
    public static String FILENAME = "kaSessionLogsv2.sav";
    /**
     * This is the largest number of requests allowed in flight at once. With the default of 1, a
     * new send waits until the previous response arrives.
     */
    public int sendingCap = 1;
    /**
     * Counts requests that have been posted but not answered. It is raised when posting and
     * lowered in onRequestSuccess and onRequestFail.
     */
    private int activeRequestLog = 0;
    public static String TAG = "KaSessionLogs";
    private Handler mMainHandler = null;
    private Context mContext;
    /**
     * isSaving marks that a write thread is running, and saveQueued marks a save requested in the
     * meantime. saved() clears both on the main thread.
     */
    protected boolean isSaving;
    private boolean saveQueued;
    private static final String DEFAULT_PREFERENCES_NAME = "com.alvolor.sessionlogsdefault";
    private SharedPreferences mSharedPref;

    private long logId;
    /**
     * This is the next age stamp for cached requests. It rises by one per new cache entry and is
     * persisted, so ages stay ordered across restarts.
     */
    private int saveCtr = 0;
    private static final String DEFAULTS_LOG_ID = "logId";
    private static final String DEFAULTS_SAVE_COUNTER = "SessionLogSaveCtr";

    public static String LOG_URL = "QkRBQ0I0Q0E2NDIyRjREMEFEMzNGOTQwMTA4NEREQkYwMDJDNThERTEzQzI4ODFFMEM1NTFEOUUz\n" +
            "                                                                       MzY2QTE3NkJGRjgzQ0NGRjE5RDFGMzUxQjIzMkQxNkRFNzg3M0FBMDVCQjk3MUI4MDAzNEQ3QjIw\n" +
            "                                                                       RjU1RDVFOTQyREEzMDY=";

    public KaSessionLogs(Context context) {
        // mContext must be set before loadCachedLogs, which reads the cache file through it.
        // debugLogEnabled is still false at that point, so the load logs nothing.
        mContext = context;
        loadCachedLogs();

        if (cachedRequests ==  null) {
            cachedRequests = new ConcurrentHashMap<String, HashMap<String, String>>();
        }

        mSharedPref = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
        debugLogEnabled = false;

        //Get save counter
        saveCtr = mSharedPref.getInt(DEFAULTS_SAVE_COUNTER, 0);
        // A stored 0 cannot be told apart from no value, so both cases fall back to
        // UserDefaults.getInt.
        if(saveCtr == 0) {
            //Get save counter from UserDefaults
            saveCtr = UserDefaults.getInt(DEFAULTS_SAVE_COUNTER);
        }
    }

    /**
     * The first context passed is kept for the life of the instance, and contexts given later are
     * ignored.
     */
    public static KaSessionLogs getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new KaSessionLogs(context);
        }

        return sharedInstance;
    }

    public void startSession(String appName, String uid, String version, String flight) {
        // loadDefaults restores logId before the fields are set. isConfigured does not check
        // flight, so it may be null, in which case it is hashed as the text "null".
        loadDefaults();
        this.appName = appName;
        this.uid = uid;
        this.version = version;
        this.flight = flight;

        if (debugLogEnabled) {
            Log.v(TAG, "Session started.");
        }
    }


    public void logEventAsync(String eventAction, String eventCategory) {
        if (!isConfigured()) {
            return;
        }

        if (debugLogEnabled) {
            Log.v(TAG, "Logging event: " + eventAction);
        }

        // Spaces are removed and the text is lowercased, so ("Level Up", "Game Play") becomes
        // "event_category=gameplay;;;event_name=levelup". This overload adds no logid.
        eventAction = eventAction.replaceAll(" ", "").toLowerCase();
        eventCategory = eventCategory.replaceAll(" ","").toLowerCase();
        String logMessage = String.format("event_category=%s;;;event_name=%s", eventCategory, eventAction);
        sendRequestLog(logMessage);
    }

    public void logEventAsync(String eventAction, String eventCategory, HashMap<String, String> inputValues) {
        if (!isConfigured()) {
            return;
        }

        if (debugLogEnabled) {
            Log.v(TAG,"Logging event: " + eventAction);
        }

        //increase log id counter
        increaseLog();
        inputValues.put("logid",Long.toString(logId));

        eventAction = eventAction.replaceAll(" ", "").toLowerCase();
        eventCategory = eventCategory.replaceAll(" ","").toLowerCase();
        String logMessage = String.format("event_category=%s;;;event_name=%s", eventCategory, eventAction) + convertToString(inputValues);
        sendRequestLog(logMessage);
    }

    private void sendRequestLog(String logMessage) {
        if (!isConfigured()) {
            return;
        }

        if (debugLogEnabled) {
            Log.v(TAG, "Log data: " + logMessage);
        }

        // This also strips spaces from values that convertToString appended, after the debug log
        // has shown the raw text.
        logMessage = logMessage.replaceAll(" ", "");

        // The hash joins md5(uid), appName, flight, log, uid and version with no separators. It
        // both signs the request and serves as its cache key.
        String uidHash = KaServerUtils.md5(uid);
        ArrayList<String> hashInput = new ArrayList<String>();
        hashInput.add(uidHash);
        hashInput.add(appName);
        hashInput.add(flight);
        hashInput.add(logMessage);
        hashInput.add(uid);
        hashInput.add(version);

        final String hash = KaServerUtils.md5(hashInput);

        final HashMap requestParams = new HashMap<String, String>();
        requestParams.put("appName", appName);
        requestParams.put("uid", uid);
        requestParams.put("version", version);
        requestParams.put("hash", hash);
        requestParams.put("log", logMessage);
        requestParams.put("flight", flight);

        // While anything is cached, new logs are never posted directly. The oldest cached one is
        // offered for sending and the new one joins the cache, so sends stay ordered by age.
        if (cachedRequests.size() > 0) {
            sendCachedLogs();
            saveToDisk(requestParams);
        } else {
            if (activeRequestLog < sendingCap) {
                activeRequestLog++;
                KaHttpRequestLoopJ.post(LOG_URL,true,requestParams,new KaHttpRequestLoopJ.KaHttpRequestStringResponseHandler() {
                    @Override
                    public void onHttpRequestComplete(boolean success, int statusCode, String responseString, Object object) {
                        if (success && statusCode == 200) {
                            onRequestSuccess(responseString, requestParams);
                        } else {
                            onRequestFail(requestParams);
                        }
                    }
                });
                // The request is cached even while it is in flight, so it is still on disk if the
                // app stops before the response arrives. A NoError response removes it.
                saveToDisk(requestParams);
            } else {
                saveToDisk(requestParams);
            }
        }
    }

    /**
     * Builds ";;;key=value" for each pair in HashMap order, with keys lowercased and values
     * unchanged. For example, {Score=10} gives ";;;score=10", and an empty map gives "".
     */
    private String convertToString(HashMap<String,String> inputValues) {
        String returnValue = "";
        for (String key:inputValues.keySet()) {
            returnValue += ";;;" + key.toLowerCase() + "=" + inputValues.get(key);
        }

        return returnValue;
    }

    private boolean isConfigured() {
        if (appName == null || appName.isEmpty() || uid == null || uid.isEmpty() || version == null || version.isEmpty()) {
            if (debugLogEnabled) {
                Log.v(TAG, "Operation not completed! Configure KaSessionLogs first.");
            }
            return false;
        }
        return true;
    }

    private void onRequestSuccess(String responseString, HashMap requestParams) {
        // Any response frees a slot, whatever its content.
        activeRequestLog--;

        // Only a NoError response removes the entry by hash and starts the next cached send. This
        // way the cache drains one request per confirmed response.
        if (KaServerUtils.getErrorCode(responseString) == KaServerUtils.KaPlatformErrorCode.NoError) {
            if (debugLogEnabled) {
                Log.v(TAG, "Successfully logged to server.");
            }
            //Log has been successfully sent. Remove from cache.
            removeFromDisk(requestParams);

            //now that this request finishes, lets check if we need to add more cached logs
            sendCachedLogs();
        } else {
            if (debugLogEnabled) {
                Log.v(TAG, "Failed to log server, caching data to local disk.");
                saveToDisk(requestParams);
            }
        }
    }

    private void onRequestFail(HashMap requestParams) {
        activeRequestLog--;

        if (debugLogEnabled) {
            Log.v(TAG, "Failed to log server, caching data to local disk.");
        }

        // saveToDisk does nothing for a hash that is already cached. A failed resend of a cached
        // entry therefore keeps its original saveCtr and stays first in line.
        saveToDisk(requestParams);
    }

    private void saveToDisk(HashMap<String, String> requestParams) {
        String hash = requestParams.get("hash");

        if (cachedRequests.get(hash) == null) {
            // The stamp is stored as a string because the cached map is String to String. saveCtr
            // is then advanced and persisted, so the next entry is newer.
            requestParams.put("saveCtr", "" + saveCtr);
            cachedRequests.put(hash, requestParams);
            saveCtr ++;
            mSharedPref.edit().putInt(DEFAULTS_SAVE_COUNTER, saveCtr).apply();
            // The writer gets a copy of the cache, so later changes to cachedRequests do not alter
            // the map being written.
            saveCachedLogs(new HashMap(cachedRequests));
        }
    }

    private void removeFromDisk(HashMap<String, String> requestParams) {
        String hash = requestParams.get("hash");
        // Removing a hash that is not cached leaves the cache unchanged, but the file is still
        // rewritten.
        cachedRequests.remove(hash);

        saveCachedLogs(new HashMap(cachedRequests));
    }

    private void loadCachedLogs() {
        if (debugLogEnabled) {
            Log.v(TAG,"Trying KaSessionLogs");
        }

        // The map is replaced outright, and a null result from the deserializer leaves it empty.
        cachedRequests = new ConcurrentHashMap<String, HashMap<String, String>>();
        HashMap<String, HashMap<String, String>> unserializedHash = KaSessionLogsDeserializer.deserialize(mContext, FILENAME);
        if (unserializedHash == null) {
            return;
        }
        for(String key:unserializedHash.keySet()) {
            cachedRequests.put(key, unserializedHash.get(key));
        }

        if (debugLogEnabled) {
            Log.v(TAG, "Done kaSessionLogs.");
        }
    }

    private void saveCachedLogs(final HashMap<String, HashMap<String, String>> logs) {
        // Only one write runs at a time. A save requested meanwhile is queued, and the whole cache
        // is written again once the running write ends.
        if (!isSaving) {
            isSaving = true;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    savingCachedLogs(logs);
                }
            };
            new Thread(runnable).start();
        } else {
            saveQueued = true;
            if (debugLogEnabled) {
                Log.v(TAG, "A saved file is queued..");
            }
        }
    }

    private void savingCachedLogs(HashMap<String, HashMap<String, String>> logs) {
        // This runs on the background thread. The serializer's boolean result is not checked, so
        // saved() runs even after a failed write.
        KaSessionLogsSerializer.serialize(mContext, FILENAME, logs.clone());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                saved();
            }
        };
        // saved() is posted to the main looper, so the save flags are reset on the main thread.
        getMainHandler().post(runnable);
    }

    /**
     * Returns the key with the smallest saveCtr; for example, stamps 4, 2 and 7 give the key
     * stamped 2. An entry without a stamp is returned at once, and null is returned only for an
     * empty cache.
     */
    private String getOldestLogKey() {
        int oldestLog = -1;
        String key = null;
        for (String log: cachedRequests.keySet()) {
            HashMap<String, String> request = cachedRequests.get(log);
            if(request.get("saveCtr") == null) {
                return log;
            }
            int saveCount = Integer.parseInt(request.get("saveCtr"));
            if (oldestLog == -1 || oldestLog > saveCount) {
                oldestLog = saveCount;
                key = log;
            }
        }
        return key;
    }

    private void sendCachedLogs() {
        ArrayList<String> keysToRemove = new ArrayList<String>();
        final ArrayList<String> cachedKeys = new ArrayList<>(cachedRequests.keySet());

        // Free slots equal sendingCap minus activeRequestLog. With a cap of 1 and nothing in
        // flight, 1 <= 1 holds, while one request in flight leaves 0 and nothing is sent. Each
        // call sends at most one entry.
        if (1 <= sendingCap - activeRequestLog) {
            if (cachedRequests.size() == 0) {
                return;
            }
            String keyToSend = getOldestLogKey();
            // The fallback uses the first key of the snapshot taken above. A key removed since
            // that snapshot yields null requestParams, which ends the call.
            if(keyToSend == null) {
                keyToSend = cachedKeys.get(0);
            }
            final HashMap<String, String> requestParams = cachedRequests.get(keyToSend);
            if(requestParams == null) {
                return;
            }

            keysToRemove.add(keyToSend);

            String appName = requestParams.get("appName");
            String uid = requestParams.get("uid");
            String version = requestParams.get("version");
            String hash = requestParams.get("hash");
            String log = requestParams.get("log");
            String flight = requestParams.get("flight");

            // A fresh map without saveCtr is posted. The hash is copied unchanged, so a NoError
            // reply removes the matching cache entry.
            final HashMap requestDict = new HashMap<String, String>();
            requestDict.put("appName", appName);
            requestDict.put("uid", uid);
            requestDict.put("version", version);
            requestDict.put("hash", hash);
            requestDict.put("log", log);
            requestDict.put("flight", flight);

            activeRequestLog++;
            KaHttpRequestLoopJ.post(LOG_URL,true,requestDict,new KaHttpRequestLoopJ.KaHttpRequestStringResponseHandler() {
                @Override
                public void onHttpRequestComplete(boolean success, int statusCode, String responseString, Object object) {
                    if (success && statusCode == 200) {
                        onRequestSuccess(responseString, requestDict);
                    } else {
                        onRequestFail(requestDict);
                    }
                }
            });
        }
    }

    /**
     * Runs on the main thread after each write, and this is the only place isSaving is cleared.
     */
    private void saved() {
        isSaving = false;
        if (saveQueued) {
            saveQueued = false;
            saveCachedLogs(new HashMap(cachedRequests));
        }
    }

    private Handler getMainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(mContext.getMainLooper());
        }
        return mMainHandler;
    }

    private void loadDefaults() {
        // A stored 0 falls back to UserDefaults.getLong, as saveCtr does in the constructor.
        logId = mSharedPref.getLong(DEFAULTS_LOG_ID,0);

        //fall back to UserDefaults
        if(logId == 0) {
            logId = UserDefaults.getLong(DEFAULTS_LOG_ID);
        }
    }

    private void increaseLog() {
        logId ++;

        // logId is raised before use, so the first logid sent is the loaded value plus one. apply
        // writes the preference asynchronously.
        mSharedPref.edit().putLong(DEFAULTS_LOG_ID, logId).apply();
    }
}
