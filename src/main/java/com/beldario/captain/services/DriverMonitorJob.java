/*
 * Scheduled job that brings the driver monitor back after it has stopped: when
 * DriverMonitorService is not running and Tray preferences show "is_in_trip" as true, it calls
 * AppUtils.startDriverMonitor. All work happens synchronously inside onStartJob.
 */
package com.beldario.captain.services;

import app.shared.common.utils.AppUtils;

import android.content.Context;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.beldario.captain.misc.BeldarioDriverApplication;

import net.grandcentrix.tray.AppPreferences;

public class DriverMonitorJob extends JobService {

    /**
     * Uses the application class's simple name, so this job's log lines share the application's
     * tag.
     */
    public final String jobLogTag = BeldarioDriverApplication.class.getSimpleName();

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(BeldarioDriverApplication.localeManager.setLocale(base));
        Log.d(jobLogTag, "attachBaseContext");
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Static flag set in DriverMonitorService.onStartCommand and cleared in its onDestroy, so
        // a live monitor is not started twice.
        if(DriverMonitorService.isRunning) {
            return false;
        }

        Context applicationContext = getApplicationContext();
        AppPreferences session = new AppPreferences(applicationContext);
        final boolean isInTrip = session.getBoolean("is_in_trip", false);

        if(isInTrip) {
            AppUtils.startDriverMonitor(applicationContext);
        }

        // returning false means done with work, true means we're still sending asynchronously
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False tells the dispatcher not to retry the job when it is stopped early.
        return false;
    }
}
