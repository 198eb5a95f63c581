package com.beldario.captain.models;

import java.io.Serializable;

/**
 * A named point: a trip's start or end, or the driver's position.
 */
public class DefinedLocation implements Serializable {
    public double latitude, longitude;
    public String title;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public DefinedLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
