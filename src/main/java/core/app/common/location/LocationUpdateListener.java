/*
 * Adapts fused location callbacks to the driver monitor, which it holds from construction and
 * passes to the static sendLocation on every result.
 */
package core.app.common.location;

import android.location.Location;

import com.beldario.captain.services.DriverMonitorService;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

//
// Sends each location the fused client reports to the server through the driver monitor
//
public class LocationUpdateListener extends LocationCallback {

    public DriverMonitorService service;

    public LocationUpdateListener(DriverMonitorService service) {
        this.service = service;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        // Only the newest fix of each batch is sent, and a null one sends nothing.
        Location location = result.getLastLocation();
        if (location != null) {
            DriverMonitorService.sendLocation(service, location.getLatitude(), location.getLongitude());
        }
    }
}
