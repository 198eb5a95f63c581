// Stand-in for Google Maps' com.google.android.gms.maps.MapView (play-services-maps):
// a plain FrameLayout (nothing is drawn) whose GoogleMap is made in onCreate and handed to
// getMapAsync callbacks on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap();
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
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        map = null;
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
