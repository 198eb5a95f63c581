// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobService (firebase-jobdispatcher):
// the service a scheduled job runs in. Started with FirebaseJobDispatcher.runIntent, it runs the job
// through onStartJob and stops itself when the job says it is done (returns false).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    // true while work goes on in the background, false when the job is done
    public abstract boolean onStartJob(JobParameters params);

    // true when the job should be retried
    public abstract boolean onStopJob(JobParameters params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent != null ? intent.getStringExtra(FirebaseJobDispatcher.EXTRA_TAG) : null;
        if (!onStartJob(new JobParameters(tag))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
