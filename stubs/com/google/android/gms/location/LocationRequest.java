// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (play-services-location):
// the settings of a location update request.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    // metres the device must move between two updates
    public float smallestDisplacement = 0;
    // milliseconds between two updates: an hour unless set
    public long interval = 3600000;
    // balanced power leaves GPS off
    public int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setSmallestDisplacement(float smallestDisplacementMeters) {
        smallestDisplacement = smallestDisplacementMeters;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
