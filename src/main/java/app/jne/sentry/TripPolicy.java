/*
 * Static checks and conversions for trip recording: filtering nullable readings by range, the trip
 * start condition, odometer delta filtering, great-circle GPS distance, choosing a distance
 * source, and energy estimated from state of charge. Except haversineKm, the methods return null
 * or a fallback for missing, non-finite or out-of-range input rather than throwing.
 */
package app.jne.sentry;

public final class TripPolicy {
    private TripPolicy() {}
    public static Double inRange(Double value, double min, double max) {
        // Null, NaN and infinity all become null, so callers need only one null check.
        return value != null && Double.isFinite(value) && value >= min && value <= max ? value : null;
    }
    public static boolean starts(Boolean carOn, Double speedKmh, String gear) {
        // speedKmh is unboxed only after inRange proved it non-null. Example: car on, 5 km/h, gear
        // D starts a trip; 1 km/h or gear N does not.
        return Boolean.TRUE.equals(carOn) && inRange(speedKmh, 0, 350) != null && speedKmh > 1 && ("D".equals(gear) || "R".equals(gear));
    }
    /** Rejects resets, reverse jumps and speeds physically outside capability
     *  during the individual time delta between samples. */
    public static Double odometerDeltaKm(Double previous, Double current, long elapsedMs) {
        if (inRange(previous, 0, 5_000_000) == null || inRange(current, 0, 5_000_000) == null || elapsedMs <= 0) return null;
        double delta = current - previous;
        // The ceiling is 350 km/h over the elapsed time plus 1 km of slack, capped at 2000 km:
        // 60,000 ms allows 60000 × 350 / 3,600,000 + 1 ≈ 6.83 km.
        if (delta < 0 || delta > Math.min(2000, elapsedMs * 350.0 / 3_600_000.0 + 1)) return null;
        return delta;
    }
    public static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
            * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Earth mean radius in km; a is clamped to [0, 1] so rounding cannot make either square
        // root NaN.
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(Math.min(1, a)), Math.sqrt(Math.max(0, 1 - a)));
    }
    /** Prefers the odometer whose delta is already filtered above. GPS is a
     *  fallback for trips with missing or nonphysical odometer samples. */
    public static String distanceSource(boolean hasOdometer, double odometerKm, int gpsPoints, double gpsKm) {
        // With an odometer present, a zero odometer distance still wins when GPS has no usable
        // distance. Example: 0 km odometer with 10 points and 5 km of GPS gives GPS; 0 km with 1
        // point gives ODOMETER.
        if (hasOdometer && (odometerKm > 0 || gpsPoints < 2 || gpsKm <= 0)) return "ODOMETER";
        return gpsPoints >= 2 ? "GPS" : "UNAVAILABLE";
    }
    /** Converts an observed, non-negative SoC drop or rise into energy using
     *  the user's configured capacity and must be presented as estimated. */
    public static Double energyKwh(Double startSoc, Double endSoc, Double configuredCapacityKwh, boolean charge) {
        if (inRange(startSoc, 0, 100) == null || inRange(endSoc, 0, 100) == null
                || inRange(configuredCapacityKwh, 0.1, 500) == null) return null;
        double drop = charge ? endSoc - startSoc : startSoc - endSoc;
        // Example: a discharge from 80 to 60 with 50 kWh capacity gives 20 / 100 × 50 = 10 kWh; a
        // change in the wrong direction gives null.
        return drop >= 0 ? drop / 100.0 * configuredCapacityKwh : null;
    }
}
