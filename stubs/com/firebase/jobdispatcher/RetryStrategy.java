// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.RetryStrategy (firebase-jobdispatcher):
// how a failed job is retried.
package com.firebase.jobdispatcher;

public class RetryStrategy {

    public static final int RETRY_POLICY_LINEAR = 2;

    // retried after 30 seconds, then later each time, up to an hour
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(RETRY_POLICY_LINEAR, 30, 3600);

    public final int policy;
    public final int initialBackoffSeconds;
    public final int maximumBackoffSeconds;

    public RetryStrategy(int policy, int initialBackoffSeconds, int maximumBackoffSeconds) {
        this.policy = policy;
        this.initialBackoffSeconds = initialBackoffSeconds;
        this.maximumBackoffSeconds = maximumBackoffSeconds;
    }
}
