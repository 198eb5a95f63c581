// Stand-in for Google Maps' com.google.android.gms.maps.MapView (play-services-maps):
// a plain FrameLayout (nothing is drawn) whose GoogleMap is made in onCreate and handed to
// getMapAsync callbacks on the main thread; the camera is kept across a recreation.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    public static final String CAMERA_KEY = "MapViewCamera";

    public GoogleMap map;
    public boolean started, resumed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap();
        // {latitude, longitude, zoom} as onSaveInstanceState wrote it
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_KEY)) {
            double[] camera = savedInstanceState.getDoubleArray(CAMERA_KEY);
            map.cameraTarget = new LatLng(camera[0], camera[1]);
            map.cameraZoom = (float) camera[2];
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Always later, never during the call; a destroyed view hands over nothing
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map != null) {
                callback.onMapReady(map);
            }
        });
    }

    public void onStart() {
        started = true;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        map = null;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null && map.cameraTarget != null) {
            outState.putDoubleArray(CAMERA_KEY, new double[]{map.cameraTarget.latitude, map.cameraTarget.longitude, map.cameraZoom});
        }
    }
}
