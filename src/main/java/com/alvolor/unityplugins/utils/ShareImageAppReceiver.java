/*
 * Receives the broadcast the share chooser sends once the user picks a target. It stores that
 * app's label in ShareImageUtils.shareMethod so onActivityResult can report it to Unity.
 */
package com.alvolor.unityplugins.utils;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Objects;

public class ShareImageAppReceiver extends BroadcastReceiver
{
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // requireNonNull throws if the broadcast has no extras. Each extra is cast to
        // ComponentName, and one that isn't a ComponentName or names an unknown package throws and
        // is only logged. With several resolvable extras, the last one sets shareMethod.
        for(String key : Objects.requireNonNull(intent.getExtras()).keySet())
        {
            try
            {
                ComponentName componentName = (ComponentName) intent.getExtras().get(key);

                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(componentName.getPackageName(), PackageManager.GET_META_DATA);
                String appName = (String) pm.getApplicationLabel(appInfo);

                ShareImageUtils.shareMethod = appName;
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }
}
