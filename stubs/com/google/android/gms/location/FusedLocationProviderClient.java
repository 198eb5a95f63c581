// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient
// (play-services-location), backed by Android's LocationManager: the last known location is the newest one
// any provider knows, and updates come from every provider but the passive one (and GPS, unless the
// request asks for high accuracy), at the request's interval and smallest displacement.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    // The Android listener behind each callback, shared by all clients as Play services would.
    public static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public final LocationManager locationManager;

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    // Throws SecurityException without a location permission, as LocationManager does.
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return Tasks.forResult(last);
    }

    // Each location a provider reports reaches the callback on the looper given, else the
    // calling thread's, else the main one.
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        for (String provider : locationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    || !LocationManager.GPS_PROVIDER.equals(provider))) {
                locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener, looper);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
