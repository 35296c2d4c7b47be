/*
 * Wraps the outcome of one adapter read so callers always get a status, a source, a confidence and
 * a runtime mode, whether or not a value came back. Results are built only through the static
 * factories, which set status and provenance together. An observed read gets field provenance, a
 * pending one research or runtime provenance, and an unobserved or failed one runtime provenance.
 * The constructor replaces null text with "", null confidence with UNKNOWN and null mode with
 * UNAVAILABLE, so readers need not null-check those fields. isObserved, isStale, display and
 * reason all rest on the same observed test.
 */
package app.jne.vehicle.runtime;

import app.jne.core.vehicle.Provenance;
import app.jne.core.vehicle.ReadConfidence;

/**
 * The outcome of one runtime adapter read: a value with its source, provenance, confidence and time, or a
 * status explaining why there is none. Absence is never guessed.
 */
public final class RuntimeReadResult<T> {

    /** How a runtime adapter read resolved. */
    public enum Status {
        /** A value was read. */
        OBSERVED,
        /** The vehicle did not answer right now. */
        UNAVAILABLE,
        /** This central does not offer the reading. */
        UNSUPPORTED,
        /** The central denied permission. */
        PERMISSION_DENIED,
        /** The manufacturer interface is not exposed on this central. */
        CLASS_NOT_VISIBLE,
        /** Not yet verified on this vehicle. */
        FIELD_PENDING,
        /** The read failed. */
        ERROR;

        public boolean isObserved() { return this == OBSERVED; }

        /**
         * This is the user-facing reason text returned by reason(); ERROR and any status not
         * listed fall to the default line.
         */
        public String message() {
            switch (this) {
                case OBSERVED: return "Leitura do veículo.";
                case UNAVAILABLE: return "O veículo não respondeu agora.";
                case UNSUPPORTED: return "Esta central não oferece esta leitura.";
                case PERMISSION_DENIED: return "Permissão negada pela central.";
                case CLASS_NOT_VISIBLE: return "Esta central não expõe a interface do fabricante.";
                case FIELD_PENDING: return "Ainda não verificado neste veículo.";
                default: return "Não foi possível ler.";
            }
        }
    }

    /** How this adapter runs. */
    public enum RuntimeMode {
        DIRECT_LAUNCHER,
        AUTHORIZED_SHELL_HELPER,
        UNAVAILABLE;             // No link at all.
    }

    public final Status status;
    public final T value;
    public final String source;
    public final Provenance provenance;
    public final ReadConfidence confidence;
    public final long observedAtMs;
    public final RuntimeMode runtimeMode;
    public final String errorCode;
    public final String notes;

    private RuntimeReadResult(Status status, T value, String source, Provenance provenance,
                              ReadConfidence confidence, long observedAtMs,
                              RuntimeMode runtimeMode, String errorCode, String notes) {
        this.status = status;
        this.value = value;
        this.source = source == null ? "" : source;
        this.provenance = provenance;
        this.confidence = confidence == null ? ReadConfidence.UNKNOWN : confidence;
        this.observedAtMs = observedAtMs;
        this.runtimeMode = runtimeMode == null ? RuntimeMode.UNAVAILABLE : runtimeMode;
        this.errorCode = errorCode == null ? "" : errorCode;
        this.notes = notes == null ? "" : notes;
    }

    /** A fresh observed read. Refuses to mint a result from a blank source. */
    public static <T> RuntimeReadResult<T> observed(T value, String source, ReadConfidence confidence,
                                                    long observedAtMs, RuntimeMode mode, String notes) {
        // Any of these gaps downgrades the call to an ERROR result with code invalid_observation,
        // and a zero or negative timestamp counts as missing, so 0L cannot pass as a real time.
        if (value == null || source == null || source.isEmpty() || observedAtMs <= 0L) {
            // Never mint an "observed" result without a value, a source and a timestamp.
            return failed(Status.ERROR, "invalid_observation", mode, source);
        }
        // The notes double as the provenance detail, with null turned into "" before being handed
        // on.
        return new RuntimeReadResult<>(Status.OBSERVED, value, source,
                Provenance.field(source, notes == null ? "" : notes), confidence, observedAtMs, mode, "", notes);
    }

    /** A field that is still pending verification, with research provenance. */
    public static <T> RuntimeReadResult<T> fieldPending(String source, String notes) {
        // Pending results carry no value, a zero timestamp and UNAVAILABLE mode whatever the
        // adapter's actual mode, so isStale always reports them stale.
        return new RuntimeReadResult<>(Status.FIELD_PENDING, null, source,
                Provenance.research(source == null ? "" : source, notes),
                ReadConfidence.UNKNOWN, 0L, RuntimeMode.UNAVAILABLE, "", notes);
    }

    /**
     * A pending field with runtime provenance. Distinct from {@link #fieldPending} only in its provenance.
     */
    public static <T> RuntimeReadResult<T> runtimeVisible(String source, String notes) {
        return new RuntimeReadResult<>(Status.FIELD_PENDING, null, source,
                Provenance.runtime(source == null ? "" : source, notes),
                ReadConfidence.UNKNOWN, 0L, RuntimeMode.UNAVAILABLE, "", notes);
    }

    /**
     * Nothing was read; {@code detail} is carried as the value to describe why.
     */
    public static <T> RuntimeReadResult<T> unobserved(T detail, String source,
                                                      RuntimeMode mode, String errorCode, String notes) {
        // The detail travels in value, but because the status is UNAVAILABLE isObserved stays
        // false, so display still shows a dash rather than the detail.
        return new RuntimeReadResult<>(Status.UNAVAILABLE, detail, source,
                Provenance.runtime(source, notes == null ? "" : notes),
                ReadConfidence.UNKNOWN, 0L, mode, errorCode == null ? "" : errorCode, notes == null ? "" : notes);
    }

    /** A typed failure — the read did not produce a value. */
    public static <T> RuntimeReadResult<T> failed(Status status, String errorCode,
                                                  RuntimeMode mode, String source) {
        // Passing OBSERVED or null as the status is coerced to ERROR, so a failure can never be
        // read as a success, and the error code also serves as the provenance detail.
        return new RuntimeReadResult<>(status == null || status == Status.OBSERVED ? Status.ERROR : status, null,
                source, Provenance.runtime(source == null ? "" : source, errorCode),
                ReadConfidence.UNKNOWN, 0L, mode, errorCode, "");
    }

    public boolean isObserved() {
        // All four conditions must hold, and the last one depends on Provenance.isMeasured, so a
        // result with OBSERVED status and a value can still report false.
        return status.isObserved() && value != null && provenance != null && provenance.isMeasured();
    }

    /** Stale if it was never observed, or is older than {@code maxAgeMs}. */
    public boolean isStale(long nowMs, long maxAgeMs) {
        // Example: observed at 4000, now 10000 and maxAgeMs 5000 give an age of 6000, which is
        // stale, while an age exactly equal to maxAgeMs is still fresh.
        if (!isObserved() || observedAtMs <= 0L) return true;
        return (nowMs - observedAtMs) > maxAgeMs;
    }

    public String display() { return isObserved() ? String.valueOf(value) : "—"; }

    /** A short human reason when no value is observed. */
    public String reason() { return isObserved() ? "" : status.message(); }
}
