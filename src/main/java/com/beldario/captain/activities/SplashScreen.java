/*
 * Decides where the driver app goes at launch. onCreate makes sure Google Play services are
 * usable, then subscribes to messaging topics, schedules a recurring monitor job, builds the API
 * client and session store, and calls startLoading. On a background thread, loadSavedSession
 * either sends a saved driver to the server through registerWithInstanceId and registerDriver, or
 * goes to GetStartedActivity after two seconds. The server's reply comes back through onSuccess or
 * onError, which choose the next screen and hand it to navigateAfterDelay; that method starts the
 * screen and finishes the splash. Connection failures keep the splash open and retry every five
 * seconds.
 */
package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.screens.BaseActivity;
import app.screens.SplashCancelListener;
import app.api.SessionPreferences;
import app.api.ApiClient;
import com.app.network.common.ApiCallback;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.ServerResponse;
import com.beldario.captain.services.DriverMonitorJob;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends BaseActivity implements ApiCallback {

    public ImageView splashImage;
    public TextView appVersionText;
    public Intent launchIntent;
    /**
     * Both sessionStore and apiClient stay null until the Play services check succeeds, so
     * startLoading must only run after that setup.
     */
    public SessionPreferences sessionStore;
    public ApiClient apiClient;

    @Override
    public void onSuccess(ApiResponse response, String function) {
        // Dropping the listener before reading the reply means this screen acts on the first reply
        // only.
        apiClient.listener = null;

        //Stop all active requests so we don't receive remaining replies
        ApiClient.client.dispatcher().cancelAll();

        // An error code picks the next screen: -10 opens DocumentsActivity and -9 opens
        // SignUpActivity, both with the driver data. -4 and -3 show a dialog and return without
        // navigating. Any other code, for example -7, keeps GetStartedActivity and passes the code
        // along as the "code" extra.
        if (response.isError()) {
            Intent intent = new Intent();
            Class<?> nextActivity = GetStartedActivity.class;
            switch (response.getCode()) {
                case -10:
                    intent.putExtra("signed_in_driver", response.getData());
                    nextActivity = DocumentsActivity.class;
                    break;
                case -9:
                    intent.putExtra("signed_in_driver", response.getData());
                    nextActivity = SignUpActivity.class;
                    break;
                case -4:
                    // Dismissing the pending-account dialog sends the user to the home screen and
                    // finishes the splash, so no next screen is opened.
                    runOnUiThread(() -> AppUtils.showDialog(
                            SplashScreen.this,
                            dialog -> {
                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(startMain);
                                finish();
                            },
                            R.string.app_name,
                            R.string.error_pending_account
                    ));
                    return;
                case -3:
                    runOnUiThread(this::showUpdateDialog);
                    return;
                default:
                    intent.putExtra("code", response.getCode());
                    break;
            }
            // The class is set after the switch, so the default branch falls back to the
            // GetStartedActivity chosen above.
            intent.setClass(this, nextActivity);
            // The activity argument is null because a full intent is given, and navigateAfterDelay
            // prefers the intent.
            navigateAfterDelay(null, intent, 100);
        }
        else {
            Intent intent;
            // Among successful replies, only code -36 goes to ComingSoonActivity; every other code
            // opens MainActivity.
            if (response.getCode() != -36) {
                intent = new Intent(this, MainActivity.class);
            }
            else {
                intent = new Intent(this, ComingSoonActivity.class);
                // The count arrives in the value map as a Double and is cut to a long, so 12.0
                // becomes 12. The key must be present and hold a Double, or the cast and unboxing
                // throw.
                intent.putExtra("ComingSoonCount", (long) ((Double) response.getValue().get("ComingSoonCount")).doubleValue());
                intent.putExtra("ComingSoonEnglishMessage", (String) response.getValue().get("ComingSoonEnglishMessage"));
                intent.putExtra("ComingSoonArabicMessage", (String) response.getValue().get("ComingSoonArabicMessage"));
            }
            // Both success targets receive the signed-in driver and the public routes.
            intent.putExtra("signed_in_driver", (Driver) response.getData());
            intent.putExtra("public_routes", response.getArrayData());
            navigateAfterDelay(null, intent, 100);
        }
    }

    @Override
    public void onError(ServerResponse response, String function) {
        if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            //If the server responded with unauthorized then the session has ended remotely, so we take the user to login.
            navigateAfterDelay(GetStartedActivity.class, null, 100);
        }
        else {
            // The snackbar is posted to the UI thread so it works whichever thread delivers the
            // callback. It stays up while the retry timer runs.
            runOnUiThread(() -> showSnackbar(R.string.no_connection, Snackbar.LENGTH_INDEFINITE));

            // Handle retrying after some time (the app will still be stuck at the splash screen).
            // Each timer runs once and ends its thread; a destroyed splash screen retries no more.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if (!isDestroyed()) {
                        startLoading();
                    }
                }
            }, 5000);
        }
    }

    /**
     * Upload progress has no meaning on this screen.
     */
    @Override
    public void onProgress(int progress, String function) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Cache views
        splashImage = findViewById(R.id.splash_image);
        appVersionText = findViewById(R.id.app_version);

        //We show the version number at the launch screen.
        appVersionText.setText(String.format(Locale.US, getString(R.string.app_version), "2.0"));
        launchIntent = getIntent();

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // The task completes after Play services is made available or the attempt fails. The
        // availability code is then checked again, because a finished task alone does not show the
        // services are usable.
        googleAPI.makeGooglePlayServicesAvailable(this).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                int result = googleAPI.isGooglePlayServicesAvailable(this);
                if (result == ConnectionResult.SUCCESS) {
                    // Topic subscriptions run on every launch that passes the Play services check.
                    FirebaseMessaging.getInstance().subscribeToTopic("drivers");
                    FirebaseMessaging.getInstance().subscribeToTopic("android_drivers");
                    // Schedule a job that monitors this driver's status
                    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(SplashScreen.this));
                    // Reusing the tag with setReplaceCurrent(true) means each launch replaces the
                    // monitor job instead of adding another. The job recurs, runs as soon as
                    // possible on any network, and keeps a FOREVER lifetime.
                    Job myJob = dispatcher.newJobBuilder()
                            .setService(DriverMonitorJob.class)
                            .setTag("driver_monitor_job")
                            .setReplaceCurrent(true)
                            .setLifetime(Lifetime.FOREVER)
                            .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                            .setRecurring(true)
                            .setTrigger(Trigger.executionWindow(0, 0))
                            .setConstraints(Constraint.ON_ANY_NETWORK)
                            .build();
                    dispatcher.schedule(myJob);

                    // The client starts without a token; registerWithInstanceId adds the saved
                    // session token before any request is posted.
                    apiClient = new ApiClient(this, null);
                    sessionStore = new SessionPreferences(this);

                    // A failure in channel creation or provider installation is only logged, and
                    // loading still goes ahead.
                    try {
                        createNotificationChannel();
                        ProviderInstaller.installIfNeeded(getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The setup is complete, start the loading process.
                    startLoading();
                } else if (googleAPI.isUserResolvableError(result)) {
                    // Request code 99 sends the dialog's outcome to onActivityResult.
                    Dialog dialog = googleAPI.getErrorDialog(SplashScreen.this,
                            result,
                            99,
                            new SplashCancelListener(SplashScreen.this));
                    dialog.show();
                }
                else {
                    // When Play services is missing and the user cannot resolve it, the app
                    // closes, because nothing after this point would work.
                    finish();
                }
            }
            else {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the bitmap lets the splash image be released along with the destroyed activity.
        if (splashImage != null) {
            splashImage.setImageBitmap(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the resolution dialog returns RESULT_OK, the same check and setup as in onCreate
        // run again. A still-resolvable error shows the dialog once more, so this can repeat until
        // the user succeeds or backs out.
        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                googleAPI.makeGooglePlayServicesAvailable(this).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        int result = googleAPI.isGooglePlayServicesAvailable(this);
                        if (result == ConnectionResult.SUCCESS) {
                            FirebaseMessaging.getInstance().subscribeToTopic("drivers");
                            FirebaseMessaging.getInstance().subscribeToTopic("android_drivers");
                            // Schedule a job that monitors this driver's status
                            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(SplashScreen.this));
                            Job myJob = dispatcher.newJobBuilder()
                                    .setService(DriverMonitorJob.class)
                                    .setTag("driver_monitor_job")
                                    .setReplaceCurrent(true)
                                    .setLifetime(Lifetime.FOREVER)
                                    .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                                    .setRecurring(true)
                                    .setTrigger(Trigger.executionWindow(0, 0))
                                    .setConstraints(Constraint.ON_ANY_NETWORK)
                                    .build();
                            dispatcher.schedule(myJob);

                            apiClient = new ApiClient(this, null);
                            sessionStore = new SessionPreferences(this);

                            try {
                                createNotificationChannel();
                                ProviderInstaller.installIfNeeded(getApplicationContext());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The setup is complete, start the loading process.
                            startLoading();
                        } else if (googleAPI.isUserResolvableError(result)) {
                            Dialog dialog = googleAPI.getErrorDialog(SplashScreen.this,
                                    result,
                                    99,
                                    new SplashCancelListener(SplashScreen.this));
                            dialog.show();
                        }
                        else {
                            finish();
                        }
                    }
                    else {
                        finish();
                    }
                });
            }
            else {
                finish();
            }
        }
        else {
            // Any other request code also closes the splash.
            finish();
        }
    }

    /**
     * The call runs on every launch. Creating a channel whose ID already exists does not add a
     * second channel.
     */
    public final void createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("beldario_driver_notifications_channel", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public final void startLoading() {
        // The session check runs off the main thread. Navigation afterwards reaches the UI through
        // runOnUiThread inside navigateAfterDelay.
        new Thread(this::loadSavedSession).start();
    }

    public void loadSavedSession() {
        String uid = sessionStore.getUid();
        String sessionToken = sessionStore.getSessionToken();
        // Both values are called with isEmpty directly, so the store must return non-null strings.
        // A user with no saved session waits the longer 2000 ms, against 100 ms after a server
        // reply.
        if (!uid.isEmpty() && !sessionToken.isEmpty()) {
            //Load saved session data
            registerWithInstanceId(uid, sessionToken);
        }
        else {
            navigateAfterDelay(GetStartedActivity.class, null, 2000);
        }
    }

    /**
     * The positive button tries the store app's market URI, falls back to the web listing if that
     * throws, and finishes either way. The negative button only finishes.
     */
    public void showUpdateDialog() {
        AppUtils.showUpdateDialog(
                SplashScreen.this,
                (dialog, which) -> {
                    final String appPackageName = getApplicationContext().getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }

                    finish();
                },
                (dialog, which) -> finish(),
                R.string.app_name,
                R.string.error_outdated_app,
                R.string.update
        );
    }

    /**
     * The fixed AppVersion and DeviceType values are sent with every start request.
     */
    public final void registerDriver(String uid, String instanceId) {
        HashMap<String, String> arguments = new HashMap<>();
        arguments.put("Uid", uid);
        arguments.put("InstanceId", instanceId);
        arguments.put("AppVersion", String.format(Locale.US, "%d", 13));
        arguments.put("DeviceType", "0");
        // The reply arrives through onSuccess or onError.
        apiClient.postAsync("Drivers", "Start", arguments, null);
    }

    public final void registerWithInstanceId(String uid, String sessionToken) {
        // The token must be set before registerDriver posts, because that request is authenticated
        // with it.
        apiClient.token = sessionToken;
        // Check if we have saved the instance ID previously.
        String instanceId = sessionStore.getInstanceId();
        // A cached instance ID is reused. Only when none is saved is one fetched from Firebase,
        // stored, and then used. If the fetch yields an empty token or fails, no request is sent
        // and the splash stays open.
        if (instanceId == null || instanceId.isEmpty()) {
            // Get the instance ID.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
                if (instanceIdResult.getToken() != null && !instanceIdResult.getToken().isEmpty()) {
                    sessionStore.setInstanceId(instanceIdResult.getToken());
                    registerDriver(uid, instanceIdResult.getToken());
                }
            });
        }
        else {
            registerDriver(uid, instanceId);
        }
    }

    /**
     * When intentToStart is non-null it wins over activity. The task runs on the timer's thread,
     * so starting the activity and finishing are posted to the UI thread. Finishing removes the
     * splash from the back stack.
     */
    public final void navigateAfterDelay(final Class<?> activity, final Intent intentToStart, int delay) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    startActivity(
                            ((intentToStart == null) ? new Intent(SplashScreen.this, activity) : intentToStart)
                    );

                    //Get rid of this screen
                    finish();
                });
            }
        }, delay);
    }
}
