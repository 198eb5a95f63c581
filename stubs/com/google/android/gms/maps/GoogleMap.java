// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (play-services-maps):
// a map that keeps its markers, its camera and its listeners; nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {

    public final UiSettings uiSettings = new UiSettings();
    public final ArrayList<Marker> markers = new ArrayList<>();
    // The camera: what it looks at and its zoom (2 shows the whole world)
    public LatLng cameraTarget = new LatLng(0, 0);
    public float cameraZoom = 2f;
    // A tap on a marker goes to this listener, as Google Maps does
    public OnMarkerClickListener onMarkerClickListener;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
