/*
 * Stand-in for com.firebase.jobdispatcher.Trigger of the firebase-jobdispatcher library, which
 * Maven Central does not serve. An execution window in seconds from the time the job is scheduled.
 */
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
