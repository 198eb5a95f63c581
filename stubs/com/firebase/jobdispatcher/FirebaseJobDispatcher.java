// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.FirebaseJobDispatcher
// (firebase-jobdispatcher). There is no Play services scheduler here: scheduled jobs are kept in the
// process, by tag, and the host (in a run or test, the test) runs one by starting its JobService with
// runIntent(context, tag), whose onStartCommand calls onStartJob.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseJobDispatcher {

    public static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    // scheduled jobs, by tag
    public static final Map<String, Job> jobs = new LinkedHashMap<>();

    public final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    // A job under a tag already scheduled replaces it only when it asks to.
    public int schedule(Job job) {
        synchronized (jobs) {
            if (job.replaceCurrent || !jobs.containsKey(job.tag)) {
                jobs.put(job.tag, job);
            }
        }
        return SCHEDULE_RESULT_SUCCESS;
    }

    public void cancelAll() {
        synchronized (jobs) {
            jobs.clear();
        }
    }

    // The intent that starts the scheduled job's JobService to run it, or null when no job has the tag.
    public static Intent runIntent(Context context, String tag) {
        Job job;
        synchronized (jobs) {
            job = jobs.get(tag);
        }
        if (job == null) {
            return null;
        }
        return new Intent(context, job.service).putExtra(EXTRA_TAG, tag);
    }
}
