/*
 * Status labels shared by capabilities, evidence, firmware, metrics, snapshots and manifests.
 */
package app.jne.vehicle.byd;

public enum VehicleAgentStatus {
    FOUNDATION_ONLY,
    NOT_TESTED,
    UNAVAILABLE,
    OBSERVED,
    INFERRED,
    UNKNOWN
}
