// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.GooglePlayDriver (firebase-jobdispatcher):
// the driver that hands jobs to Play services; here it only carries the app's context.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    public final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
