/*
 * Groups the metrics captured at one moment with the protocol version, adapter id, status, source
 * and supporting evidence. All fields are validated in the constructor and fixed afterward. Each
 * metric has already enforced its own value and status rule, and the snapshot never compares its
 * adapterId with the adapterIds of its metrics.
 */
package app.jne.vehicle.byd;

import java.util.List;
import java.util.Objects;

public final class VehicleAgentTelemetrySnapshot {
    private final String protocolVersion;
    private final String adapterId;
    private final VehicleAgentStatus status;
    private final String source;
    private final long capturedAtMillis;
    private final List<VehicleAgentTelemetryMetric> metrics;
    private final List<VehicleAgentSourceEvidence> evidence;

    public VehicleAgentTelemetrySnapshot(
            String protocolVersion,
            String adapterId,
            VehicleAgentStatus status,
            String source,
            long capturedAtMillis,
            List<VehicleAgentTelemetryMetric> metrics,
            List<VehicleAgentSourceEvidence> evidence) {
        this.protocolVersion = VehicleAgentValidation.requireText(protocolVersion, "snapshot.protocolVersion", 64);
        this.adapterId = VehicleAgentValidation.requireId(adapterId, "snapshot.adapterId");
        this.status = Objects.requireNonNull(status, "snapshot.status");
        this.source = VehicleAgentValidation.requireId(source, "snapshot.source");
        // capturedAtMillis is validated separately from each metric's observedAtMillis, so metrics
        // observed at other times may still be included.
        this.capturedAtMillis = VehicleAgentValidation.requireTimestamp(capturedAtMillis, "snapshot.capturedAtMillis");
        // The metric and evidence lists go through immutableItems with bounds 32 and 16, the same
        // pair the capability manifest uses.
        this.metrics = VehicleAgentValidation.immutableItems(metrics, "snapshot.metrics", 32);
        this.evidence = VehicleAgentValidation.immutableItems(evidence, "snapshot.evidence", 16);
    }

    public String protocolVersion() { return protocolVersion; }
    public String adapterId() { return adapterId; }
    public VehicleAgentStatus status() { return status; }
    public String source() { return source; }
    public long capturedAtMillis() { return capturedAtMillis; }
    public List<VehicleAgentTelemetryMetric> metrics() { return metrics; }
    public List<VehicleAgentSourceEvidence> evidence() { return evidence; }
}
