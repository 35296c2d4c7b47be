/*
 * Decides whether the automatic Sentinela may run now under its policy: the schedule windows use
 * AutomationProgram.Schedule, the safe zones AutomationRules.distanceMeters. A zone counts only
 * when the fix tells inside from outside: its accuracy circle lies wholly inside or outside.
 */
package app.jne.sentry;

public final class SentinelGuard {
    public enum Verdict { ALLOW, OUTSIDE_SCHEDULE, SAFE_LOCATION, WAITING_FOR_LOCATION }

    /**
     * A null accuracy counts as unknown, so it can never place the car clearly inside or outside
     * a zone; fixes older than AutomationRules.GPS_MAX_AGE_MS are stale.
     */
    public static Verdict evaluate(SentinelPreferences policy, boolean legacyMonitoring,
            long nowMs, Double lat, Double lon, Double accuracyM, long fixAgeMs) {
        if (legacyMonitoring || policy.schedules().isEmpty() && policy.safeZones().isEmpty())
            return Verdict.ALLOW;
        if (!policy.schedules().isEmpty()) {
            AutomationProgram.Snapshot now = new AutomationProgram.Snapshot.Builder(nowMs, 0).build();
            boolean inside = false;
            for (AutomationProgram.Schedule window : policy.schedules())
                inside |= window.test(now) == AutomationProgram.Truth.TRUE;
            if (!inside) return Verdict.OUTSIDE_SCHEDULE;
        }
        if (policy.safeZones().isEmpty()) return Verdict.ALLOW;
        if (lat == null || lon == null || !Double.isFinite(lat) || !Double.isFinite(lon)
                || fixAgeMs < 0 || fixAgeMs > AutomationRules.GPS_MAX_AGE_MS)
            return Verdict.WAITING_FOR_LOCATION;
        double accuracy = accuracyM == null || !(accuracyM >= 0) ? Double.POSITIVE_INFINITY : accuracyM;
        boolean unsure = false;
        for (AutomationProgram.Geofence zone : policy.safeZones()) {
            double distance = AutomationRules.distanceMeters(zone.latitude(), zone.longitude(), lat, lon);
            if (distance + accuracy <= zone.radiusMeters()) return Verdict.SAFE_LOCATION;
            unsure |= distance - accuracy <= zone.radiusMeters();
        }
        return unsure ? Verdict.WAITING_FOR_LOCATION : Verdict.ALLOW;
    }

    private SentinelGuard() { }
}
