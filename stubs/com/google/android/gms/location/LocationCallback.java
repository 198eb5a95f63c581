// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback (play-services-location):
// extended by the app to receive location updates from FusedLocationProviderClient.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
