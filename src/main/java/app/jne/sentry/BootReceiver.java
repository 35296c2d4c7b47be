/*
 * Handles system broadcasts for the agent. On shutdown it tells the running runtime to prepare and
 * stops there. After an app update it first runs the post-update hook. For boot-like actions, and
 * only when the stored agent_enabled flag is set, it requests idle setup, schedules the recovery
 * job and then asks Android to start VehicleService in the foreground.
 */
package app.jne.sentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/** Prepares the agent for shutdown and restarts it after boot or update when enabled. */
public final class BootReceiver extends BroadcastReceiver {
    /**
     * Accepts the standard boot-completed and package-replaced actions plus two vendor quick-boot
     * power-on action strings.
     */
    static boolean startsAgent(String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SHUTDOWN.equals(intent == null ? null : intent.getAction())) {
            AgentRuntime runtime = ((SentryApp) context.getApplicationContext()).activeRuntime();
            if (runtime != null) runtime.prepareForShutdown();
            return;
        }
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent == null ? null : intent.getAction())) {
            // Failures are swallowed so that the update hook cannot block the restart that follows
            // for the same broadcast.
            try { SentryUpdate.afterReplaced(context); }
            catch (RuntimeException ignored) { }
        }
        String action = intent == null ? null : intent.getAction();
        if (!startsAgent(action)) return;
        SharedPreferences prefs = context.getSharedPreferences("sentry", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("agent_enabled", false)) return;
        AutoStartSetup.requestIdle(context);
        // Scheduling happens before the start attempt, so it is in place even if the start below
        // throws.
        AgentRecoveryJob.ensureScheduled(context);
        try {
            Intent service = new Intent(context, VehicleService.class)
                    .putExtra("system_boot",
                            !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action));
            context.startForegroundService(service);
        } catch (IllegalStateException | SecurityException ignored) {
            Log.w("JneSentryRecovery", "Boot restart deferred by Android");
        }
    }
}
