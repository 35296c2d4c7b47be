/*
 * Maps a handful of optional telemetry signals to one display mode, checked in a fixed priority
 * order, and tells the UI whether that mode prefers the cluster theme.
 */
package app.jne.vehicle.runtime;

import java.util.Locale;

/**
 * A derived, advisory classification of the drive state the launcher UI reacts to. It is never a control
 * input; it only decides cosmetic things (e.g. which theme the cluster follows).
 */
public enum VehicleContextMode {
    UNKNOWN,
    PARKED,
    DRIVING,
    REVERSE,
    CHARGING,
    V2L,
    CAMERA,
    SENTRY,
    DIAGNOSTIC;

    /**
     * Best-effort derivation from whatever telemetry is currently observed. Any signal that is null/absent
     * is simply not used — the result falls back to {@link #UNKNOWN} rather than guessing.
     */
    public static VehicleContextMode derive(String gear, Double speedKmh,
                                            Boolean charging, Boolean dischargingV2L) {
        // Power states win over gear: V2L discharge beats charging, either one beats any gear
        // value, and a null Boolean counts as false.
        if (Boolean.TRUE.equals(dischargingV2L)) return V2L;
        if (Boolean.TRUE.equals(charging)) return CHARGING;
        if (gear == null || gear.trim().isEmpty()) return UNKNOWN;
        String g = gear.trim().toUpperCase(Locale.ROOT);
        if (g.startsWith("R")) return REVERSE;
        if (g.startsWith("P")) return PARKED;
        if (g.startsWith("D") || g.startsWith("N")) {
            // D or N at up to 0.5 km/h reads as parked, so "d" at 0.3 becomes PARKED while "D"
            // with no speed becomes DRIVING; any other leading letter ends as UNKNOWN.
            if (speedKmh != null && speedKmh <= 0.5) return PARKED;
            return DRIVING;
        }
        return UNKNOWN;
    }

    /** True for modes where the cluster theme is preferred. */
    public boolean prefersClusterTheme() {
        return this == DRIVING || this == REVERSE;
    }
}
