/*
 * Bundles a protocol version, the adapter id, an overall status, a generation timestamp and the
 * capability and evidence lists into one immutable manifest. Each argument is validated in the
 * constructor, so any manifest that exists has passed every check. The manifest status is never
 * compared with the statuses of its capabilities.
 */
package app.jne.vehicle.byd;

import java.util.List;
import java.util.Objects;

public final class VehicleAgentCapabilityManifest {
    private final String protocolVersion;
    private final String adapterId;
    private final VehicleAgentStatus status;
    private final long generatedAtMillis;
    private final List<VehicleAgentCapability> capabilities;
    private final List<VehicleAgentSourceEvidence> evidence;

    public VehicleAgentCapabilityManifest(
            String protocolVersion,
            String adapterId,
            VehicleAgentStatus status,
            long generatedAtMillis,
            List<VehicleAgentCapability> capabilities,
            List<VehicleAgentSourceEvidence> evidence) {
        this.protocolVersion = VehicleAgentValidation.requireText(protocolVersion, "manifest.protocolVersion", 64);
        this.adapterId = VehicleAgentValidation.requireId(adapterId, "manifest.adapterId");
        this.status = Objects.requireNonNull(status, "manifest.status");
        // The timestamp goes through requireTimestamp, the same helper that identities, metrics
        // and snapshots use for their own times.
        this.generatedAtMillis = VehicleAgentValidation.requireTimestamp(generatedAtMillis, "manifest.generatedAtMillis");
        // Capabilities and evidence get different bounds, 32 and 16, the same pair the telemetry
        // snapshot uses for its metrics and evidence.
        this.capabilities = VehicleAgentValidation.immutableItems(capabilities, "manifest.capabilities", 32);
        this.evidence = VehicleAgentValidation.immutableItems(evidence, "manifest.evidence", 16);
    }

    public String protocolVersion() { return protocolVersion; }
    public String adapterId() { return adapterId; }
    public VehicleAgentStatus status() { return status; }
    public long generatedAtMillis() { return generatedAtMillis; }
    public List<VehicleAgentCapability> capabilities() { return capabilities; }
    public List<VehicleAgentSourceEvidence> evidence() { return evidence; }
}
