/*
 * Asks the com.gpack.agent package to set up autostart by broadcasting AUTOSTART in one of two
 * modes. request sends MODE_OPEN once per app version code. requestIdle sends MODE_IDLE at most
 * IDLE_MAX_ATTEMPTS times, at least ten minutes apart, and only when that package's version code
 * is at least START_QUIET_CODE. Both stop once AutoStartResultReceiver stores a confirmed result.
 * The counters live in the "sentry" preferences that AgentRecoveryJob also reads.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

final class AutoStartSetup {
    static final String MODE_OPEN = "open";
    static final String MODE_IDLE = "idle";
    static final long START_QUIET_CODE = 56;
    static final int IDLE_MAX_ATTEMPTS = 6;
    static final long IDLE_MIN_INTERVAL_MS = 600_000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sentry", Context.MODE_PRIVATE);
    }

    static boolean confirmed(Context context) {
        return prefs(context).getBoolean("byd_autostart_confirmed", false)
                && prefs(context).getInt("byd_autostart_version", 0)
                == BuildConfig.VERSION_CODE;
    }

    static void request(Context context) {
        SharedPreferences preferences = prefs(context);
        if (confirmed(context)
                || preferences.getInt("byd_autostart_attempt_version", 0)
                == BuildConfig.VERSION_CODE) return;
        // The marker is written before sending, so an undelivered broadcast still counts and
        // request never retries under the same marker.
        preferences.edit()
                .putInt("byd_autostart_attempt_version", BuildConfig.VERSION_CODE)
                .commit();
        send(context, MODE_OPEN);
    }

    static void requestIdle(Context context) {
        if (confirmed(context) || startCode(context) < START_QUIET_CODE) return;
        SharedPreferences preferences = prefs(context);
        int version = preferences.getInt("byd_autostart_idle_version", 0);
        // A count stored under a different marker is treated as zero, so a new marker starts a
        // fresh allowance.
        int attempts = version == BuildConfig.VERSION_CODE
                ? preferences.getInt("byd_autostart_idle_count", 0) : 0;
        long lastAt = preferences.getLong("byd_autostart_idle_at", 0);
        long now = System.currentTimeMillis();
        // A clock that went backwards does not block a new attempt.
        if (attempts >= IDLE_MAX_ATTEMPTS
                || (now >= lastAt && now - lastAt < IDLE_MIN_INTERVAL_MS)) return;
        // The count and time are recorded before sending, so every send consumes an attempt until
        // a skipped result returns one.
        preferences.edit()
                .putInt("byd_autostart_idle_version", BuildConfig.VERSION_CODE)
                .putInt("byd_autostart_idle_count", attempts + 1)
                .putLong("byd_autostart_idle_at", now)
                .commit();
        send(context, MODE_IDLE);
    }

    static void skipped(Context context) {
        SharedPreferences preferences = prefs(context);
        if (preferences.getInt("byd_autostart_idle_version", 0)
                != BuildConfig.VERSION_CODE) return;
        // The decrement is floored at zero, so repeated skipped results cannot build up extra
        // attempts.
        preferences.edit().putInt("byd_autostart_idle_count",
                Math.max(0, preferences.getInt("byd_autostart_idle_count", 0) - 1))
                .apply();
    }

    static long startCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.gpack.agent", 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) { return 0; }
    }

    private static void send(Context context, String mode) {
        Intent intent = new Intent("com.peltefen.setup.AUTOSTART")
                .setClassName("com.gpack.agent", "com.peltefen.unlocker.JneAutoStartReceiver")
                .putExtra("package", context.getPackageName()).putExtra("mode", mode);
        // The broadcast goes out only when a receiver resolves, and the permission limits delivery
        // to receivers that hold it.
        if (!context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
            context.sendBroadcast(intent, "com.gpack.agent.permission.JNE_SETUP");
    }
}
