/*
 * The agent's receiver com.peltefen.unlocker.JneAutoStartReceiver as AgentHostExample plays it:
 * AUTOSTART becomes the automation's local request (quiet in idle mode); PARKED_MCU is answered by
 * checking the app's lease file with McuLeasePolicy and writing its status file; UPDATE is answered
 * with an UPDATE_RESULT (nothing newer here).
 */
package com.gpack.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.peltefen.setup.BydAutostartAutomation;
import com.peltefen.setup.McuLeasePolicy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Each broadcast is dispatched on its action, and the "package" extra names the target app for all
 * three actions; any other action is ignored.
 */
public final class JneAutoStartReceiver extends BroadcastReceiver {
    /**
     * Action strings matched in onReceive alongside BydAutostartAutomation.REQUEST.
     */
    static final String LEASE = "com.peltefen.setup.PARKED_MCU";
    static final String UPDATE = "com.peltefen.setup.UPDATE";
    private final Context agent;
    private final AgentAccessibilityService service;
    /** Outcome of each autostart request, in order. */
    final List<Boolean> autostart = new ArrayList<>();

    /**
     * The agent context is used to reach the target app's files and to run the automation; the
     * service performs the taps and sends the update reply.
     */
    JneAutoStartReceiver(Context agent, AgentAccessibilityService service) {
        this.agent = agent;
        this.service = service;
    }

    @Override public void onReceive(Context context, Intent intent) {
        String target = intent.getStringExtra("package");
        switch (intent.getAction()) {
            // Only a "mode" extra of exactly "idle" makes the request quiet; each outcome is
            // appended to autostart through the callback.
            case BydAutostartAutomation.REQUEST -> BydAutostartAutomation.requestLocal(agent, target,
                    service::tap, "idle".equals(intent.getStringExtra("mode")), autostart::add);
            case LEASE -> answerLease(target, intent.getStringExtra("nonce"));
            // The reply is limited to the target package and to receivers holding
            // BydAutostartAutomation.PERMISSION; its state is always CURRENT.
            case UPDATE -> service.sendBroadcast(new Intent("com.peltefen.setup.UPDATE_RESULT")
                    .setPackage(target).putExtra("state", "CURRENT"), BydAutostartAutomation.PERMISSION);
            default -> { }
        }
    }

    private void answerLease(String target, String nonce) {
        try {
            // A package context of the target gives its external files directory, where both the
            // lease file and the status file live.
            File dir = agent.createPackageContext(target, 0).getExternalFilesDir(null);
            JSONObject lease = new JSONObject(Files.readString(new File(dir, "jne-mcu-lease.json").toPath()));
            // The lease's "at" is compared against time since boot, so a lease with no "at" is
            // read as -1.
            long now = SystemClock.elapsedRealtime();
            // REFUSED when the lease is invalid for this nonce and time, otherwise HELD or READY
            // from the stored parked flag. Going by SetupPolicyTest, a lease at 10000 is still
            // valid at 40000 but not at 40001.
            String state = !McuLeasePolicy.valid(lease.optString("nonce"), nonce, lease.optBoolean("hold"),
                    lease.optLong("at", -1), now) ? "REFUSED"
                    : McuLeasePolicy.parked(lease.optBoolean("parked"), 0, now) ? "HELD" : "READY";
            // The status echoes the request's nonce rather than the stored one, so the caller can
            // match it to its request.
            Files.write(new File(dir, "jne-mcu-status.json").toPath(), new JSONObject().put("nonce", nonce)
                    .put("state", state).put("at", now).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            // A missing package, a missing file or bad JSON ends here, so no status file is
            // written and onReceive throws.
            throw new IllegalStateException(error);
        }
    }
}
