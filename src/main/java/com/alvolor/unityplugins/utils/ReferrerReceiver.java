/*
 * Forwards each install referrer broadcast first to the Localytics referrer receiver and then to
 * the Tenjin one, creating new receiver instances every time.
 */
package com.alvolor.unityplugins.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.localytics.android.ReferralReceiver;
import com.tenjin.android.TenjinReferrerReceiver;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new ReferralReceiver().onReceive(context, intent);
        new TenjinReferrerReceiver().onReceive(context, intent);
    }
}
