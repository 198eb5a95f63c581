// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (play-services-base).
// Here the host has no Play services app to check or update: they count as present and up to date.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;

public class GoogleApiAvailability {

    public static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    // Nothing to install or update: the task is complete at once.
    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        return Tasks.forResult(null);
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // There is no store here to send the user to, so no error can be resolved by the user.
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    // A plain dialog naming the error code; cancelling it calls the listener.
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(String.format(Locale.US, "Google Play services error %d", errorCode))
                .create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
