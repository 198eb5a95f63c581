// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Job (firebase-jobdispatcher): a job's
// description (its JobService, tag, lifetime, retry strategy, trigger and constraints) and its builder.
package com.firebase.jobdispatcher;

public class Job {

    public Class<? extends JobService> service;
    public String tag;
    public boolean replaceCurrent;
    public int lifetime;
    public RetryStrategy retryStrategy;
    public boolean recurring;
    public Trigger trigger;
    public int[] constraints;

    public static class Builder {

        public final Job job = new Job();

        public Builder setService(Class<? extends JobService> service) {
            job.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            job.tag = tag;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            job.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            job.lifetime = lifetime;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            job.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            job.recurring = recurring;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            job.trigger = trigger;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            job.constraints = constraints;
            return this;
        }

        public Job build() {
            return job;
        }
    }
}
