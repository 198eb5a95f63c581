// Stand-in for Play Core's com.google.android.play.core.missingsplits.MissingSplitsManagerFactory:
// makes the manager that checks the app was installed with all its required APK splits.
package com.google.android.play.core.missingsplits;

import android.content.Context;

public class MissingSplitsManagerFactory {

    public static MissingSplitsManager create(Context context) {
        return new MissingSplitsManager();
    }
}
