/*
 * Represents one telemetry reading together with its provenance: status, source, value and unit,
 * observation time and freshness, adapter and channel ids, source class, device type and feature
 * id, primitive type, raw carrier, confidence and detail. The constructor validates each field in
 * turn and ends with a cross-field rule that ties the value to the status. Every constructed
 * metric is therefore consistent and cannot be changed afterward.
 */
package app.jne.vehicle.byd;

import java.util.Objects;

public final class VehicleAgentTelemetryMetric {
    private final String id;
    private final VehicleAgentStatus status;
    private final String source;
    private final String value;
    private final String unit;
    private final long observedAtMillis;
    private final String freshness;
    private final String adapterId;
    private final String sourceChannel;
    private final String sourceClass;
    private final int deviceType;
    private final long featureId;
    private final String primitiveType;
    private final String rawCarrier;
    private final String confidence;
    private final String detail;

    public VehicleAgentTelemetryMetric(
            String id,
            VehicleAgentStatus status,
            String source,
            String value,
            String unit,
            long observedAtMillis,
            String freshness,
            String adapterId,
            String sourceChannel,
            String sourceClass,
            int deviceType,
            long featureId,
            String primitiveType,
            String rawCarrier,
            String confidence,
            String detail) {
        this.id = VehicleAgentValidation.requireId(id, "metric.id");
        this.status = Objects.requireNonNull(status, "metric.status");
        this.source = VehicleAgentValidation.requireId(source, "metric.source");
        // The value is optional at this step; whether it may be non-empty is decided by the status
        // check at the end of the constructor.
        this.value = VehicleAgentValidation.optionalText(value, "metric.value", 256);
        this.unit = VehicleAgentValidation.optionalText(unit, "metric.unit", 32);
        this.observedAtMillis = VehicleAgentValidation.requireTimestamp(observedAtMillis, "metric.observedAtMillis");
        this.freshness = VehicleAgentValidation.requireId(freshness, "metric.freshness");
        this.adapterId = VehicleAgentValidation.requireId(adapterId, "metric.adapterId");
        this.sourceChannel = VehicleAgentValidation.requireId(sourceChannel, "metric.sourceChannel");
        this.sourceClass = VehicleAgentValidation.optionalText(sourceClass, "metric.sourceClass", 192);
        // Both deviceType and featureId accept -1 as their lowest value, and anything smaller is
        // rejected.
        if (deviceType < -1) throw new IllegalArgumentException("invalid metric.deviceType");
        // featureId is stored as a long but capped at Integer.MAX_VALUE: for example 2147483647
        // passes while 2147483648 throws, so every accepted value also fits in an int.
        if (featureId < -1 || featureId > Integer.MAX_VALUE) throw new IllegalArgumentException("invalid metric.featureId");
        this.deviceType = deviceType;
        this.featureId = featureId;
        this.primitiveType = VehicleAgentValidation.optionalText(primitiveType, "metric.primitiveType", 32);
        this.rawCarrier = VehicleAgentValidation.optionalText(rawCarrier, "metric.rawCarrier", 96);
        this.confidence = VehicleAgentValidation.requireId(confidence, "metric.confidence");
        this.detail = VehicleAgentValidation.optionalText(detail, "metric.detail", 256);
        // This check runs last and reads the field already returned by optionalText, so it depends
        // on that helper returning a non-null string. A status of INFERRED with value "42" throws,
        // while INFERRED with an empty value, or OBSERVED with "42", passes.
        if (status != VehicleAgentStatus.OBSERVED && !this.value.isEmpty()) {
            throw new IllegalArgumentException("non-observed metric cannot contain a value");
        }
    }

    public String id() { return id; }
    public VehicleAgentStatus status() { return status; }
    public String source() { return source; }
    public String value() { return value; }
    public String unit() { return unit; }
    public long observedAtMillis() { return observedAtMillis; }
    public String freshness() { return freshness; }
    public String adapterId() { return adapterId; }
    public String sourceChannel() { return sourceChannel; }
    public String sourceClass() { return sourceClass; }
    public int deviceType() { return deviceType; }
    public long featureId() { return featureId; }
    public String primitiveType() { return primitiveType; }
    public String rawCarrier() { return rawCarrier; }
    public String confidence() { return confidence; }
    public String detail() { return detail; }
}
