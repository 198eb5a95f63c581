// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (play-services-location):
// the settings of a location update request.
package com.google.android.gms.location;

public class LocationRequest {

    // metres the device must move between two updates
    public float smallestDisplacement = 0;

    public LocationRequest setSmallestDisplacement(float smallestDisplacementMeters) {
        smallestDisplacement = smallestDisplacementMeters;
        return this;
    }
}
