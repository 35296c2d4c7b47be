/*
 * Maps the agent state, the user switches, accOn and the state of charge to one capture mode plus
 * a short reason code, with no side effects. decide() checks in a fixed order: agent running, then
 * whether accOn is known, then accOn true (dashcam) or false (Sentinel, gated by soc). paused()
 * separately turns a SentinelGuard verdict into one of three pause modes. Callers read
 * Decision.mode and reason, or the wants* helpers.
 */
package app.jne.sentry;

/** Pure scheduler for the dashcam/Sentinela state machine. */
public final class CapturePolicy {
    /**
     * Default minimum soc for Sentinel, on the same 0..100 scale that soc is checked against.
     */
    public static final double MIN_SENTINEL_SOC = 20;

    public enum Mode {
        OFF, DASHCAM, SENTINEL, LOW_SOC, WAITING_FOR_ACC, WAITING_FOR_SOC, OUTSIDE_SCHEDULE, SAFE_LOCATION, WAITING_FOR_LOCATION
    }

    public static final class Decision {
        public final Mode mode;
        public final String reason;
        private Decision(Mode mode, String reason) { this.mode = mode; this.reason = reason; }
        /**
         * Only SENTINEL counts; LOW_SOC and the waiting modes do not.
         */
        public boolean wantsSentinel() { return mode == Mode.SENTINEL; }
        public boolean wantsDashcam() { return mode == Mode.DASHCAM; }
    }

    public static Decision decide(boolean running, boolean dashcamAutomatic, boolean sentinelAutomatic,
            boolean monitoringRequested, boolean manualDashcam, Boolean accOn, Double soc) {
        return decide(running, dashcamAutomatic, sentinelAutomatic, monitoringRequested,
                manualDashcam, accOn, soc, MIN_SENTINEL_SOC);
    }

    public static Decision decide(boolean running, boolean dashcamAutomatic, boolean sentinelAutomatic,
            boolean monitoringRequested, boolean manualDashcam, Boolean accOn, Double soc,
            double minimumSoc) {
        // The minimum is checked first, so an out-of-range value throws even when the agent is
        // stopped.
        if (!Double.isFinite(minimumSoc) || minimumSoc < 10 || minimumSoc > 90)
            throw new IllegalArgumentException("Minimum SOC");
        if (!running) return decision(Mode.OFF, "agent_stopped");
        boolean dashcamAllowed = dashcamAutomatic || manualDashcam;
        boolean sentinelAllowed = sentinelAutomatic || monitoringRequested;
        // An unknown accOn waits if either capture path is allowed, and is OFF otherwise.
        if (accOn == null) return decision(dashcamAllowed || sentinelAllowed ? Mode.WAITING_FOR_ACC : Mode.OFF,
                dashcamAllowed || sentinelAllowed ? "power_unavailable" : "capture_disabled");
        // accOn true never leads to Sentinel, even when monitoring was requested.
        if (accOn) return decision(dashcamAllowed ? Mode.DASHCAM : Mode.OFF,
                dashcamAllowed ? "power_on" : "dashcam_disabled");
        if (sentinelAllowed)
            return sentinel(soc, false, minimumSoc);
        return decision(Mode.OFF, "power_off");
    }

    private static Decision sentinel(Double soc, boolean manualRequest, double minimumSoc) {
        // soc counts only if it is finite and within 0..100. For example, soc 15 with minimum 20
        // gives LOW_SOC, while null or 150 gives WAITING_FOR_SOC.
        boolean validSoc = soc != null && Double.isFinite(soc) && soc >= 0 && soc <= 100;
        if (validSoc && soc < minimumSoc)
            return decision(Mode.LOW_SOC, "low_soc");
        if (!validSoc && !manualRequest) return decision(Mode.WAITING_FOR_SOC, "soc_unavailable");
        return decision(Mode.SENTINEL, manualRequest ? (validSoc ? "manual_sentinel"
                : "manual_sentinel_soc_unavailable") : "power_off");
    }

    public static Decision paused(SentinelGuard.Verdict verdict) {
        switch (verdict) {
            case OUTSIDE_SCHEDULE: return decision(Mode.OUTSIDE_SCHEDULE, "outside_schedule");
            case SAFE_LOCATION: return decision(Mode.SAFE_LOCATION, "safe_location");
            case WAITING_FOR_LOCATION: return decision(Mode.WAITING_FOR_LOCATION, "location_unavailable_or_boundary");
            // Any other verdict is a caller error.
            default: throw new IllegalArgumentException("Not paused");
        }
    }

    private static Decision decision(Mode mode, String reason) { return new Decision(mode, reason); }
    private CapturePolicy() { }
}
