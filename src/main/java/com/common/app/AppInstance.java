package com.common.app;

import com.crashlytics.android.Crashlytics;

//
// Process-wide helpers
//

public class AppInstance {

    // Hands a caught exception to the crash reporter
    public static void logException(Throwable e) {
        Crashlytics.logException(e);
    }
}
