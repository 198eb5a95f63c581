/*
 * Shows an incoming trip request as a full-screen alert that can appear over the lock screen, with
 * the pickup on a map, the trip details, a looping ringtone, vibration and a countdown. onCreate
 * needs a TripRequestModel from the intent or saved state and finishes without one; the map,
 * location lookup and passenger marker then follow asynchronously through onMapReady. Accepting
 * posts a DriverAccepted request whose reply comes back through onSuccess or onError, while
 * rejecting, the timer running out and most failures return to the splash screen. Before each of
 * these exits stopAlerts runs, and it runs again in onDestroy.
 */
package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.screens.BaseActivity;
import app.api.ApiClient;
import com.app.network.common.ApiCallback;
import app.utils.SessionTokenCache;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.DefinedLocation;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.ServerResponse;
import com.beldario.captain.models.TripRequestModel;

import java.net.HttpURLConnection;
import java.util.HashMap;

import net.grandcentrix.tray.AppPreferences;

public class DriverAlertActivity extends BaseActivity implements ApiCallback, OnMapReadyCallback {

    /**
     * Fallback point added to the map bounds when no device location is known yet.
     */
    public static final LatLng DEFAULT_LOCATION = new LatLng(15.641850717395348, 32.53663267940283);
    /**
     * Static, so it is shared by every instance in the process: set in onCreate and onResume,
     * cleared in onDestroy and in onPause only when the activity is finishing.
     */
    public static boolean isForeground = false;

    /**
     * Filled asynchronously by the last-location lookup in onMapReady, so it stays null until
     * then, or for good if that lookup fails or returns nothing.
     */
    public Location currentLocation;
    public TextView timerText, passengerNameText, requestTypeText, passengersText, fareText, distanceText, startText;
    /**
     * Required for this screen: onCreate finishes straight away when neither the intent nor the
     * saved state supplies it.
     */
    public TripRequestModel tripRequest;
    public Button acceptButton, rejectButton;
    /**
     * The player, vibrator and timer are created in onCreate and are stopped together by
     * stopAlerts.
     */
    public MediaPlayer ringtonePlayer;
    public Vibrator vibrator;
    public CountDownTimer responseTimer;

    // Google Map
    public GoogleMap map;
    public MapView mapView;

    @Override
    public void onError(ServerResponse response, String function) {
        dismissProgress();
        runOnUiThread(() -> {
            // A 401 returns to the splash screen, which routes to login, and closes this one.
            // Every other failure falls through to the no-connection snackbar.
            if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                goToSplash();
                return;
            }
            // No internet connection
            showSnackbar(R.string.no_connection, Snackbar.LENGTH_INDEFINITE);
        });
    }

    @Override
    public void onSuccess(ApiResponse resp, String function) {
        dismissProgress();

        // Data is cast to Driver only when the response is not flagged as an error. A flagged
        // response, or one with null data, takes the dialog branch, and closing that dialog
        // silences the alerts and returns to the splash screen.
        Driver driver = !resp.isError() ? ((Driver) resp.getData()) : null;

        runOnUiThread(() -> {
            if (driver != null) {
                // user found
                startActivity(new Intent(this, MainActivity.class)
                        .putExtra("signed_in_driver", driver));
                finish();
            } else {
                AppUtils.showDialog(this, (dialog) -> {
                    stopAlerts();
                    goToSplash();
                }, R.string.app_name, AppUtils.errorMessage(resp.getCode()));
            }
        });
    }

    /**
     * Runs from the location listener in onMapReady, so map is already set when it is called; the
     * marker is placed at the trip's start point.
     */
    public final void addPassengerMarker() {
        runOnUiThread(() -> {
            MarkerOptions options = new MarkerOptions();
            options.title(tripRequest.getUserName());
            options.position(new LatLng(tripRequest.getStart().getLatitude(), tripRequest.getStart().getLongitude()));

            options.draggable(false);

            var bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.baseline_person_pin_white_24);
            var tintedPin = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            var canvas = new Canvas(tintedPin);

            var paint = new Paint();
            // SRC_ATOP tints only the pin's opaque pixels, so the icon keeps its transparent
            // background and takes on the single colour.
            paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#145082"), PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(bitmap, 0, 0, paint);

            options.icon(BitmapDescriptorFactory.fromBitmap(tintedPin));

            Marker passengerMarker = map.addMarker(options);

            var bounds = new LatLngBounds.Builder();
            bounds.include(passengerMarker.getPosition());

            if (currentLocation != null) {
                bounds.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            } else {
                bounds.include(DEFAULT_LOCATION);
            }

            // The camera centres on the pickup at zoom 13; any failure is printed and the marker
            // stays on the map.
            try {
                map.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(tripRequest.getStart().getLatitude(), tripRequest.getStart().getLongitude()),
                                13.f));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public final void goToSplash() {
        var intent = new Intent(this, SplashScreen.class);
        // The flag starts the splash screen as a new task, and finish removes this alert from the
        // back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isForeground = true;
        // A window feature has to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_driver_alert);

        // These flags let the alert show over the lock screen, wake the display and keep it on
        // while the driver decides.
        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        timerText = findViewById(R.id.timer_text_view);
        mapView = findViewById(R.id.map_view);
        // MapView needs each activity lifecycle call forwarded to it; the other lifecycle
        // overrides below do the same.
        mapView.onCreate(savedInstanceState);
        passengerNameText = findViewById(R.id.passenger_name_text_view);
        requestTypeText = findViewById(R.id.request_type_text_view);
        passengersText = findViewById(R.id.passengers_text_view);
        fareText = findViewById(R.id.fare_text_view);
        distanceText = findViewById(R.id.distance_text_view);
        startText = findViewById(R.id.start_text_view);
        acceptButton = findViewById(R.id.accept_button);
        rejectButton = findViewById(R.id.reject_button);

        var intent = getIntent();
        // An intent extra takes precedence over the saved state, so a fresh request replaces a
        // restored one.
        if (intent != null && intent.hasExtra("trip_model")) {
            tripRequest = (TripRequestModel) intent.getSerializableExtra("trip_model");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("trip_model")) {
            tripRequest = (TripRequestModel) savedInstanceState.getSerializable("trip_model");
        }

        if (tripRequest == null) {
            // The early return also keeps the timer, ringtone and vibration from starting when
            // there is no request to show.
            finish();
            return;
        }

        // Map view
        mapView.getMapAsync(this);

        // UI elements setup
        passengerNameText.setText(tripRequest.getUserName());
        // A gender value of 2 selects the female request label; any other value shows the general
        // label.
        requestTypeText.setText(
                tripRequest.getGender() == 2
                        ? R.string.female_request_type
                        : R.string.general_request_type);
        passengersText.setText(String.format(getString(R.string.number_of_passengers), tripRequest.getNumberOfPassengers()));
        fareText.setText(String.format(getString(R.string.amount_desc), tripRequest.getPrice()));
        var startLocation = tripRequest.getStart();
        startText.setText(String.format(getString(R.string.from_desc), startLocation.getTitle()));

        acceptButton.setOnClickListener((v) -> {
            stopAlerts();
            acceptTrip();
        });
        rejectButton.setOnClickListener((v) -> {
            stopAlerts();
            goToSplash();
        });

        // Converts the response time from seconds to milliseconds, so 30 becomes 30000 for a
        // countdown that ticks once per second.
        int responseTime = tripRequest.getResponseTime() * 1000;

        // response timer
        responseTimer = new CountDownTimer(responseTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 29400 ms left shows as 29.
                timerText.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Running out of time is handled the same way as pressing reject.
                stopAlerts();
                goToSplash();
            }
        };
        responseTimer.start();

        // play ringtone
        if (ringtonePlayer == null || !ringtonePlayer.isPlaying()) {
            try {
                // No initial delay, then 500 ms on and 500 ms off. A repeat index of 0 loops the
                // pattern from its start until cancel is called.
                long[] pattern = {0, 500, 500};
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(pattern, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                ringtonePlayer = new MediaPlayer();
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ringtone);
                ringtonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                afd.close();
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                // prepareAsync returns before the player is ready, so playback starts in the
                // prepared listener.
                ringtonePlayer.setOnPreparedListener((mp) -> ringtonePlayer.start());
                ringtonePlayer.setLooping(true);
                ringtonePlayer.prepareAsync();

                // max volume
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Raises the alarm stream to its maximum volume, and FLAG_PLAY_SOUND plays a
                // feedback sound for the change.
                audioManager.setStreamVolume(
                        AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                        AudioManager.FLAG_PLAY_SOUND);
            } catch (Exception e) {
                // When the ringtone cannot be set up, the vibration is cancelled as well, so the
                // alert is silent on both channels.
                try {
                    vibrator.cancel();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isForeground = false;
        // Alerts are stopped here too, which covers the activity being destroyed without accept,
        // reject or the timer ending.
        mapView.onDestroy();
        stopAlerts();
        releaseViewTree(this.passengerNameText.getRootView());
        System.gc();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        // Looks up the last known location on a separate thread. A SecurityException, thrown when
        // location permission is missing, is printed, and in that case no marker is added.
        new Thread(() -> {
            try {
                LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful() && task.getResult() != null) {
                                currentLocation = task.getResult();
                                if (currentLocation != null) {
                                    var currentLoc = new DefinedLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
                                    // The distance in metres is truncated to an int for display,
                                    // so 1534.7 shows as 1534.
                                    double distance = AppUtils.distanceMeters(currentLoc, tripRequest.getStart());
                                    runOnUiThread(() -> distanceText.setText(String.format(getString(R.string.distance_desc), (int) distance)));
                                }
                            }

                            // Runs whether or not a location was found, so the passenger marker
                            // always appears once the lookup completes.
                            addPassengerMarker();
                        });
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A plain pause, such as another window covering this one, leaves the flag true; only a
        // finishing pause clears it.
        if (isFinishing()) {
            isForeground = false;
        }
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onCreate reads back when the activity is recreated.
        outState.putSerializable("trip_model", tripRequest);
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /**
     * Uses the cached session token, or falls back to the stored one and caches it. An empty token
     * is used if none was stored. The reply arrives in onSuccess or onError.
     */
    public final void acceptTrip() {
        // make the rest call to accept trip
        var preferences = new AppPreferences(this);
        var sessionToken = SessionTokenCache.sessionToken;
        if (sessionToken == null || sessionToken.isEmpty()) {
            var token = preferences.getString("session_token", "");
            sessionToken = token == null ? "" : token;
            synchronized (SessionTokenCache.class) {
                SessionTokenCache.sessionToken = sessionToken;
            }
        }
        var apiClient = new ApiClient(this, sessionToken);

        // The progress indicator is dismissed in onSuccess or onError.
        showProgress(R.string.saving, false);

        var params = new HashMap<String /*key*/, String /*value*/>();
        params.put("UserId", tripRequest.getUserId());
        params.put("TripId", tripRequest.getId());
        // The stored uid defaults to an empty string when none is saved.
        var uid = preferences.getString("uid", "");
        params.put("Uid", uid == null ? "" : uid);
        apiClient.postAsync("Drivers", "DriverAccepted", params, null);
    }

    /**
     * Each step has its own try block, so a failure in one does not skip the rest. It runs from
     * accept, reject, timeout, the error dialog and onDestroy, so it usually runs more than once
     * per screen.
     */
    public final void stopAlerts() {
        try {
            vibrator.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (ringtonePlayer != null) {
                // A player that never got ready cannot stop; it is still released.
                try {
                    ringtonePlayer.stop();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                ringtonePlayer.release();
            }
            responseTimer.cancel();
            // Cleared after cancelling, so the timer is not reused.
            responseTimer = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Progress updates from the API client are ignored here.
     */
    @Override
    public void onProgress(int progress, String function) {
    }
}
