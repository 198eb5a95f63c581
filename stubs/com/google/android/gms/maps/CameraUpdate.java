// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (play-services-maps):
// a camera move, kept as its target and zoom (NaN keeps the map's zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

    public final LatLng target;
    public final float zoom;

    public CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
