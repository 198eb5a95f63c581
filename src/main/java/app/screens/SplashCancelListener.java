/*
 * Finishes the splash screen when the dialog it is attached to is cancelled, for example by the
 * back button.
 */
package app.screens;

import android.content.DialogInterface;

import com.beldario.captain.activities.SplashScreen;

public class SplashCancelListener implements DialogInterface.OnCancelListener {
    public final SplashScreen splashScreen;

    public SplashCancelListener(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        splashScreen.finish();
    }
}
