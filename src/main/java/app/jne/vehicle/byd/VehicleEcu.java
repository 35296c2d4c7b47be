/*
 * Holds one immutable ECU inventory record whose text fields are checked through
 * VehicleAgentValidation during construction, so a bad value throws before the object exists. The
 * constructor also ties status to runtimeObserved. A missing status becomes UNVERIFIED, and
 * AVAILABLE is refused unless runtimeObserved is true.
 */
package app.jne.vehicle.byd;

/** ECU inventory entry. An AVAILABLE status requires runtime evidence. */
public final class VehicleEcu {
    private final String moduleId;
    private final String name;
    private final String address;
    private final String transport;
    private final String protocol;
    private final String source;
    private final boolean runtimeObserved;
    private final VehicleDiagnostics.CapabilityState status;
    private final String provenance;

    public VehicleEcu(String moduleId, String name, String address, String transport, String protocol,
            String source, boolean runtimeObserved, VehicleDiagnostics.CapabilityState status,
            String provenance) {
        // Fields are checked in declaration order, so the first invalid argument decides which
        // exception is raised. name, source and provenance use requireText, while address,
        // transport and protocol use optionalText.
        this.moduleId = VehicleAgentValidation.requireId(moduleId, "vehicle.ecu.moduleId");
        this.name = VehicleAgentValidation.requireText(name, "vehicle.ecu.name", 160);
        this.address = VehicleAgentValidation.optionalText(address, "vehicle.ecu.address", 64);
        this.transport = VehicleAgentValidation.optionalText(transport, "vehicle.ecu.transport", 64);
        this.protocol = VehicleAgentValidation.optionalText(protocol, "vehicle.ecu.protocol", 64);
        this.source = VehicleAgentValidation.requireText(source, "vehicle.ecu.source", 192);
        this.runtimeObserved = runtimeObserved;
        // Defaulting happens before the check below, so a null status can never pass as AVAILABLE.
        this.status = status == null ? VehicleDiagnostics.CapabilityState.UNVERIFIED : status;
        this.provenance = VehicleAgentValidation.requireText(provenance, "vehicle.ecu.provenance", 256);
        // Every other state, including UNAVAILABLE and UNSUPPORTED, is accepted without runtime
        // evidence.
        if (!runtimeObserved && this.status == VehicleDiagnostics.CapabilityState.AVAILABLE) {
            throw new IllegalArgumentException("available ECU requires runtime evidence");
        }
    }
    public String moduleId() { return moduleId; }
    public String name() { return name; }
    public String address() { return address; }
    public String transport() { return transport; }
    public String protocol() { return protocol; }
    public String source() { return source; }
    public boolean runtimeObserved() { return runtimeObserved; }
    public VehicleDiagnostics.CapabilityState status() { return status; }
    public String provenance() { return provenance; }
}
