/*
 * Foreground service that, while the session shows the driver in a trip and both network and
 * location are available, requests high-accuracy location updates through a
 * LocationUpdateListener. sendLocation posts coordinates to Drivers/UpdateLocation using the
 * service's session and ApiClient, so it needs onStartCommand to have set both fields and stops
 * working after onDestroy clears them. Server replies come back through the ApiCallback methods:
 * an auth failure wipes the stored credentials and cancels scheduled jobs, and any other error, or
 * a lost network, stops the service once checkPreconditions fails.
 */
package com.beldario.captain.services;

import app.shared.common.utils.AppUtils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.app.network.common.ApiCallback;
import app.api.ApiClient;
import app.api.SessionPreferences;
import core.app.common.location.LocationUpdateListener;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.beldario.captain.R;
import com.beldario.captain.misc.BeldarioDriverApplication;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.ServerResponse;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DriverMonitorService extends Service implements ApiCallback {

    public static final String serviceLogTag = DriverMonitorService.class.getSimpleName();

    /**
     * Set at every start command, even one that then fails its checks; it returns to false only in
     * onDestroy, after stopSelfSafely has taken effect.
     */
    public static boolean isRunning = false;

    public FusedLocationProviderClient locationClient;
    public LocationCallback locationCallback;
    public BroadcastReceiver receiver;
    /**
     * Losing any network re-runs the checks and stops the service only when they fail, so
     * switching from Wi-Fi to mobile data keeps it alive.
     */
    public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLost(Network network) {
            if (!checkPreconditions()) {
                stopSelfSafely();
            }
        }
    };

    public SessionPreferences session;
    public ApiClient api;

    /**
     * Static and given the service explicitly; reads service.session and service.api, which are
     * null before onStartCommand and after onDestroy.
     */
    public static void sendLocation(DriverMonitorService service, double latitude, double longitude) {
        Map<String, String> vars = new HashMap<>();

        vars.put("Uid", service.session.getUid());
        // Locale.US fixes the decimal point whatever the device locale; for example 30.0444
        // becomes "30.044400", since %f always prints six decimals.
        vars.put("Latitude", String.format(Locale.US, "%f", latitude));
        vars.put("Longitude", String.format(Locale.US, "%f", longitude));
        service.api.postAsync("Drivers", "UpdateLocation", vars, null);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(BeldarioDriverApplication.localeManager.setLocale(base));
        Log.d(serviceLogTag, "attachBaseContext");
    }

    @Override
    public void onProgress(int progress, String function) {
    }

    @Override
    public void onError(ServerResponse serverResponse, String function) {
        // HTTP 401 means the stored token was refused, so the session is cleared rather than
        // retried.
        if(serverResponse.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) { //invalid token
            resetTripAndStop();
            return;
        }

        // Other transport errors keep the service running as long as trip, network and location
        // still hold.
        if(!checkPreconditions()) {
            stopSelfSafely();
        }
    }

    @Override
    public void onSuccess(ApiResponse apiResponse, String function) {
        // Non-error responses need no action; only flagged errors are examined.
        if(apiResponse.isError()) {
            if(AppUtils.isAuthError(apiResponse.getCode())) {
                resetTripAndStop();
                return;
            }

            switch (apiResponse.getCode()) {
                // Code -12 clears only the trip flag and stops, leaving the uid and token in
                // place, unlike the auth branch above.
                case -12:
                    session.setInTrip(false);
                    stopSelfSafely();
                    return;
            }

            if(!checkPreconditions()) {
                stopSelfSafely();
            }
        }
    }

    /**
     * Creates a fresh SessionPreferences on every call and stores it in session, so a call here is
     * what makes session usable by resetTripAndStop and onStartCommand. Returns true only when all
     * three conditions hold.
     */
    public final boolean checkPreconditions() {

        session = new SessionPreferences(this);
        boolean inTrip = session.isInTrip();

        return (inTrip && AppUtils.isNetworkAvailable(this) && AppUtils.isLocationEnabled(this));
    }

    /**
     * Relies on session having been set by an earlier checkPreconditions. Clears uid, token,
     * mobile number, trip flag and trip number, then cancels every FirebaseJobDispatcher job
     * before stopping.
     */
    public final void resetTripAndStop() {
        session.setUid(null);
        session.setSessionToken(null);
        session.setMobileNumber(null);
        session.setInTrip(false);
        session.preferences.put("trip_number", "");

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        dispatcher.cancelAll();
        stopSelfSafely();
    }

    // foreground notification shown while the driver service runs
    public final void startForegroundNotification() {
        // On Android 8 and later this channel id must already be registered with
        // NotificationManager for the notification to appear.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "beldario_driver_notifications_channel");
        builder.setContentText(getText(R.string.driver_service));
        builder.setContentTitle(getText(R.string.app_name));
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker(getText(R.string.app_name));
        builder.setWhen(System.currentTimeMillis());

        // A fixed id of 1, so repeated start commands replace the same notification rather than
        // adding new ones.
        startForeground(1, builder.build());
    }

    public final void stopSelfSafely() {
        try {
            // A failure here is caught so that stopSelf below still runs.
            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // API 21 and up uses a NetworkCallback; older releases fall back to the
        // CONNECTIVITY_ACTION broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder().build();
            manager.registerNetworkCallback(request, networkCallback);
        } else {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Acts on any broadcast carrying the no-connectivity extra, whatever its
                    // value, and then re-checks the preconditions.
                    if (intent != null && intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                        if (!checkPreconditions()) {
                            stopSelfSafely();
                        }
                    }
                }
            };
            registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(serviceLogTag, "Driver Service Stopped");
        // Cleared here so DriverMonitorJob may start the monitor again.
        isRunning = false;

        // Mirrors the registration in onCreate; on older releases the broadcast receiver is
        // removed below instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.unregisterNetworkCallback(networkCallback);
        }

        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
            locationClient = null;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        session = null;
        api = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Set before the checks, so a job firing meanwhile sees the service as running.
        isRunning = true;

        if(checkPreconditions()) {
            try {
                // A notification failure is only logged, and location tracking still goes ahead.
                startForegroundNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The client is kept across start commands, and the old callback is removed below
                // so repeated starts do not stack listeners.
                if(locationClient == null) {
                    locationClient = LocationServices.getFusedLocationProviderClient(this);
                }

                if (locationCallback != null) {
                    locationClient.removeLocationUpdates(locationCallback);
                }

                // session was refreshed by checkPreconditions just above, so the client gets the
                // current token.
                api = new ApiClient(this, session.getSessionToken());
                locationCallback = new LocationUpdateListener(this);
                LocationRequest request = new LocationRequest();
                // GPS accuracy, asked every 10 seconds; updates arrive only after the device moves
                // at least this far.
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                request.setInterval(10000); //milliseconds
                // Updates are also held back until the device has moved 100 metres, even when 10
                // seconds have passed.
                request.setSmallestDisplacement(100); //metres
                //noinspection MissingPermission
                locationClient.requestLocationUpdates(request, locationCallback, null);
            } catch (SecurityException e) {
                e.printStackTrace();
                // A missing location permission, or any other failure here, stops the service
                // instead of leaving it in the foreground without updates.
                stopSelfSafely();
            } catch (Exception e) {
                e.printStackTrace();
                stopSelfSafely();
            }
        } else {
            stopSelfSafely();
        }

        // The system will not recreate this service after killing it; restarts come only from
        // explicit start calls.
        return START_NOT_STICKY;
    }
}
