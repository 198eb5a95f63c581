/*
 * Exercises DriverMonitorService. While the driver is on a trip, it runs in the foreground and
 * posts each reported location, which the tests read back from the backend's driver record. It
 * stops itself when the trip flag is off, when no network is left, or when the backend's reply
 * ends the trip or the session. onTrip builds a real accepted trip and is also used by
 * DriverMonitorJobTest. startMonitor starts the service, report feeds it a GPS fix through the
 * shadow LocationManager, and stoppedByReply lets a test alter the session before one fix and then
 * waits for the service to stop.
 */
package com.beldario.captain.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import app.api.SessionPreferences;

import backend.BackendServer;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.models.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DriverMonitorServiceTest extends AppTestCase {

    // A driver who accepted a request, with the session's trip flag and number set as MainActivity sets them
    public static Driver onTrip(AppTestCase test) throws Exception {
        Driver driver = test.signedInDriver(true, true, true);
        // Creates a request on route 1 for a passenger named Amna, with gender 2 and 1 passenger.
        // The returned push carries the request's Id and UserId in its Data.
        Map<String, String> push = backend.requestTrip(driver.getUid(), 1, "Amna", 2, 1);
        JsonObject request = JsonParser.parseString(push.get("Data")).getAsJsonObject();
        SessionPreferences session = new SessionPreferences(test.context);
        // Accepting through the API with the session's own token gives back the driver with a
        // current trip. The trip number from that reply is then stored.
        driver = (Driver) call(session.getSessionToken(), "DriverAccepted", params("Uid", driver.getUid(),
                "UserId", request.get("UserId").getAsString(), "TripId", request.get("Id").getAsString()), null).getData();
        session.setInTrip(true);
        session.setTripNumber(driver.getCurrentTrip().getTripNumber());
        return driver;
    }

    public ServiceController<DriverMonitorService> startMonitor() {
        // Fine location permission is granted before the service is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildService(DriverMonitorService.class, new Intent(context, DriverMonitorService.class)).create().startCommand(0, 1);
    }

    public void report(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall time and the elapsed realtime are set to now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    // Starts the monitor on a session set up as given, reports a location and waits for the reply to stop it
    public SessionPreferences stoppedByReply(Consumer<SessionPreferences> setup) {
        // The monitor job is scheduled first, so the auth tests can check that the reply cancelled
        // it through FirebaseJobDispatcher.jobs.
        new FirebaseJobDispatcher(new GooglePlayDriver(context)).schedule(new FirebaseJobDispatcher(new GooglePlayDriver(context))
                .newJobBuilder().setService(DriverMonitorJob.class).setTag("driver_monitor_job").build());
        // The setup runs after onTrip has filled the session, so whatever it changes overrides the
        // trip state.
        setup.accept(new SessionPreferences(context));
        ServiceController<DriverMonitorService> monitor = startMonitor();
        report(15.55, 32.55);
        waitFor(() -> shadowOf(monitor.get()).isStoppedBySelf());
        monitor.destroy();
        // A new SessionPreferences reads what the service left in storage.
        return new SessionPreferences(context);
    }

    @Test
    public void tripPostsEachReportedLocationFromForeground() throws Exception {
        BackendServer.Driver driver = backend.drivers.get(onTrip(this).getUid());
        ServiceController<DriverMonitorService> monitor = startMonitor();
        // The service must be in the foreground with notification id 1.
        assertEquals(1, shadowOf(monitor.get()).getLastForegroundNotificationId());
        assertNotNull(shadowOf(monitor.get()).getLastForegroundNotification());
        report(15.1234567, 32.5);
        // 15.1234567 arrives as 15.123457, because the latitude reaches the backend rounded to six
        // decimal places. 32.5 is unchanged.
        waitFor(() -> Double.valueOf(15.123457).equals(driver.latitude) && Double.valueOf(32.5).equals(driver.longitude));
        // the next update is asked for 10 seconds on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A second fix at new coordinates shows that updates keep being posted, not just the first
        // one.
        report(15.6445, 32.4777);
        waitFor(() -> Double.valueOf(15.6445).equals(driver.latitude) && Double.valueOf(32.4777).equals(driver.longitude));
        assertFalse(shadowOf(monitor.get()).isStoppedBySelf());
        monitor.destroy();
        // Destroying the service clears the static isRunning flag.
        assertFalse(DriverMonitorService.isRunning);
    }

    @Test
    public void stopsWithoutTripFlagOrConnectivity() throws Exception {
        onTrip(this);
        new SessionPreferences(context).setInTrip(false);
        // With the flag cleared, the service stops itself at once and never posts a foreground
        // notification.
        ServiceController<DriverMonitorService> cleared = startMonitor();
        assertTrue(shadowOf(cleared.get()).isStoppedBySelf());
        assertNull(shadowOf(cleared.get()).getLastForegroundNotification());
        cleared.destroy();

        new SessionPreferences(context).setInTrip(true);
        ServiceController<DriverMonitorService> monitor = startMonitor();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls onLost on every registered network callback, imitating the loss of a network.
        Runnable lose = () -> shadowOf(manager).getNetworkCallbacks().forEach(c -> c.onLost(ShadowNetwork.newInstance(1)));
        lose.run();
        // Losing a network while an active one remains leaves the monitor running. Only with no
        // active network does it stop itself and leave the foreground.
        assertFalse(shadowOf(monitor.get()).isStoppedBySelf());
        shadowOf(manager).setActiveNetworkInfo(null);
        lose.run();
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
        assertTrue(shadowOf(monitor.get()).isForegroundStopped());
        monitor.destroy();
    }

    @Test
    public void authFailuresWipeSessionAndCancelJobs() throws Exception {
        // There are two ways to spoil the session: a token the backend never issued, and a uid set
        // to "0". Either reply must wipe uid, token, trip flag and trip number, and cancel every
        // job.
        List<Consumer<SessionPreferences>> spoils = Arrays.asList(s -> s.setSessionToken("expired"), s -> s.setUid("0"));
        for (Consumer<SessionPreferences> spoil : spoils) {
            onTrip(this);
            SessionPreferences session = stoppedByReply(spoil);
            assertEquals("", session.getUid());
            assertEquals("", session.getSessionToken());
            assertFalse(session.isInTrip());
            // trip_number is read with a default of "x", so a removed key would fail this check.
            // The key must be stored as empty.
            assertEquals("", session.preferences.getString("trip_number", "x"));
            assertTrue(FirebaseJobDispatcher.jobs.isEmpty());
        }
    }

    @Test
    public void noCurrentTripClearsOnlyTripFlag() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        // The driver is signed in but has no accepted trip, so the location update is refused.
        // Only the trip flag is cleared; the uid, the token and the scheduled job all stay.
        SessionPreferences session = stoppedByReply(s -> s.setInTrip(true));
        assertFalse(session.isInTrip());
        assertEquals(driver.getUid(), session.getUid());
        assertFalse(session.getSessionToken().isEmpty());
        assertFalse(FirebaseJobDispatcher.jobs.isEmpty());
    }
}
