/*
 * Records one piece of evidence: an id, its source, a status and optional detail text, validated
 * once and fixed afterward.
 */
package app.jne.vehicle.byd;

import java.util.Objects;

public final class VehicleAgentSourceEvidence {
    private final String id;
    private final String source;
    private final VehicleAgentStatus status;
    private final String detail;

    public VehicleAgentSourceEvidence(String id, String source, VehicleAgentStatus status, String detail) {
        this.id = VehicleAgentValidation.requireId(id, "evidence.id");
        this.source = VehicleAgentValidation.requireId(source, "evidence.source");
        this.status = Objects.requireNonNull(status, "evidence.status");
        // Detail is the only optional field, so evidence with no explanation is still accepted.
        this.detail = VehicleAgentValidation.optionalText(detail, "evidence.detail", 256);
    }

    public String id() { return id; }
    public String source() { return source; }
    public VehicleAgentStatus status() { return status; }
    public String detail() { return detail; }
}
