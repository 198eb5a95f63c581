// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobParameters (firebase-jobdispatcher):
// the job being run, by its tag.
package com.firebase.jobdispatcher;

public class JobParameters {

    public final String tag;

    public JobParameters(String tag) {
        this.tag = tag;
    }
}
