/*
 * Records one capability with its status, the source that reported it and a reason; all four
 * fields are checked in the constructor and fixed afterward.
 */
package app.jne.vehicle.byd;

import java.util.Objects;

public final class VehicleAgentCapability {
    private final String id;
    private final VehicleAgentStatus status;
    private final String source;
    private final String reason;

    public VehicleAgentCapability(String id, VehicleAgentStatus status, String source, String reason) {
        this.id = VehicleAgentValidation.requireId(id, "capability.id");
        // Status is only checked for null, so any enum value, including UNKNOWN, is accepted here.
        this.status = Objects.requireNonNull(status, "capability.status");
        this.source = VehicleAgentValidation.requireId(source, "capability.source");
        this.reason = VehicleAgentValidation.requireText(reason, "capability.reason", 256);
    }

    public String id() { return id; }
    public VehicleAgentStatus status() { return status; }
    public String source() { return source; }
    public String reason() { return reason; }
}
