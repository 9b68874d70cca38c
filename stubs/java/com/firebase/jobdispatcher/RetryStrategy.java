/*
 * Stand-in for com.firebase.jobdispatcher.RetryStrategy of the firebase-jobdispatcher library,
 * which Maven Central does not serve. Only the constant the app uses; the stand-in does not retry
 * jobs.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
