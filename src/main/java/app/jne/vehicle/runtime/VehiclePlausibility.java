/*
 * Provides stateless range checks that decide whether a raw number may be shown: a window for each
 * unit, a test for common failure values, and a forward-only check of odometer readings against
 * the last accepted value.
 */
package app.jne.vehicle.runtime;

/**
 * Plausibility guards for raw values turned into telemetry. A value that fails its plausibility window is
 * <b>rejected, not shown</b>.
 */
public final class VehiclePlausibility {

    private VehiclePlausibility() {}

    /** Canonical 16-bit sentinel ("$FF $FF") emitted when a read is unavailable. Reject, don't show. */
    public static final long SENTINEL_UNSIGNED_16 = 65535L;

    /** 8-bit sentinel ("$FF") for byte-oriented reads. */
    public static final long SENTINEL_UNSIGNED_8 = 255L;

    /**
     * True when {@code value} is physically plausible for a reading in {@code normalizedUnit}. NaN and
     * infinite values are never plausible. Defaults open ({@code true}) for an unlisted unit or a
     * {@code null} unit, so an unknown signal is presented rather than silently dropped.
     */
    public static boolean isPlausible(String normalizedUnit, double value) {
        // NaN and infinity are rejected before the unit switch, so they fail even for unlisted
        // units, which otherwise default to true.
        if (Double.isNaN(value) || Double.isInfinite(value)) return false;
        switch (normalizedUnit == null ? "" : normalizedUnit) {
            case "%":      return value >= 0.0 && value <= 100.0;
            case "km":     return value >= 0.0 && value <= 1.2E06;
            case "km/h":   return value >= 0.0 && value <= 320.0;
            // The power and rpm windows are symmetric around zero, so negative readings pass for
            // those units.
            case "kW":     return value >= -400.0 && value <= 400.0;
            case "\u00b0C": return value >= -60.0 && value <= 150.0;
            case "kPa":    return value >= 0.0 && value <= 600.0;
            case "V":      return value >= 0.0 && value <= 1000.0;
            case "rpm":    return value >= -30000.0 && value <= 30000.0;
            default:       return true;
        }
    }

    /** True for the raw values a failed read typically reports: 65535, 255 or -1. */
    public static boolean looksLikeSentinel(double value) {
        // This test is separate from isPlausible: 255 km/h lies inside the speed window, so only
        // this test catches it.
        return value == SENTINEL_UNSIGNED_16 || value == SENTINEL_UNSIGNED_8 || value == -1.0;
    }

    /**
     * Odometer sanity. A counter that reads {@code < 0}, or that has gone <i>backwards</i> beyond a small
     * tolerance, is a corrupted read rather than a real drop in mileage. The tolerance is one kilometre.
     */
    public static boolean isPlausibleOdometer(double currentKm, double lastKm) {
        if (currentKm < 0) return false;
        if (lastKm < 0) return true; // no baseline yet
        // With a last value of 1000, a reading of 999.2 passes and 998.9 fails, and a negative
        // last value means there is no baseline, so any non-negative reading passes.
        return currentKm >= lastKm - 1.0;
    }
}
