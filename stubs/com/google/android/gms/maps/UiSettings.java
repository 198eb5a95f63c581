// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (play-services-maps):
// the map's gesture and control switches, kept as set (nothing is drawn).
package com.google.android.gms.maps;

/**
 * Setters only store public flags, whereas Google Maps' UiSettings offers is…Enabled getters and
 * toggles gestures and controls.
 */
public class UiSettings {

    public boolean zoomGesturesEnabled = true;
    public boolean rotateGesturesEnabled = true;
    public boolean tiltGesturesEnabled = true;
    public boolean compassEnabled = true;
    public boolean myLocationButtonEnabled = true;
    public boolean mapToolbarEnabled = true;

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
