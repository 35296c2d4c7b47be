/*
 * Defines the dashcam recording lifecycle and its legal transitions. canTransitionTo() holds the
 * transition table, and isActive() and countsAsProgressStall() classify states for callers that
 * watch recording progress.
 */
package app.jne.vehicle.recording;

/**
 * Estados explícitos do dashcam.
 *
 * <p>Diagrama (referência):
 * <pre>{@code
 * stateDiagram-v2
 *   [*] --> STOPPED
 *   STOPPED --> STARTING
 *   STOPPED --> ERROR
 *   STARTING --> RECORDING
 *   STARTING --> STOPPING
 *   STARTING --> ERROR
 *   RECORDING --> ROTATING_SEGMENT
 *   RECORDING --> STOPPING
 *   RECORDING --> ERROR
 *   ROTATING_SEGMENT --> RECORDING
 *   ROTATING_SEGMENT --> STOPPING
 *   ROTATING_SEGMENT --> ERROR
 *   STOPPING --> STOPPED
 *   STOPPING --> ERROR
 *   ERROR --> STOPPING
 *   ERROR --> STOPPED
 * }</pre>
 */
public enum DashcamState {

    STOPPED,
    STARTING,
    RECORDING,
    ROTATING_SEGMENT,
    STOPPING,
    ERROR;

    public boolean canTransitionTo(DashcamState next) {
        // Null and same-state moves are always rejected, so RECORDING to RECORDING returns false.
        if (next == null || next == this) {
            return false;
        }
        switch (this) {
            case STOPPED:
                return next == STARTING || next == ERROR;
            case STARTING:
                return next == RECORDING || next == STOPPING || next == ERROR;
            case RECORDING:
                // Each rotation is a round trip of RECORDING, ROTATING_SEGMENT, RECORDING; STOPPED
                // can only be reached through STOPPING or ERROR.
                return next == ROTATING_SEGMENT || next == STOPPING || next == ERROR;
            case ROTATING_SEGMENT:
                return next == RECORDING || next == STOPPING || next == ERROR;
            case STOPPING:
                return next == STOPPED || next == ERROR;
            case ERROR:
                return next == STOPPING || next == STOPPED;
            default:
                return false;
        }
    }

    /** Gravação iniciando, em curso ou rotacionando segmento. */
    public boolean isActive() {
        // STARTING counts as active, but only RECORDING counts for stall detection, so a slow
        // start or rotation is not reported as a stall.
        return this == RECORDING || this == ROTATING_SEGMENT || this == STARTING;
    }

    /** Estado em que a falta de progresso conta como travamento. */
    public boolean countsAsProgressStall() {
        return this == RECORDING;
    }
}
