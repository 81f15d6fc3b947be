/*
 * Adapts a BroadcastReceiver to a one-method listener; the intent and context are not passed on.
 */
package com.alvolor.unityplugins.iap.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each purchases-updated broadcast to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener the broadcast is ignored.
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
