package com.beldario.captain.models;

import java.io.Serializable;

/**
 * A passenger's request on a public route, at the point it was made.
 */
public class UserRequest implements Serializable {
    public double latitude, longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
