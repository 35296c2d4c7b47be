/*
 * Wraps one vehicle signal with its kind, value, timestamp, provenance and confidence. It decides
 * whether the signal may be acted on by requiring a value, measured provenance, a reading no older
 * than 30 s, and a confidence other than WEAK or UNKNOWN. SentryEngine.canAutoArm also requires
 * kind ACC.
 */
package app.jne.vehicle.sentry;

import app.jne.core.vehicle.Provenance;
import app.jne.core.vehicle.ReadConfidence;

/**
 * A single vehicle signal as seen by the Sentry trigger guard. It carries the signal's
 * {@link Provenance} and {@link ReadConfidence} so that a stale, unmeasured or low-confidence
 * value is not acted on. {@link SentryEngine} only reacts to ones that pass
 * {@link #isActionable(long)}.
 */
public final class SentryVehicleInput {

    public enum Kind { ACC, GEAR, VEHICLE_POWER, DOOR, MOVEMENT }

    public final Kind kind;
    /** Normalized value. Opaque to this class. */
    public final String value;
    public final long observedAtMs;
    public final Provenance provenance;
    public final ReadConfidence confidence;

    public SentryVehicleInput(Kind kind, String value, long observedAtMs,
                              Provenance provenance, ReadConfidence confidence) {
        this.kind = kind;
        // A null value and a null confidence are normalized to empty and UNKNOWN, and both make
        // isActionable return false.
        this.value = value == null ? "" : value;
        this.observedAtMs = observedAtMs;
        this.provenance = provenance;
        this.confidence = confidence == null ? ReadConfidence.UNKNOWN : confidence;
    }

    /** Fresh enough to act on at {@code nowMs} given {@code maxAgeMs}. */
    public boolean isFresh(long nowMs, long maxAgeMs) {
        // An observedAtMs of zero or less counts as never observed. The age limit is inclusive, so
        // with a 30 000 ms limit a reading at 100 000 is fresh at 130 000 and stale at 130 001.
        return observedAtMs > 0 && (nowMs - observedAtMs) <= maxAgeMs;
    }

    /**
     * True when this input is safe to act on: it has a value, a measured provenance, is recent
     * enough (30 s), and does not have weak / unknown confidence.
     */
    public boolean isActionable(long nowMs) {
        if (value.isEmpty() || provenance == null || !provenance.isMeasured()) {
            return false;
        }
        if (!isFresh(nowMs, DEFAULT_MAX_AGE_MS)) {
            return false;
        }
        return confidence != ReadConfidence.WEAK && confidence != ReadConfidence.UNKNOWN;
    }

    public static final long DEFAULT_MAX_AGE_MS = 30_000L;
}
