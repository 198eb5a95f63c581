// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Trigger (firebase-jobdispatcher):
// when a job may run, as a window in seconds from now.
package com.firebase.jobdispatcher;

public class Trigger {

    public final int windowStart;
    public final int windowEnd;

    public Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
