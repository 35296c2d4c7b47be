/*
 * Contract for producing one telemetry snapshot for an identity at a capture time.
 */
package app.jne.vehicle.byd;

public interface BydTelemetryReader {
    VehicleAgentTelemetrySnapshot readTelemetrySnapshot(
            VehicleAgentIdentity identity,
            long capturedAtUnixMs
    );
}
