/*
 * Holds the validated outcome of adapter detection: which adapter and candidate were chosen, at
 * what confidence, whether a fallback path was taken, the signals that matched and a reason. Every
 * field is checked once in the constructor and never changed afterward, so the accessors return
 * the stored values directly.
 */
package app.jne.vehicle.byd;

import java.util.List;

public final class VehicleAdapterCandidate {
    private final String adapterId;
    private final String candidateId;
    private final String confidence;
    private final boolean fallbackUsed;
    private final List<String> matchedSignals;
    private final String reason;

    public VehicleAdapterCandidate(
            String adapterId,
            String candidateId,
            String confidence,
            boolean fallbackUsed,
            List<String> matchedSignals,
            String reason) {
        this.adapterId = VehicleAgentValidation.requireId(adapterId, "adapter.adapterId");
        this.candidateId = VehicleAgentValidation.requireId(candidateId, "adapter.candidateId");
        this.confidence = VehicleAgentValidation.requireId(confidence, "adapter.confidence");
        this.fallbackUsed = fallbackUsed;
        // The signal list goes through immutableStrings with the bound 12, so matchedSignals
        // returns whatever list that helper produced.
        this.matchedSignals = VehicleAgentValidation.immutableStrings(matchedSignals, "adapter.matchedSignals", 12);
        this.reason = VehicleAgentValidation.requireText(reason, "adapter.reason", 256);
    }

    public String adapterId() { return adapterId; }
    public String candidateId() { return candidateId; }
    public String confidence() { return confidence; }
    public boolean fallbackUsed() { return fallbackUsed; }
    public List<String> matchedSignals() { return matchedSignals; }
    public String reason() { return reason; }
}
