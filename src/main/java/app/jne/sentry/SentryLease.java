/*
 * The licence rule: turns the stored answer of the service (status, time checked, valid-until and
 * offline-grace-until) into one lifecycle state. Only "active" can give ACTIVE or OFFLINE_GRACE.
 */
package app.jne.sentry;

public final class SentryLease {
    public enum State { UNVERIFIED, ACTIVE, OFFLINE_GRACE, EXPIRED, SUBSCRIPTION_REQUIRED, REVOKED }

    public static State evaluate(String status, long checkedAt, long validUntil, long graceUntil,
            long now) {
        if (checkedAt <= 0) return State.UNVERIFIED;
        if ("subscription_required".equals(status)) return State.SUBSCRIPTION_REQUIRED;
        if ("revoked".equals(status)) return State.REVOKED;
        if (!"active".equals(status)) return State.UNVERIFIED;
        if (now < validUntil) return State.ACTIVE;
        return now < graceUntil ? State.OFFLINE_GRACE : State.EXPIRED;
    }

    private SentryLease() { }
}
