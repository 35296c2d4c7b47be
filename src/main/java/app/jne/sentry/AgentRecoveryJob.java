/*
 * Keeps a persisted periodic job alive while the "agent_enabled" preference is true. Each run
 * restarts VehicleService in the foreground and then asks AutoStartSetup for an idle request.
 * ensureScheduled creates or cancels the job. onStartJob rechecks the same flag, so turning it off
 * stops the job on its next run even if ensureScheduled is never called again.
 */
package app.jne.sentry;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public final class AgentRecoveryJob extends JobService {
    static final int ID = 717;

    static void ensureScheduled(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        SharedPreferences preferences = context.getSharedPreferences("sentry", MODE_PRIVATE);
        if (!preferences.getBoolean("agent_enabled", false)) {
            scheduler.cancel(ID);
            return;
        }
        // Returning early leaves an already pending job untouched, since scheduling the same ID
        // again would replace it and restart its period.
        if (scheduler.getPendingJob(ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(ID,
                new ComponentName(context, AgentRecoveryJob.class))
                .setPeriodic(15 * 60_000L)
                .setPersisted(true)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        SharedPreferences preferences = getSharedPreferences("sentry", MODE_PRIVATE);
        if (!preferences.getBoolean("agent_enabled", false)) {
            getSystemService(JobScheduler.class).cancel(ID);
            return false;
        }
        try {
            startForegroundService(new Intent(this, VehicleService.class));
        } catch (IllegalStateException | SecurityException ignored) {
            Log.w("JneSentryRecovery", "Service restart deferred by Android");
        }
        AutoStartSetup.requestIdle(this);
        // Returning false reports the work as finished synchronously, so no jobFinished call is
        // needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
