package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;

import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.unityplugins.security.AndroidIdentity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The help-chat library's start. init on the game's activity sets going the helpers the library
 * uses; openConversation then opens the chat screen.
 */
public class Helpchatter {
    private static Helpchatter instance;
    private static String appKey = "";

    public String firebaseToken = "";
    public String pushToken = "";

    private Activity context;
    private String username = "";
    private boolean init;
    private ShakeDetector shakeDetector;

    public static Helpchatter getInstance() {
        if (instance == null) {
            instance = new Helpchatter();
        }
        return instance;
    }

    public static String getAppKey() {
        return appKey;
    }

    /**
     * The app key is the secret that signs every request. A shake of the device offers to send
     * a screenshot of the activity to support.
     */
    public void init(final Activity activity, String appKey, String userName) {
        this.context = activity;
        Helpchatter.appKey = appKey;
        this.username = userName;

        UserDefaults.init(activity);
        Utilities.getInstance().init(activity, "Helpchatter");
        AndroidIdentity.setContext(activity);
        ServerApiHelper.getInstance().init(activity, activity.getPackageName(), appKey, userName);
        SocketIoHelper.getInstance().setUserInfo(activity.getPackageName(), userName);
        BitmapCache.getInstance().initCache();
        init = true;

        // The app info names the support that greets a new conversation.
        ServerApiHelper.getInstance().getAppInfo((success, result) -> {
            if (!success) return;
            try {
                JSONObject appInfo = new JSONObject(result);
                MessageManager.getInstance().setSupportInfo(appInfo.optString("supportId"), appInfo.optString("supportName"));
            } catch (JSONException e) {
                Utilities.getInstance().logError("Helpchatter", "app info: " + result, e);
            }
        });

        Utilities.getInstance().fetchPushToken(token -> firebaseToken = token);

        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        shakeDetector = new ShakeDetector(() -> ShakePopupFragment.show(activity));
        shakeDetector.start((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    }

    public boolean isInit() {
        return init;
    }

    public Context getContext() {
        return context;
    }

    public String getUsername() {
        return username;
    }

    public static void openConversation() {
        Context context = getInstance().getContext();
        context.startActivity(new Intent(context, HelpchatterActivity.class));
    }
}
