// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Constraint (firebase-jobdispatcher):
// conditions a job waits for.
package com.firebase.jobdispatcher;

public class Constraint {

    // runs only with a network connection of any kind
    public static final int ON_ANY_NETWORK = 2;
}
