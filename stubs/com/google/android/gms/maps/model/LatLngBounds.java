// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLngBounds (play-services-maps):
// its Builder grows a south-west / north-east box around the points it is given.
package com.google.android.gms.maps.model;

public class LatLngBounds {

    public static final class Builder {
        public LatLng southwest;
        public LatLng northeast;

        public Builder include(LatLng point) {
            if (southwest == null) {
                southwest = point;
                northeast = point;
            } else {
                southwest = new LatLng(Math.min(southwest.latitude, point.latitude), Math.min(southwest.longitude, point.longitude));
                northeast = new LatLng(Math.max(northeast.latitude, point.latitude), Math.max(northeast.longitude, point.longitude));
            }
            return this;
        }
    }
}
