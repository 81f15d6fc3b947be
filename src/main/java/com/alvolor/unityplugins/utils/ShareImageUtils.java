/*
 * Shares a PNG through the system chooser, reports the outcome to Unity, and provides storage
 * paths for screenshots. share exposes the file through a FileProvider content URI. On API 22 and
 * later it asks the chooser to notify ShareImageAppReceiver, which fills the shared shareMethod
 * field. onActivityResult then sends that method to Unity's ShareUI and resets it, so the host
 * activity's results must be routed into it for the report to happen.
 */
package com.alvolor.unityplugins.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONObject;

public class ShareImageUtils
{
    private static final int SHARE_REQUEST_CODE = 783;
    /**
     * Written by ShareImageAppReceiver and read then reset by onActivityResult. It stays empty
     * before API 22 or when no target callback arrives.
     */
    public static String shareMethod = "";

    public static void share(Context context, String text, String filePath)
    {
        File file = new File(filePath);
        // The authority is the package name plus ".provider". A FileProvider must be declared
        // under that authority and cover filePath, or getUriForFile throws
        // IllegalArgumentException.
        Uri shareTextureUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareTextureUri);
        shareIntent.setType("image/png");

        Activity currentActivity = UnityPlayer.currentActivity;

        Intent receiverIntent = new Intent(context, ShareImageAppReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every share reuses one PendingIntent for
        // the receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            currentActivity.startActivityForResult(Intent.createChooser(shareIntent, "Choose an app",pendingIntent.getIntentSender()),SHARE_REQUEST_CODE);
        }
        else
        {
            currentActivity.startActivityForResult(Intent.createChooser(shareIntent, "Choose an app"),SHARE_REQUEST_CODE);
        }
    }

    public static void onActivityResult (int requestCode, Intent data)
    {
        // Completed is always reported as true for this request code; the result data is not
        // inspected.
        if(requestCode == SHARE_REQUEST_CODE)
        {
            JSONObject jsonObject = new JSONObject();

            try
            {
                jsonObject.put("Method", shareMethod);
                jsonObject.put("Completed", true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            UnityPlayer.UnitySendMessage("ShareUI", "OnShareComplete", jsonObject.toString());

            shareMethod = "";
        }
    }

    public static String getExternalFilesPath()
    {
        if(isExternalStorageWritable())
        {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            File[] externalStorageVolumes = ContextCompat.getExternalFilesDirs(context, null);

            // Index 0 is primary storage, and a second volume is preferred when present. A null
            // second entry means that volume is unavailable, so the primary external files dir is
            // used instead.
            if(externalStorageVolumes.length > 1)
            {
                if (externalStorageVolumes[1] == null)
                {
                    return context.getExternalFilesDir(null).getAbsolutePath();
                }
                else
                {
                    return externalStorageVolumes[1].getAbsolutePath();
                }
            }
            else
            {
                return context.getExternalFilesDir(null).getAbsolutePath();
            }
        }
        else
        {
            // Returns null when external storage is not mounted.
            return null;
        }
    }

    public static String getInternalScreenshotDirectoryPath()
    {
        // A cache subfolder named "images" is created on demand, and the path is returned whether
        // or not mkdirs succeeds.
        String imageDirectoryPath = UnityPlayer.currentActivity.getApplicationContext().getCacheDir().toString() + File.separator + "images";

        File imagesDirectory = new File(imageDirectoryPath);
        if(!imagesDirectory.exists())
        {
            imagesDirectory.mkdirs();
        }

        return imageDirectoryPath;
    }

    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
