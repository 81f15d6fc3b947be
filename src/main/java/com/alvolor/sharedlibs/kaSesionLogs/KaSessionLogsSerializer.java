/*
 * Writes one object with Java serialization to a private app file, deleting any old file first. It
 * returns true only when writing and flushing finish without an IOException. Errors are printed
 * rather than thrown, and a non-Serializable object also ends in false.
 */
package com.alvolor.sharedlibs.kaSesionLogs;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class KaSessionLogsSerializer {
    public static boolean serialize(Context context, String filename, Object object) {
        boolean success = false;
        try {
            context.deleteFile(filename);

            try (FileOutputStream fos= context.openFileOutput(filename, Context.MODE_PRIVATE);
                 ObjectOutputStream oos= new ObjectOutputStream(fos)) {
                oos.writeObject(object);
                oos.flush();
            }

            success = true;
        } catch (FileNotFoundException f) {
            f.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }
}
