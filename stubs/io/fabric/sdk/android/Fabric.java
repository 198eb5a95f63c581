// Stand-in for Fabric's io.fabric.sdk.android.Fabric (the kit loader that starts Crashlytics):
// nothing to start here; Crashlytics' stand-in writes to the device log by itself.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
