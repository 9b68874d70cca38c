/*
 * Stand-in for com.firebase.jobdispatcher.GooglePlayDriver of the firebase-jobdispatcher library,
 * which Maven Central does not serve. It only carries the context; FirebaseJobDispatcher hands the
 * jobs to Android's AlarmManager.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
