/*
 * Describes the firmware the agent runs on: fingerprint, Android release, API level, a status and
 * supporting evidence, all validated once at construction. Fingerprint and release are optional
 * text, while the API level has its own check.
 */
package app.jne.vehicle.byd;

import java.util.List;
import java.util.Objects;

public final class VehicleAgentFirmwareContext {
    private final String buildFingerprint;
    private final String androidRelease;
    private final int apiLevel;
    private final VehicleAgentStatus status;
    private final List<VehicleAgentSourceEvidence> evidence;

    public VehicleAgentFirmwareContext(
            String buildFingerprint,
            String androidRelease,
            int apiLevel,
            VehicleAgentStatus status,
            List<VehicleAgentSourceEvidence> evidence) {
        this.buildFingerprint = VehicleAgentValidation.optionalText(buildFingerprint, "firmware.buildFingerprint", 512);
        this.androidRelease = VehicleAgentValidation.optionalText(androidRelease, "firmware.androidRelease", 64);
        // The API level is the only primitive here, so it gets no text bound; whether a value is
        // valid is decided entirely by requireApiLevel.
        this.apiLevel = VehicleAgentValidation.requireApiLevel(apiLevel);
        this.status = Objects.requireNonNull(status, "firmware.status");
        this.evidence = VehicleAgentValidation.immutableItems(evidence, "firmware.evidence", 16);
    }

    public String buildFingerprint() { return buildFingerprint; }
    public String androidRelease() { return androidRelease; }
    public int apiLevel() { return apiLevel; }
    public VehicleAgentStatus status() { return status; }
    public List<VehicleAgentSourceEvidence> evidence() { return evidence; }
}
