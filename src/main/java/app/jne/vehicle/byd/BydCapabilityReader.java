/*
 * Declares the one call that fetches an agent's capability manifest within a timeout.
 */
package app.jne.vehicle.byd;

/**
 * Reads the capability manifest of a vehicle agent.
 */
public interface BydCapabilityReader {
    VehicleAgentCapabilityManifest readCapabilityManifest(
            VehicleAgentIdentity identity,
            long timeoutMillis);
}
