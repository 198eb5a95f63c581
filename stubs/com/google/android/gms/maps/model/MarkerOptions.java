// Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions (play-services-maps):
// what a marker is made from; each setter returns the options for chaining.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    public LatLng position;
    public String title, snippet;
    public BitmapDescriptor icon;
    public boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
