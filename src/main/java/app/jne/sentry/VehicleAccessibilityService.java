/*
 * Uses the accessibility connection only as a start trigger. When connected, and only if the
 * agent_enabled preference is true, it schedules AgentRecoveryJob and starts VehicleService as a
 * foreground service; accessibility events and interrupts are ignored.
 */
package app.jne.sentry;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/// Starts the vehicle service when the agent is enabled. This service performs
/// no UI introspection.
public final class VehicleAccessibilityService extends AccessibilityService {
    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        if (getSharedPreferences("sentry", MODE_PRIVATE)
                .getBoolean("agent_enabled", false)) {
            AgentRecoveryJob.ensureScheduled(this);
            startForegroundService(new Intent(this, VehicleService.class));
        }
    }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
    @Override public void onInterrupt() { }
}
