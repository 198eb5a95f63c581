// Stand-in for Fabric's com.crashlytics.android.Crashlytics (crash reporting kit). There is no crash
// report service here: a reported exception goes to the device log with its stack trace.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
