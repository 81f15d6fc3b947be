package com.alvolor.sharedlibs.kaSesionLogs;

import android.content.Context;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

public class KaSessionLogsDeserializer {
    /**
     * Reads back what KaSessionLogsSerializer wrote. Returns null when there is no file or it
     * can't be read.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, HashMap<String, String>> deserialize(Context context, String filename) {
        try (FileInputStream fis = context.openFileInput(filename);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return (HashMap<String, HashMap<String, String>>) ois.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
