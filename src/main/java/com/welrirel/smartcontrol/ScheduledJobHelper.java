/*
 * Schedules one non-persisted JobScheduler job for the given service class and extras under the
 * caller's job ID, to run at least 100 ms later on any network; any exception is caught and
 * dropped, so the caller gets no sign of the outcome.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/*-----------------------------------------------------
 Schedules a one-off job for the given service class.
 -----------------------------------------------------*/
class ScheduledJobHelper {
    ScheduledJobHelper(Activity context, Class theClass, PersistableBundle extras, int jobId) {

        try {
            JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName mServiceComponent;

            mServiceComponent = new ComponentName(context, theClass);
            // The backoff starts at 500 ms with policy 0, the linear backoff constant, and a job
            // already scheduled under the same jobId is replaced.
            JobInfo.Builder builder = new JobInfo.Builder(jobId, mServiceComponent)
                    .setMinimumLatency(100)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(false)
                    .setBackoffCriteria(500,0)
                    .setExtras(extras);

            mJobScheduler.schedule(builder.build());
        } catch (Exception ignored) {
        }
    }
}
