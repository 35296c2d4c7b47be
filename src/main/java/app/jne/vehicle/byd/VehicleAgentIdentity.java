/*
 * Captures who the agent is and what it observed: package and versions, manufacturer, brand, model
 * and device strings, the firmware context, the chosen adapter candidate, an observation time and
 * evidence. It composes an existing VehicleAgentFirmwareContext and VehicleAdapterCandidate rather
 * than revalidating their contents, so both must be built before an identity can be. All fields
 * are final and set once here.
 */
package app.jne.vehicle.byd;

import java.util.List;
import java.util.Objects;

public final class VehicleAgentIdentity {
    private final String packageName;
    private final String agentVersion;
    private final String protocolVersion;
    private final String manufacturer;
    private final String brand;
    private final String model;
    private final String device;
    private final VehicleAgentFirmwareContext firmware;
    private final VehicleAdapterCandidate adapterCandidate;
    private final long observedAtMillis;
    private final List<VehicleAgentSourceEvidence> evidence;

    public VehicleAgentIdentity(
            String packageName,
            String agentVersion,
            String protocolVersion,
            String manufacturer,
            String brand,
            String model,
            String device,
            VehicleAgentFirmwareContext firmware,
            VehicleAdapterCandidate adapterCandidate,
            long observedAtMillis,
            List<VehicleAgentSourceEvidence> evidence) {
        // Package name, agent version and protocol version use the require helpers, while the four
        // device strings below use optionalText, so only those four are handled as optional.
        this.packageName = VehicleAgentValidation.requireId(packageName, "identity.packageName");
        this.agentVersion = VehicleAgentValidation.requireText(agentVersion, "identity.agentVersion", 64);
        this.protocolVersion = VehicleAgentValidation.requireText(protocolVersion, "identity.protocolVersion", 64);
        // All four descriptive device fields share the bound 160.
        this.manufacturer = VehicleAgentValidation.optionalText(manufacturer, "identity.manufacturer", 160);
        this.brand = VehicleAgentValidation.optionalText(brand, "identity.brand", 160);
        this.model = VehicleAgentValidation.optionalText(model, "identity.model", 160);
        this.device = VehicleAgentValidation.optionalText(device, "identity.device", 160);
        // Firmware and adapter candidate are only null-checked; their contents were already
        // checked by their own constructors.
        this.firmware = Objects.requireNonNull(firmware, "identity.firmware");
        this.adapterCandidate = Objects.requireNonNull(adapterCandidate, "identity.adapterCandidate");
        this.observedAtMillis = VehicleAgentValidation.requireTimestamp(observedAtMillis, "identity.observedAtMillis");
        this.evidence = VehicleAgentValidation.immutableItems(evidence, "identity.evidence", 16);
    }

    public String packageName() { return packageName; }
    public String agentVersion() { return agentVersion; }
    public String protocolVersion() { return protocolVersion; }
    public String manufacturer() { return manufacturer; }
    public String brand() { return brand; }
    public String model() { return model; }
    public String device() { return device; }
    public VehicleAgentFirmwareContext firmware() { return firmware; }
    public VehicleAdapterCandidate adapterCandidate() { return adapterCandidate; }
    public long observedAtMillis() { return observedAtMillis; }
    public List<VehicleAgentSourceEvidence> evidence() { return evidence; }
}
