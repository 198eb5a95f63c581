/*
 * Checks what starts DriverMonitorService: the scheduled driver monitor job, removal of the app's
 * task, and a change of location providers. Each check first drains the application's record of
 * started services, then triggers the event, then reads the last service requested. The trip comes
 * from DriverMonitorServiceTest.onTrip, and the session's in-trip flag is switched to cover both
 * states.
 */
package com.beldario.captain.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import app.api.SessionPreferences;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.activities.SplashScreen;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class DriverMonitorJobTest extends AppTestCase {

    // The service the code under test asked Android to start last, or null; earlier requests are dropped
    public String started() {
        Intent intent, last = null;
        // Each getNextStartedService call removes one entry, so the loop empties the record and
        // keeps only the newest.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            last = intent;
        }
        return last == null ? null : last.getComponent().getClassName();
    }

    public String runJob() {
        // This call clears earlier starts, so the result reflects only what the job asks for.
        started();
        // The job service is started with the intent for the "driver_monitor_job" tag, the same
        // tag the test waits on after opening the splash screen.
        Robolectric.buildService(DriverMonitorJob.class, FirebaseJobDispatcher.runIntent(context, "driver_monitor_job")).create().startCommand(0, 1);
        return started();
    }

    public void setInTrip(boolean inTrip) {
        new SessionPreferences(context).setInTrip(inTrip);
    }

    @Test
    public void scheduledJobStartsMonitorOnlyInTripWhenNotRunning() throws Exception {
        DriverMonitorServiceTest.onTrip(this);
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Opening SplashScreen is expected to schedule the job. The wait ends once an intent
        // exists for its tag.
        waitFor(() -> FirebaseJobDispatcher.runIntent(context, "driver_monitor_job") != null);
        // The job starts the monitor only while in trip. It does not start one while a monitor is
        // already running, which is why the monitor built below is destroyed at the end.
        assertEquals(DriverMonitorService.class.getName(), runJob());
        setInTrip(false);
        assertNull(runJob());
        setInTrip(true);
        ServiceController<DriverMonitorService> monitor = Robolectric.buildService(DriverMonitorService.class).create().startCommand(0, 1);
        assertNull(runJob());
        monitor.destroy();
    }

    @Test
    public void removingTaskRestartsMonitorInTrip() throws Exception {
        DriverMonitorServiceTest.onTrip(this);
        // The loop runs once out of trip and once in trip. In both cases the service stops itself
        // after onTaskRemoved, and only in trip does it start the monitor.
        for (boolean inTrip : new boolean[]{false, true}) {
            setInTrip(inTrip);
            started();
            ServiceController<OnTaskRemovedService> service = Robolectric.buildService(OnTaskRemovedService.class).create().startCommand(0, 1);
            service.get().onTaskRemoved(new Intent());
            assertEquals(inTrip ? DriverMonitorService.class.getName() : null, started());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        }
    }

    @Test
    public void gpsChangeDuringTripRestartsMonitor() throws Exception {
        DriverMonitorServiceTest.onTrip(this);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With location turned off, a provider change starts nothing. Once location is on, the
        // change starts the monitor, but not after the in-trip flag is cleared.
        shadowOf(manager).setLocationEnabled(false);
        assertNull(gpsChanged());
        shadowOf(manager).setLocationEnabled(true);
        assertEquals(DriverMonitorService.class.getName(), gpsChanged());
        setInTrip(false);
        assertNull(gpsChanged());
    }

    public String gpsChanged() {
        started();
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // The condition holds at once. Afterwards started() reports whatever the broadcast led to.
        waitFor(() -> true);
        return started();
    }
}
