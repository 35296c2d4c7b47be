/*
 * Holds the PIN lock state. The salted hash, iteration count, failure count and wait deadline
 * persist in the "sentry-lock" preferences, while the unlock flag and the background timestamp are
 * static and shared by the whole process. Screens call markStarted and markStopped so needsUnlock
 * can relock after the app has been away too long. check verifies a PIN and applies
 * AppLockPolicy's backoff; set, applyRemote and clear replace or erase the stored credentials.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.Base64;

public final class AppLock {
    private static final String PREFS = "sentry-lock";
    private static volatile boolean unlocked;
    private static volatile long leftAt;
    /**
     * Count of started screens, changed only inside the synchronized markStarted and markStopped.
     */
    private static int started;

    public enum Check { OK, WRONG, WAIT }

    private AppLock() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context context) {
        SharedPreferences preferences = prefs(context);
        // All three values must be present, so a cleared or partly written store never demands a
        // PIN.
        return preferences.getBoolean("enabled", false)
                && !preferences.getString("salt", "").isEmpty()
                && !preferences.getString("hash", "").isEmpty();
    }

    public static boolean needsUnlock(Context context) {
        return AppLockPolicy.needsUnlock(enabled(context), unlocked, leftAt, SystemClock.elapsedRealtime());
    }

    public static synchronized void markStarted() {
        started++;
        // Returning while unlocked cancels the background timestamp, so time already spent away no
        // longer counts toward relocking.
        if (unlocked) leftAt = 0;
    }

    public static synchronized void markStopped() {
        started = Math.max(0, started - 1);
        // Only the last stop records the time, so moving between screens does not start the relock
        // timer.
        if (started == 0) leftAt = SystemClock.elapsedRealtime();
    }

    private static void markUnlocked() {
        unlocked = true;
        leftAt = 0;
    }

    public static long waitMs(Context context) {
        // The deadline uses wall-clock time and is persisted, so the backoff survives a process
        // restart.
        long until = prefs(context).getLong("wait_until", 0);
        long now = System.currentTimeMillis();
        return until > now ? until - now : 0;
    }

    public static synchronized Check check(Context context, String pin) {
        if (waitMs(context) > 0) return Check.WAIT;
        SharedPreferences preferences = prefs(context);
        boolean ok;
        // Malformed Base64 and parameters that hash rejects both raise IllegalArgumentException,
        // and either is treated as a wrong PIN.
        try {
            ok = AppLockPolicy.matches(pin,
                    Base64.getDecoder().decode(preferences.getString("salt", "")),
                    preferences.getInt("iterations", AppLockPolicy.ITERATIONS),
                    Base64.getDecoder().decode(preferences.getString("hash", "")));
        } catch (IllegalArgumentException ignored) { ok = false; }
        if (ok) {
            // commit writes synchronously, so the counters are already reset when OK is returned.
            preferences.edit().putInt("failures", 0).putLong("wait_until", 0).commit();
            markUnlocked();
            return Check.OK;
        }
        // The failure count persists across restarts. For example, the fourth miss gives
        // waitAfter(4) = 0 and returns WRONG, while the fifth gives 30,000 ms and returns WAIT.
        int failures = preferences.getInt("failures", 0) + 1;
        long wait = AppLockPolicy.waitAfter(failures);
        preferences.edit()
                .putInt("failures", failures)
                .putLong("wait_until", wait > 0 ? System.currentTimeMillis() + wait : 0)
                .commit();
        return wait > 0 ? Check.WAIT : Check.WRONG;
    }

    public static synchronized void set(Context context, String pin) {
        byte[] salt = new byte[AppLockPolicy.SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        store(context, salt, AppLockPolicy.ITERATIONS,
                AppLockPolicy.hash(pin, salt, AppLockPolicy.ITERATIONS));
        markUnlocked();
    }

    public static synchronized void applyRemote(Context context, AppLockPolicy.Remote remote) {
        if ("clear".equals(remote.action)) {
            clear(context);
        } else {
            store(context, remote.salt, remote.iterations, remote.hash);
            // A remote set forces the user to enter the new PIN before the app unlocks again.
            unlocked = false;
        }
    }

    public static synchronized void clear(Context context) {
        // Clearing removes every key, including failures and the deadline; enabled then reads
        // false, so needsUnlock stays false whatever the unlocked flag holds.
        prefs(context).edit().clear().commit();
    }

    private static void store(Context context, byte[] salt, int iterations, byte[] hash) {
        prefs(context).edit()
                .putBoolean("enabled", true)
                .putString("salt", Base64.getEncoder().encodeToString(salt))
                .putInt("iterations", iterations)
                .putString("hash", Base64.getEncoder().encodeToString(hash))
                .putInt("failures", 0)
                .putLong("wait_until", 0)
                .commit();
    }
}
