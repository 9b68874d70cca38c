/*
 * Stand-in for com.firebase.jobdispatcher.FirebaseJobDispatcher of the firebase-jobdispatcher
 * library, which Maven Central does not serve. It hands each job to Android's AlarmManager: an
 * ELAPSED_REALTIME alarm over the job's execution window whose PendingIntent starts the job's
 * JobService with the job's extras. The request code is the tag's hash, so scheduling a tag again
 * replaces its alarm, and cancel(tag) finds it again. The service class of each tag is kept in
 * SharedPreferences, because cancel gets only the tag and the PendingIntent must match.
 */
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public final class FirebaseJobDispatcher {
    private static final String PREFS = "com.firebase.jobdispatcher.jobs";
    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        prefs().edit().putString(job.tag, job.service.getName()).commit();
        Intent intent = new Intent().setClassName(context, job.service.getName()).putExtras(job.extras);
        PendingIntent pending = PendingIntent.getService(context, job.tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long start = SystemClock.elapsedRealtime() + job.trigger.windowStart * 1000L;
        long length = (job.trigger.windowEnd - job.trigger.windowStart) * 1000L;
        alarmManager().setWindow(AlarmManager.ELAPSED_REALTIME, start, length, pending);
    }

    public void cancel(String tag) {
        String service = prefs().getString(tag, null);
        if (service == null) return;
        Intent intent = new Intent().setClassName(context, service);
        PendingIntent pending = PendingIntent.getService(context, tag.hashCode(), intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) {
            alarmManager().cancel(pending);
            pending.cancel();
        }
        prefs().edit().remove(tag).commit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
