// Stand-in for Fabric's io.fabric.sdk.android.Fabric (the kit loader that starts Crashlytics):
// keeps the kits it is given for the life of the process.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    // kits started so far
    public static final List<Object> kits = new ArrayList<>();

    public static void with(Context context, Object... newKits) {
        synchronized (kits) {
            kits.addAll(Arrays.asList(newKits));
        }
    }
}
