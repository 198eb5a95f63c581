// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Lifetime (firebase-jobdispatcher):
// how long a scheduled job is kept.
package com.firebase.jobdispatcher;

public class Lifetime {

    // kept across reboots
    public static final int FOREVER = 2;
}
