/*
 * Collects helpers shared across the chat code: URL and YouTube parsing, time and storage
 * formatting, keyboard, touch and dialog handling, push-token lookup, request signing and session
 * logging. A single instance comes from getInstance, and init must run before any method that
 * reads context, logTag or timeFormat. The YouTube path runs extractYoutubeId and then either
 * builds an embed URL or asks the oEmbed endpoint for a thumbnail. That request goes through one
 * lazily made Volley queue, which delivers the answer, or an empty string, through a callback. The
 * instance also keeps touch-down coordinates and a cached activity between calls.
 */
package com.alvolor.helpchatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.alvolor.sharedlibs.kaSesionLogs.KaSessionLogs;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class Utilities {
    boolean isEs6Supported() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        boolean es6 = false;
        try {
            String userAgent = WebSettings.getDefaultUserAgent(context);
            Log.i("Helpchatter", "Default User Agent: " + userAgent);
            String[] userAgentParts = userAgent.split(" ");
            for (String part : userAgentParts) {
                if (part.startsWith("Chrome/")) {
                    String chromeVersion = part.split("/")[1];
                    String[] chromeVersionParts = chromeVersion.split("\\.");
                    es6 = Integer.parseInt(chromeVersionParts[0]) >= 61;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Helpchatter", "#Utilities.isSupportES6: Error! " + e);
        }
        return es6;
    }

    /**
     * Checks only the text after the last dot, lowercased: "clip.MP4" gives "mp4" and true, a name
     * with no dot gives false, and "a.mp4?x=1" gives "mp4?x=1" and false.
     */
    boolean isVideoFile(String url) {
        String[] urlParts = url.split("\\.");
        if (urlParts.length <= 1) {
            return false;
        }
        String extension = urlParts[urlParts.length - 1].toLowerCase();
        return extension.equals("mp4") ||
                extension.equals("3gp") ||
                extension.equals("ogg") ||
                extension.equals("webm") ||
                extension.equals("mkv");
    }

    /**
     * Plain case-sensitive substring tests against four YouTube URL forms; nothing is parsed.
     */
    boolean isYoutubeUrl(String url) {
        return url.contains("youtube.com/watch?") ||
                url.contains("youtube.com/embed/") ||
                url.contains("youtu.be/") ||
                url.contains("youtube-nocookie.com/embed/");
    }

    List<String> extractUrls(String input) {
        List<String> result = new ArrayList<>();
        // Matches one of five schemes, a colon, one or more "//" or backslash runs, then a run of
        // URL characters. Each match is added in order, so repeated URLs stay in the list.
        String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            result.add(input.substring(m.start(0), m.end(0)));
        }

        return result;
    }

    public interface TokenCallback {
        void onToken(String token);
    }

    private static Utilities instance;
    /**
     * Creates the instance on the first call; its fields stay null until init is called on it.
     */
    public static Utilities getInstance() {
        if (instance == null) {
            instance = new Utilities();
        }
        return instance;
    }

    private SimpleDateFormat timeFormat;
    private Context context;
    private Activity currentActivity;
    private String logTag;
    private String youtubeOembedUrl = "https://www.youtube.com/oembed";
    private RequestQueue thumbnailQueue;

    public void setYoutubeOembedUrl(String url) {
        this.youtubeOembedUrl = url;
    }

    /**
     * Stores the context that every system-service and resource call below relies on.
     */
    public void init(Context context, String logTag) {
        this.context = context;
        this.logTag = logTag;
        timeFormat = new SimpleDateFormat("h:mm a", Locale.US); // Time format should always be in AM/PM
    }

    public String getCountryName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses the first locale of the configuration on API 24 and up, and the single legacy
            // locale before that. Locale.US makes the country name come out in English.
            return context.getResources().getConfiguration().getLocales().get(0).getDisplayCountry(Locale.US);
        } else {
            return context.getResources().getConfiguration().locale.getDisplayCountry(Locale.US);
        }
    }

    /**
     * Gives "<today text> | <time>" or "<yesterday text> | <time>" when the stamp falls on the
     * current or previous calendar day in the default time zone, with the time written as in "3:05
     * PM". Any other day gives the weekday, month name, two-digit day and year, with no time.
     */
    public String formatTimestamp(long epochTimestamp) {

        Calendar messageTime = Calendar.getInstance();
        Date date = new Date(epochTimestamp);
        messageTime.setTime(date);

        Calendar currentTime = Calendar.getInstance();
        if (currentTime.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR)
                && currentTime.get(Calendar.DAY_OF_YEAR) == messageTime.get(Calendar.DAY_OF_YEAR)) {
            return Helpchatter.getInstance().getContext().getResources().getString(R.string.hc_today_text) + " | " + timeFormat.format(date);
        }

        // Stepping the current calendar back one day lets Calendar roll the year, so a stamp on
        // December 31 still counts as yesterday on January 1.
        currentTime.add(Calendar.DAY_OF_YEAR, -1);
        if (currentTime.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR)
                && currentTime.get(Calendar.DAY_OF_YEAR) == messageTime.get(Calendar.DAY_OF_YEAR)) {
            return Helpchatter.getInstance().getContext().getResources().getString(R.string.hc_yesterday_text) + " | " + timeFormat.format(date);
        }

        return DateFormat.format("EEEE MMMM dd, yyyy", messageTime).toString();
    }

    public String formatTime(long epochTimestamp) {
        return timeFormat.format(new Date(epochTimestamp));
    }

    /**
     * Returns {free, total} as readable size strings; both stay empty when nothing could be read.
     */
    public String[] getStorageSizes() {
        String freeSpace = "";
        String totalSpace = "";
        String[] result = {freeSpace, totalSpace};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StorageStatsManager ssm = (StorageStatsManager)context.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            if (storageManager == null || ssm == null) {
                return result;
            }

            List<StorageVolume> volumes = storageManager.getStorageVolumes();

            // Each volume overwrites the entries, so the result reflects the last volume read. A
            // volume that throws is logged and leaves whatever earlier volumes wrote.
            for (StorageVolume volume : volumes) {
                try {
                    UUID uuid;
                    String uuidStr = volume.getUuid();
                    if (uuidStr == null) {
                        // A volume with no UUID is taken as the default primary storage.
                        uuid = StorageManager.UUID_DEFAULT;
                    } else {
                        uuid = UUID.fromString(volume.getUuid());
                    }

                    result[0] = android.text.format.Formatter.formatFileSize(context, ssm.getFreeBytes(uuid));
                    result[1] = android.text.format.Formatter.formatFileSize(context, ssm.getTotalBytes(uuid));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {

            try {
                // Before API 26 the sizes come from the filesystem that holds the app's external
                // files directory. A null directory throws, is caught, and leaves the empty
                // strings.
                long free = new File(Objects.requireNonNull(context.getExternalFilesDir(null)).toString()).getFreeSpace();
                long total = new File(Objects.requireNonNull(context.getExternalFilesDir(null)).toString()).getTotalSpace();
                result[0] = android.text.format.Formatter.formatFileSize(context, free);
                result[1] = android.text.format.Formatter.formatFileSize(context, total);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public String appendQuery(HashMap<String, String> query, String url) {
        String queryString = "";
        if (query.size() > 0) {
            queryString = "?";
        }

        for (String key : query.keySet()) {
            String value = query.get(key);

            // After the first pair queryString is no longer just "?", and from then on each pair
            // needs the separator.
            if (!queryString.equals("?")) {
                queryString += "&";
            }
            queryString += key + "=" + value;
        }

        return url + queryString;
    }

    // Uses the Firebase token when Play Services are available, otherwise the token held by Helpchatter
    public void fetchPushToken(TokenCallback callback) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            // This branch answers later: a failed task yields an empty token. The fallback branch
            // below instead calls back at once on the calling thread.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                callback.onToken("");
                                return;
                            }
                            String token = task.getResult().getToken();
                            callback.onToken(token);
                        }
                    });
        } else {
            callback.onToken(Helpchatter.getInstance().pushToken);
        }
    }

    public void onMessage(String message) {
    }

    /**
     * Copies each top-level value, read with getString, into a flat map and hashes that map with
     * the app key. A JSONException stops the copy, and the hash covers only the keys copied so
     * far.
     */
    public String signParams(JSONObject params) {
        HashMap<String, String> params_map = new HashMap<String, String>();

        JSONArray keys = params.names();
        try {
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                String value = params.getString(key);
                params_map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return KaServerUtils.generateHashWithPrivateKey(params_map, Helpchatter.getAppKey());
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hiding the keyboard needs the window token of the focused view; with no focus, nothing
        // happens.
        View view = activity.getCurrentFocus();
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void toggleKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // With SHOW_FORCED the call toggles: a hidden keyboard opens and an open one closes.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Touch-down position, shared by every view attached through this single instance, so
     * overlapping touches on two views use the latest down.
     */
    private float touchDownX;
    private float touchDownY;
    private static final float TOUCH_THRESHOLD = 10f;
    /**
     * Counts a touch as a click when the finger moves at most 10 px on each axis between down and
     * up. Down at (100,100) and up at (108,95) fires onAction; up at (115,100) does not.
     * performClick runs on every up, and the method returns false so the view still handles the
     * event.
     */
    private boolean handleTouch(final HelpchatterActionListener listener, View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                float upY = event.getY();
                float deltaX = Math.abs(upX - touchDownX);
                float deltaY = Math.abs(upY - touchDownY);
                if (deltaX <= TOUCH_THRESHOLD && deltaY <= TOUCH_THRESHOLD) {
                    //its a click
                    listener.onAction();
                }
                v.performClick();
                break;
        }
        return false;
    }

    /**
     * The lint warning is suppressed because handleTouch calls performClick itself.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void attachTouchListener(View v, final HelpchatterActionListener listener) {
        v.setOnTouchListener((view, motionEvent) -> {
            return handleTouch(listener, view, motionEvent);
        });
    }

    /**
     * Null-guarded, so a button given no listener does nothing.
     */
    private static void invokeAction(HelpchatterActionListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAction();
        }
    }

    private static void invokeCancel(HelpchatterActionListener cancel, DialogInterface dialog, int which) {
        if (cancel != null) {
            cancel.onAction();
        }
    }

    // check if the given size fits in the available memory before running
    public void checkMemoryThenRun(Context context, long checkSize, HelpchatterActionListener runMe, HelpchatterActionListener cancel) {
        // Headroom is the heap limit minus the heap in use, and the task fits if it needs at most
        // 40 percent of it. With a 256 MB limit, 100 MB allocated and 20 MB free, 80 MB is in use,
        // headroom is 176 MB and the limit is 70.4 MB, so an 80 MB request asks the user first.
        Runtime runtime = Runtime.getRuntime();
        long availableMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        double freeMemoryAllocationThreshold = availableMemory / 2.5;
        boolean memoryFull = checkSize > freeMemoryAllocationThreshold;

        if (memoryFull) {
            Log.i("Helpchatter", "checkSize=" + checkSize + ",availableMemory=" + availableMemory );

            ImmersiveDialog dialog = new ImmersiveDialog(context);
            dialog.setTitle(R.string.hc_popup_title);
            dialog.setMessageRes(R.string.hc_available_memory_alert_message);
            // OK still runs runMe despite the warning, and Cancel runs cancel. Either may be null
            // on this path, whereas runMe must be non-null on the direct path below.
            dialog.setPositiveButtonRes(R.string.hc_button_ok, (dialog1, which) -> invokeAction(runMe, dialog1, which));
            dialog.setNegativeButtonRes(R.string.hc_button_cancel, (dialog1, which) -> invokeCancel(cancel, dialog1, which));
            dialog.show();
        } else {
            runMe.onAction();
        }
    }

    private static void deliverEmpty(StringCallback callback, VolleyError error) {
        callback.handleValue("");
    }

    /**
     * Parse errors and a missing key are both caught, so the callback runs exactly once, with
     * either the URL or an empty string.
     */
    private static void parseThumbnail(StringCallback callback, String response) {
        try {
            JSONObject jObject = new JSONObject(response);
            callback.handleValue(jObject.getString("thumbnail_url"));
        } catch (Exception e) {
            e.printStackTrace();
            callback.handleValue("");
        }
    }

    private static void dismissDialog(ImmersiveDialog m, DialogInterface dialog, int which) {
        m.dismiss();
    }

    public void showMessage(Context context, int title, int messageRes) {
        ImmersiveDialog m = new ImmersiveDialog(context);
        m.setTitle(title);
        m.setMessageRes(messageRes);
        m.setPositiveButtonRes(R.string.hc_button_ok, (dialog, which) -> dismissDialog(m, dialog, which));
        m.show();
    }

    // Looks up the video's thumbnail URL through the YouTube oEmbed endpoint
    void fetchYoutubeThumbnail(String url, StringCallback callback) {
        final String id = extractYoutubeId(url);
        if (id.isEmpty()) {
            callback.handleValue("");
            return;
        }

        // One request queue, made on the first call, serves every lookup. The callback gets ""
        // when there is no ID, the request fails, or "thumbnail_url" is missing.
        if (thumbnailQueue == null) thumbnailQueue = Volley.newRequestQueue(context);
        final String oembed_url = youtubeOembedUrl + "?url=www.youtube.com/watch?v=" + id + "&format=json";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, oembed_url,
            (response) -> parseThumbnail(callback, response),
            (volleyError) -> deliverEmpty(callback, volleyError));

        thumbnailQueue.add(stringRequest);
    }

    /**
     * Returns the input unchanged when no ID is found; otherwise returns an embed URL that starts
     * playing at once.
     */
    String toEmbedUrl(String url) {
        String id = extractYoutubeId(url);
        if (id.isEmpty()) {
            return url;
        }

        return "http://www.youtube.com/embed/" + id +"?autoplay=1&vq=auto";
    }

    // Visible YT string for reference:
    //
    // http://www.youtube.com/watch?v=9bZkp7q19f0
    // https://youtu.be/9bZkp7q19f0
    // http://www.youtube.com/embed/9bZkp7q19f0
    // https://www.youtube-nocookie.com/embed/9bZkp7q19f0
    private String extractYoutubeId(String url) {
        // Starts the ID after the first "v=" for watch links, after "/embed/" (7 characters) for
        // embed and nocookie links, or after "youtu.be/" (9 characters). Any other URL gives an
        // empty ID.
        int offset = -1;
        if (url.contains("watch?") && url.contains("v=")) {
            offset = url.indexOf("v=") + 2;
        } else if (url.contains("/embed/")) {
            offset = url.indexOf("/embed/") + 7;
        } else if (url.contains("youtu.be/")) {
            offset = url.indexOf("youtu.be/") + 9;
        }

        if (offset != -1) {
            try {
                int end = url.indexOf("&", offset);
                if (end == -1) {
                    end = url.indexOf("#", offset);
                    if (end == -1) {
                        end = url.length();
                    }
                }

                String id = url.substring(offset, end);
                return id;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        return "";
    }

    /**
     * Does nothing until Helpchatter is initialised. The section is prefixed with logTag and a
     * semicolon, so tag "chat" and section "send" give "chat;send".
     */
    public void logInfo(String section, String message) {
        if (!Helpchatter.getInstance().isInit()) {
            return;
        }
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("message", message);
        KaSessionLogs.getSharedInstance(context).logEventAsync("info", logTag + ";" + section, values);
    }

    public void logError(String section, String message, Exception exception) {
        if (!Helpchatter.getInstance().isInit()) {
            return;
        }
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("message", message);
        // String.valueOf turns a null exception into the text "null" rather than failing.
        values.put("exception", String.valueOf(exception));
        KaSessionLogs.getSharedInstance(context).logEventAsync("error", logTag + ";" + section, values);
    }

    /**
     * Compares calendar year and day of year in the default time zone, so 23:59 and 00:01 of the
     * next day count as different days although they are two minutes apart.
     */
    public boolean isSameDay(long day1, long day2) {
        Calendar time1 = Calendar.getInstance();
        Date tempDate = new Date(day1);
        time1.setTime(tempDate);

        Calendar time2 = Calendar.getInstance();
        tempDate = new Date(day2);
        time2.setTime(tempDate);

        return time1.get(Calendar.YEAR) == time2.get(Calendar.YEAR)
                && time1.get(Calendar.DAY_OF_YEAR) == time2.get(Calendar.DAY_OF_YEAR);
    }

    boolean notificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * True only for a VIEW action that carries a data URI.
     */
    boolean isViewIntent(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    /**
     * Needs an exact process-name match together with foreground importance; a null process list
     * gives false.
     */
    public boolean isProcessForeground(Context context, String processName) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the static currentActivity field of the class named below by reflection; for a static
     * field, the object passed to get is ignored. A found activity is kept. On any failure null is
     * returned, and the lookup is tried again on the next call.
     */
    public Activity getUnityActivity() {
        if (currentActivity == null) {
            try {
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = unityPlayerClass.getDeclaredField("currentActivity");
                currentActivity = (Activity) field.get(unityPlayerClass);
            } catch (Exception e) {
            }
        }
        return currentActivity;
    }

    Spanned linkifyToHtml(String input) {
        String anchor;
        // Each distinct URL is wrapped once; a repeat would wrap the URLs inside the anchors.
        for (String url : new LinkedHashSet<>(extractUrls(input))) {
            anchor = "<a href=\"" + url + "\">"  + url + "</a>";
            input = input.replace(url, anchor);
        }
        // Newlines become <br /> so that line breaks survive the HTML conversion, which uses
        // compact mode on API 24 and up.
        input = input.replace("\n", "<br />");

        Spanned output;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            output = Html.fromHtml(input, Html.FROM_HTML_MODE_COMPACT);
        } else {
            output = Html.fromHtml(input);
        }

        return output;
    }
}
