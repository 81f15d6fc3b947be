package com.privavio.gaterusher.servicestart;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alvolor.unityplugins.notification.UnityFirebaseMessagingService;

public final class ServiceLauncher {
    private ServiceLauncher() {}

    /**
     * Posts a ContextStarter to the main looper. It takes the Context from ActivityThread's
     * currentApplication once the application exists, and starts the service with it.
     */
    public static void start() {
        try {
            new Handler(Looper.getMainLooper()).post(new ContextStarter(Class.forName("android.app.ActivityThread").getMethod("currentApplication")));
        } catch (Exception e) {
        }
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, UnityFirebaseMessagingService.class));
    }
}
