/*
 * Stand-in for com.firebase.jobdispatcher.JobParameters of the firebase-jobdispatcher library,
 * which Maven Central does not serve. Carries the extras the job was scheduled with.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class JobParameters {
    private final Bundle extras;

    JobParameters(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
