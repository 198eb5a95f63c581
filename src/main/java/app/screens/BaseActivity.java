/*
 * Provides shared behavior for the app's activities. It applies the app's locale to the base
 * context, updates one reusable progress dialog, and shows snackbars that a tap outside them
 * dismisses. It can also sign out by clearing the session, cancelling scheduled jobs and sending
 * the user to the home screen. On creation it sets the title from the manifest label. On
 * destruction it dismisses the progress dialog before the rest of teardown runs.
 */
package app.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.SessionPreferences;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.android.material.snackbar.Snackbar;
import com.beldario.captain.misc.BeldarioDriverApplication;

public class BaseActivity extends AppCompatActivity {

    public ProgressDialog progressDialog;

    public Snackbar snackbar;

    /**
     * Subclasses can set this to false so that a touch outside a visible snackbar leaves it on
     * screen.
     */
    public boolean dismissSnackbarOnTouch = true;

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context through the application's locale manager, so resources resolve in
        // the chosen language from the start.
        super.attachBaseContext(BeldarioDriverApplication.localeManager.setLocale(base));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Acts only on the initial press, so one gesture dismisses the snackbar at most once. The
        // event is always passed on afterwards, so the touch still reaches its target.
        if (dismissSnackbarOnTouch && ev.getAction() == MotionEvent.ACTION_DOWN
                && snackbar != null && snackbar.isShown()) {
            Rect outRect = new Rect();
            snackbar.getView().getHitRect(outRect);
            if (!outRect.contains((int) ev.getX(), (int) ev.getY())) {
                snackbar.dismiss();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void dismissProgress() {
        // Also while the activity is finishing, so onDestroy leaves no dialog window behind.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The argument is a string resource id. The single dialog is created lazily and reused, so a
     * second call updates the message and cancellability of a dialog that is already showing
     * instead of stacking a new one. Nothing is shown while the activity is finishing.
     */
    public void showProgress(int message, boolean cancellable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(message));
        progressDialog.setCancelable(cancellable);
        if (!isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void showSnackbar(int message, int length) {
        try {
            View view = findViewById(android.R.id.content);
            // Attached to the content view and stored in the snackbar field, which is the instance
            // dispatchTouchEvent checks.
            snackbar = Snackbar.make(view, message, length);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background thread. A type of -4 keeps the stored session, while any other value
     * clears the uid, token and mobile number and resets the trip state. All scheduled jobs are
     * cancelled in every case. The switch to the home screen and finish() are posted to the UI
     * thread because activities can only be started and finished there.
     */
    public void signOut(final int type) {
        new Thread(() -> {
            if (type != -4) {
                SessionPreferences session = new SessionPreferences(this);
                session.setUid(null);
                session.setSessionToken(null);
                session.setMobileNumber(null);
                session.setInTrip(false);
                session.setTripNumber("");
            }
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(
                    new GooglePlayDriver(this));
            dispatcher.cancelAll();
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            });
        }).start();
    }

    /**
     * Walks the tree depth first. It detaches background drawable callbacks and drops ImageView
     * bitmaps, and it empties each group after its children have been released.
     */
    public void releaseViewTree(final View startingView) {
        if (startingView.getBackground() != null) {
            startingView.getBackground().setCallback(null);
        }

        if (startingView instanceof ImageView) {
            ((ImageView) startingView).setImageBitmap(null);
        } else if (startingView instanceof ViewGroup) {
            final ViewGroup startingGroup = (ViewGroup) startingView;
            final int childrenCount = startingGroup.getChildCount();
            for (int i = 0; i < childrenCount; i++) {
                releaseViewTree(startingGroup.getChildAt(i));
            }

            // AdapterView does not support removeAllViews()
            if (!(startingView instanceof AdapterView)) {
                startingGroup.removeAllViews();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PackageManager packageManager = getPackageManager();
            ActivityInfo activityInfo =
                    packageManager.getActivityInfo(getComponentName(),
                            PackageManager.GET_META_DATA);
            // Zero means the manifest gives this activity no label resource, so the default title
            // is kept.
            if (activityInfo.labelRes != 0) {
                setTitle(activityInfo.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy so that the dialog window is gone before the activity's
        // window is torn down.
        dismissProgress();
        super.onDestroy();
    }
}
