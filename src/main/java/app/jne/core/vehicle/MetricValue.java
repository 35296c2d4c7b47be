/*
 * Records one metric reading with its adapter, unit, status, confidence, provenance and timestamp,
 * and fills defaults for optional fields in the constructor. The constructor rejects a missing
 * metric id or provenance. notObserved builds the placeholder for a metric that has no reading.
 * isObserved combines the stored value, the Provenance layer and the status, so a reading counts
 * only when it has a value, field evidence and AVAILABLE status.
 */
package app.jne.core.vehicle;

/**
 * Immutable observation of one vehicle metric on a specific vehicle.
 *
 * <p>{@link CapabilityStatus#NOT_TESTED} observations carry no value.
 */
public final class MetricValue {
    private final String metricId;
    private final String adapterId;
    /** Nullable measured primitive; null means "no observed value", never 0. */
    private final Double value;
    private final String unit;
    private final CapabilityStatus status;
    private final ReadConfidence confidence;
    private final Provenance provenance;
    private final long observedAt;

    public MetricValue(
            String metricId,
            String adapterId,
            Double value,
            String unit,
            CapabilityStatus status,
            ReadConfidence confidence,
            Provenance provenance,
            long observedAt) {
        // Both null and empty ids fail, so every instance has a non-empty metric id.
        if (metricId == null || metricId.isEmpty()) {
            throw new IllegalArgumentException("metricId required");
        }
        // Provenance has no default because isObserved calls provenance.isMeasured() on it without
        // a null check.
        if (provenance == null) {
            throw new IllegalArgumentException("provenance required");
        }
        this.metricId = metricId;
        this.adapterId = adapterId == null ? AdapterId.GENERIC_ANDROID : adapterId;
        this.value = value;
        this.unit = unit == null ? "" : unit;
        this.status = status == null ? CapabilityStatus.UNKNOWN : status;
        // A null status becomes UNKNOWN, not NOT_TESTED; NOT_TESTED comes from notObserved or from
        // an explicit argument.
        this.confidence = confidence == null ? ReadConfidence.UNKNOWN : confidence;
        this.provenance = provenance;
        this.observedAt = observedAt;
    }

    /** Factory for a capability that was never measured: no value. */
    public static MetricValue notObserved(String metricId, String adapterId, Provenance provenance) {
        // The result has a null value, an empty unit and a timestamp of 0L, so isObserved always
        // returns false for it.
        return new MetricValue(
                metricId,
                adapterId,
                null,
                "",
                CapabilityStatus.NOT_TESTED,
                ReadConfidence.UNKNOWN,
                provenance,
                0L);
    }

    public String metricId() {
        return metricId;
    }

    public String adapterId() {
        return adapterId;
    }

    public Double value() {
        return value;
    }

    public String unit() {
        return unit;
    }

    public CapabilityStatus status() {
        return status;
    }

    public ReadConfidence confidence() {
        return confidence;
    }

    public Provenance provenance() {
        return provenance;
    }

    public long observedAt() {
        return observedAt;
    }

    /** True only when a value exists, it was measured, and the capability is available. */
    public boolean isObserved() {
        // Example: value 12.0 with AVAILABLE status but runtime provenance returns false, because
        // only FIELD_EVIDENCE passes isMeasured; the same reading with field provenance returns
        // true.
        return value != null
                && provenance.isMeasured()
                && status == CapabilityStatus.AVAILABLE;
    }
}
