/*
 * Asks a separate agent app, over a permission-protected broadcast, to update this app, and
 * records the request and its outcome in the "sentry" preferences. maybeAuto passes vehicle state
 * and the stored times to UpdatePolicy, then calls request. afterReplaced records success once the
 * package has been replaced after a request. report exposes the stored fields as JSON, and listen
 * turns the agent's result broadcasts into Portuguese messages for the UI. REQUESTED_AT, STATE and
 * STATE_AT are the state shared across these steps.
 */
package app.jne.sentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

final class SentryUpdate {
    static final String UPDATE = "com.peltefen.setup.UPDATE";
    static final String RESULT = "com.peltefen.setup.UPDATE_RESULT";
    static final String REQUESTED_AT = "update_requested_at";
    static final String STATE = "update_state";
    static final String STATE_AT = "update_state_at";
    static final String STATE_VERSION = "update_state_version";
    /**
     * Captured when this class loads. The value maybeAuto passes as boot is therefore the time
     * since class load, not since device boot.
     */
    private static final long PROCESS_START = SystemClock.elapsedRealtime();

    interface Listener { void state(String message); }

    private SentryUpdate() {}

    static boolean request(Context c) {
        // The explicit component targets the agent's receiver. The extra carries this app's
        // package name.
        Intent i = new Intent(UPDATE).setClassName("com.gpack.agent",
                "com.peltefen.unlocker.JneAutoStartReceiver").putExtra("package", c.getPackageName());
        // When no receiver matches, returns false without sending or recording anything, leaving
        // the caller to decide what to store.
        if (c.getPackageManager().queryBroadcastReceivers(i, 0).isEmpty()) return false;
        // Only receivers that hold the JNE_SETUP permission get this broadcast.
        c.sendBroadcast(i, "com.gpack.agent.permission.JNE_SETUP");
        SharedPreferences p = c.getSharedPreferences("sentry", Context.MODE_PRIVATE);
        p.edit().putLong(REQUESTED_AT, System.currentTimeMillis()).apply();
        return true;
    }

    static void maybeAuto(Context c, String gear, Double speedKmh, String engine) {
        SharedPreferences p = c.getSharedPreferences("sentry", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis(), boot = SystemClock.elapsedRealtime() - PROCESS_START;
        // UpdatePolicy decides from gear, speed, engine, the stored times, the state and the
        // agent's start code. Only REQUEST and START_OLD change anything here.
        switch (UpdatePolicy.decide(now, boot, gear, speedKmh, engine,
                p.getLong(REQUESTED_AT, 0), p.getLong(STATE_AT, 0), p.getString(STATE, ""),
                AutoStartSetup.startCode(c))) {
            case REQUEST -> {
                if (!request(c)) {
                    // A failed send stamps REQUESTED_AT just like a sent request, so
                    // UpdatePolicy's next decision sees this attempt.
                    p.edit().putLong(REQUESTED_AT, now).apply();
                    remember(c, "NO_START", null);
                }
            }
            case START_OLD -> { p.edit().putLong(REQUESTED_AT, now).apply(); remember(c, "START_OLD", null); }
            default -> {}
        }
    }

    static void afterReplaced(Context c) {
        SharedPreferences p = c.getSharedPreferences("sentry", Context.MODE_PRIVATE);
        // Only a replacement that UpdatePolicy ties to a recorded request is stored as UPDATED,
        // together with a fixed version string.
        if (UpdatePolicy.replacedByRequest(System.currentTimeMillis(),
                p.getLong(REQUESTED_AT, 0), p.getLong(STATE_AT, 0), p.getString(STATE, "")))
            remember(c, "UPDATED", "0.4.0-beta.32");
    }

    static void remember(Context c, String state, String offered) {
        SharedPreferences.Editor e = c.getSharedPreferences("sentry", Context.MODE_PRIVATE).edit()
                .putString(STATE, state != null && state.matches("[A-Z_]{1,24}") ? state : "FAILED")
                .putLong(STATE_AT, System.currentTimeMillis());
        // A null offered version, or one over 32 characters, clears the stored version instead of
        // being truncated.
        if (offered != null && offered.length() <= 32) e.putString(STATE_VERSION, offered); else e.remove(STATE_VERSION);
        e.apply();
    }

    static JSONObject report(Context c) throws JSONException {
        SharedPreferences p = c.getSharedPreferences("sentry", Context.MODE_PRIVATE);
        JSONObject j = new JSONObject().put("sentryCode", BuildConfig.VERSION_CODE);
        try {
            PackageInfo i = c.getPackageManager().getPackageInfo("com.gpack.agent", 0);
            // Strips every character except letters, digits, dot, underscore and hyphen, then caps
            // the result at 32 characters. "1.2 (beta)" becomes "1.2beta", and an empty result is
            // reported as "?".
            String v = i.versionName == null ? "" : i.versionName.replaceAll("[^0-9A-Za-z._-]", "");
            j.put("start", v.isEmpty() ? "?" : v.substring(0, Math.min(32, v.length())))
                    .put("startCode", AutoStartSetup.startCode(c));
        } catch (Exception error) { j.put("start", "ausente").put("startCode", 0); }
        long requested = p.getLong(REQUESTED_AT, 0), at = p.getLong(STATE_AT, 0);
        if (requested > 0) j.put("requestedAt", requested);
        // state and stateAt appear only after remember has stored a time.
        if (at > 0) j.put("state", p.getString(STATE, "")).put("stateAt", at);
        String offered = p.getString(STATE_VERSION, null);
        if (offered != null) j.put("offered", offered);
        return j;
    }

    static String message(Intent i) {
        // String.valueOf turns a missing extra into "null". That value, like a null intent, falls
        // through to the default failure text.
        String state = i == null ? "" : String.valueOf(i.getStringExtra("state"));
        return switch (state) {
            case "CURRENT" -> "O JNE Sentry já está na versão mais recente.";
            // Reached only with a non-null intent, because a null intent yields "". A missing
            // version extra prints as "null".
            case "INSTALLING" -> "Baixando e instalando a versão " + i.getStringExtra("version")
                    + "… o Sentry vai reiniciar sozinho.";
            case "UPDATED" -> "Atualização instalada.";
            default -> "Não foi possível atualizar agora. Confira a internet da central e tente de novo.";
        };
    }

    static BroadcastReceiver listen(Context c, Listener listener) {
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent i) { listener.state(message(i)); }
        };
        // Only senders holding the JNE_SETUP permission can deliver results here. The caller owns
        // the returned receiver and is responsible for unregistering it.
        c.registerReceiver(r, new IntentFilter(RESULT), "com.gpack.agent.permission.JNE_SETUP", null);
        return r;
    }
}
