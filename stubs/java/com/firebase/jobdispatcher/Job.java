/*
 * Stand-in for com.firebase.jobdispatcher.Job (and its builder) of the firebase-jobdispatcher
 * library, which Maven Central does not serve. Holds what the stand-in dispatcher uses: service,
 * tag, extras and execution window. Every job is one-off and replaces the pending job with its
 * tag; recurrence, retry strategy and constraints are accepted and not applied.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final Bundle extras;
    final Trigger trigger;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        extras = builder.extras;
        trigger = builder.trigger;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras = new Bundle();
        private Trigger trigger = Trigger.executionWindow(0, 0);

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
