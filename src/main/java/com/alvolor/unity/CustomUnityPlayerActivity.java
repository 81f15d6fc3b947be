/*
 * Passes activity results and destruction from Unity's player activity on to the IAP and
 * share-image plug-ins.
 */
package com.alvolor.unity;

import android.content.Intent;

import com.alvolor.unityplugins.iap.IapPlugin;
import com.alvolor.unityplugins.utils.ShareImageUtils;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity's player activity, handing activity results on to the plug-ins.
 */
public class CustomUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both plug-ins receive every result, whatever its request code, after the base class has
        // handled it.
        IapPlugin.onActivityResult(requestCode, resultCode, data);
        ShareImageUtils.onActivityResult(requestCode, data);
    }

    @Override
    protected void onDestroy() {
        // IapPlugin is notified before the activity's own teardown runs.
        IapPlugin.onActivityDestroy();
        super.onDestroy();
    }
}
