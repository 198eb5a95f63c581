// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Job (firebase-jobdispatcher): a job's
// description (its JobService and tag) and its builder; lifetime, retry strategy, trigger and constraints
// are taken and not kept, since a job here runs only when runIntent starts it.
package com.firebase.jobdispatcher;

public class Job {

    public Class<? extends JobService> service;
    public String tag;
    public boolean replaceCurrent;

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
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Job build() {
            return job;
        }
    }
}
