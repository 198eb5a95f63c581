/*
 * Started service with no start-time work: it only logs in onStartCommand. When the user removes
 * the app's task from recents, onTaskRemoved reads "is_in_trip" from Tray preferences, calls
 * AppUtils.startDriverMonitor when it is true, and then stops itself, so one removal triggers at
 * most one restart call.
 */
package com.beldario.captain.services;

import app.shared.common.utils.AppUtils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.beldario.captain.misc.BeldarioDriverApplication;

import net.grandcentrix.tray.AppPreferences;

public class OnTaskRemovedService extends Service {

    public static final String taskLogTag = OnTaskRemovedService.class.getSimpleName();

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(BeldarioDriverApplication.localeManager.setLocale(base));
        Log.d(taskLogTag, "attachBaseContext");
    }

    /**
     * Public no-argument constructor, which the system needs in order to instantiate the service.
     */
    public OnTaskRemovedService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(taskLogTag, "Service Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(taskLogTag, "Service Started");
        // Not recreated after being killed, so onTaskRemoved fires only while an explicitly
        // started instance is alive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(taskLogTag, "Task Is Removed");
        AppPreferences session = new AppPreferences(this);
        boolean isInTrip = session.getBoolean("is_in_trip", false);

        if (isInTrip) {
            AppUtils.startDriverMonitor(this);
        }

        // Stops even when no trip is active, so the service never outlives the removed task.
        stopSelf();
    }
}
