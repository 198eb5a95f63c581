// Stand-in for Play Core's com.google.android.play.core.missingsplits.MissingSplitsManager.
// This build is one whole APK with no required splits: nothing can be missing, so the app is never disabled.
package com.google.android.play.core.missingsplits;

public class MissingSplitsManager {

    // true when required splits were missing and the app was disabled
    public boolean disableAppIfMissingRequiredSplits() {
        return false;
    }
}
