package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's player (the engine that loads these plug-ins). It holds the current
 * activity and, for UnitySendMessage, prints each message and keeps it in sentMessages as
 * "GameObject.Method message".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static final List<String> sentMessages = new CopyOnWriteArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        System.out.println("UnitySendMessage " + line);
        sentMessages.add(line);
    }
}
