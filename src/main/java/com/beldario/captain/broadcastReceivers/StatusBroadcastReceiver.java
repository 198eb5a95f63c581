/*
 * Passes a received broadcast to AppUtils.handleGpsStatusChange, but only while the stored
 * "is_in_trip" flag is true.
 */
package com.beldario.captain.broadcastReceivers;

import app.shared.common.utils.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.grandcentrix.tray.AppPreferences;

/**
 * This class is responsible for receiving GPS status changes
 */
public class StatusBroadcastReceiver extends BroadcastReceiver {
    public final static String TAG = StatusBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received Gps Change Signal");
        AppPreferences pref = new AppPreferences(context);
        // A missing flag reads as false, so a broadcast outside a trip is only logged and has no
        // other effect.
        if (pref.getBoolean("is_in_trip", false)) {
            AppUtils.handleGpsStatusChange(context);
        }
    }
}
