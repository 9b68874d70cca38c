/*
 * Stand-in for com.firebase.jobdispatcher.JobService of the firebase-jobdispatcher library, which
 * Maven Central does not serve. A plain started Service: the alarm set by FirebaseJobDispatcher
 * starts it with the job's extras, and onStartJob runs on the main thread. When onStartJob returns
 * false the job is done and the service stops; when it returns true the service keeps running for
 * the job's background work until the job calls jobFinished. The stand-in never stops a job early,
 * so it never calls onStopJob, and it never reschedules a finished job.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!onStartJob(new JobParameters(intent.getExtras()))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
