/*
 * Decides when a parked vehicle may request an app update and whether a recent request still
 * stands. decide checks process warm-up first, then parked state, then the spacing since the last
 * request. Only then does it pick the request form from the start receiver's version code.
 */
package app.jne.sentry;

final class UpdatePolicy {
    static final long WARMUP_MS = 180_000;
    static final long AUTO_EVERY_MS = 21_600_000;
    static final long RETRY_MS = 3_600_000;
    /** Start receivers older than this code get START_OLD instead of a plain request. */
    static final long START_QUIET_CODE = 56;

    enum Decision { WAIT, NOT_PARKED, START_OLD, REQUEST }
    private UpdatePolicy() {}

    static Decision decide(long now, long processAgeMs, String activeGear, Double speedKmh,
            String monitoringMode, long requestedAt, long installerAt, String installState,
            long startReceiverCode) {
        if (processAgeMs < WARMUP_MS) return Decision.WAIT;
        if (!"P".equals(activeGear) || speedKmh == null || speedKmh.isNaN() || speedKmh > 1
                || "EVENT".equals(monitoringMode)) return Decision.NOT_PARKED;
        // Also treated as failed when the installer has not reported since the request, which
        // shortens the wait to RETRY_MS.
        boolean failed = "FAILED".equals(installState) || installerAt < requestedAt;
        long interval = failed ? RETRY_MS : AUTO_EVERY_MS;
        // A now before requestedAt, e.g. after a clock change, does not block. Example: 30 minutes
        // after a request both intervals still wait; 2 hours after, only a failed request
        // proceeds.
        if (requestedAt > 0 && now >= requestedAt && now - requestedAt < interval) return Decision.WAIT;
        return startReceiverCode < START_QUIET_CODE ? Decision.START_OLD : Decision.REQUEST;
    }
    static boolean replacedByRequest(long now, long requestedAt, long installerAt, String state) {
        // True within 30 minutes of a request while the installer has not reported since, or while
        // it reports INSTALLING.
        return requestedAt > 0 && now >= requestedAt && now - requestedAt <= 1_800_000
            && (installerAt < requestedAt || "INSTALLING".equals(state));
    }
}
