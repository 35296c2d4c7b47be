/*
 * Keeps an MCU lease alive while the app needs it. update rewrites a lease file holding this
 * install's owner nonce and parked flag, then reads back the status file the unlocker writes. It
 * re-sends the request broadcast when no fresh healthy status is found. Both files live in the
 * app's external files directory and carry elapsedRealtime stamps, so both sides compare
 * boot-relative times. Callers poll update; release writes a non-holding lease once.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** Requests the external unlocker's MCU lease for this running app through a
    lease file and a broadcast, and tracks the status the unlocker reports. */
final class VehiclePowerLease {
    private final Context context;
    private final File root;
    /**
     * The owner id persists across restarts, so a status written for an earlier process still
     * matches.
     */
    private final String nonce;
    private long requested, written;
    private boolean active, parked;
    /**
     * Volatile so readers outside the synchronized methods see the latest value.
     */
    volatile String status = "IDLE";

    VehiclePowerLease(Context context) {
        this.context = context.getApplicationContext();
        root = context.getExternalFilesDir(null);
        SharedPreferences preferences = context.getSharedPreferences("sentry", Context.MODE_PRIVATE);
        String value = preferences.getString("mcu_lease_owner", null);
        if (value == null || !value.matches("[a-f0-9-]{36}")) {
            value = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before any lease uses it.
            preferences.edit().putString("mcu_lease_owner", value).commit();
        }
        nonce = value;
    }

    synchronized boolean holding() { return active && "HELD".equals(status); }

    synchronized void update(boolean required, boolean parkedNow) {
        if (!required) { release(); return; }
        long now = SystemClock.elapsedRealtime();
        if (root == null) { status = "STORAGE_UNAVAILABLE"; return; }
        // A parked change forces an immediate rewrite instead of waiting for the 3-second refresh.
        boolean changed = parked != parkedNow;
        parked = parkedNow;
        if (!active || changed || now - written >= 3_000) {
            // On write failure, active and written stay unchanged, so the next call retries.
            if (!write(true)) return;
            written = now;
            active = true;
        }
        boolean healthy = false;
        File file = new File(root, "jne-mcu-status.json");
        if (file.isFile() && file.length() <= 2048) {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
                // Only the first line is parsed; any read or parse failure is swallowed and leaves
                // healthy false.
                JSONObject value = new JSONObject(input.readLine());
                long age = now - value.optLong("at", 0);
                // A status counts only when it carries this nonce and was stamped within the last
                // 10 seconds; a future stamp (negative age) is rejected.
                if (nonce.equals(value.optString("nonce")) && age >= 0 && age < 10_000) {
                    status = value.optString("state", "UNKNOWN");
                    healthy = "HELD".equals(status) || "READY".equals(status) || "STARTING".equals(status);
                }
            } catch (Exception ignored) {}
        }
        // While unhealthy, the request is re-sent at most every 10 seconds; between sends the last
        // status is kept.
        if (!healthy && (requested == 0 || now - requested >= 10_000)) {
            requested = now;
            status = "REQUESTED";
            // Sent only to the named receiver, and only if that receiver holds the given
            // permission.
            context.sendBroadcast(new Intent("com.peltefen.setup.PARKED_MCU")
                .setClassName("com.gpack.agent", "com.peltefen.unlocker.JneAutoStartReceiver")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("package", context.getPackageName()).putExtra("nonce", nonce),
                "com.gpack.agent.permission.JNE_SETUP");
        }
    }

    private boolean write(boolean hold) {
        if (root == null) return false;
        // AtomicFile keeps readers from ever seeing a half-written lease; failWrite discards the
        // partial file.
        AtomicFile atomic = new AtomicFile(new File(root, "jne-mcu-lease.json"));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(new JSONObject().put("nonce", nonce).put("hold", hold).put("parked", parked)
                .put("at", SystemClock.elapsedRealtime())
                .toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
            return true;
        } catch (Exception ignored) {
            if (output != null) atomic.failWrite(output);
            status = "LEASE_WRITE_FAILED";
            return false;
        }
    }

    synchronized void release() {
        // Only an active lease is released, so repeated calls write once.
        if (active) { write(false); active = false; status = "RELEASING"; }
    }
}
