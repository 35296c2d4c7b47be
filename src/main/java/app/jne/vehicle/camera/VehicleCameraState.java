/*
 * Encodes the camera pipeline lifecycle as an enum whose canTransitionTo() is the single table of
 * legal moves, while holdsHardware(), requiresRelease() and acceptsFrames() classify each state
 * for cleanup and frame delivery. The enum stores no current state, so a caller holds it and asks
 * canTransitionTo() before changing it.
 */
package app.jne.vehicle.camera;

/**
 * Máquina de estados formal do pipeline de câmera.
 *
 * <p>Diagrama (Mermaid, referência):
 * <pre>{@code
 * stateDiagram-v2
 *   [*] --> IDLE
 *   IDLE --> PROBING
 *   IDLE --> OPENING
 *   IDLE --> ERROR
 *   PROBING --> OPENING
 *   PROBING --> CLOSED
 *   PROBING --> ERROR
 *   OPENING --> STREAMING
 *   OPENING --> STOPPING
 *   OPENING --> ERROR
 *   STREAMING --> RECORDING
 *   STREAMING --> STOPPING
 *   STREAMING --> ERROR
 *   RECORDING --> STREAMING
 *   RECORDING --> STOPPING
 *   RECORDING --> ERROR
 *   STOPPING --> CLOSED
 *   STOPPING --> ERROR
 *   ERROR --> STOPPING
 *   ERROR --> CLOSED
 *   CLOSED --> IDLE
 * }</pre>
 *
 * <p>Invariantes:
 * <ul>
 *   <li>{@link #OPENING}, {@link #STREAMING}, {@link #RECORDING} e {@link #STOPPING} mantêm hardware.
 *   <li>Esses estados e {@link #ERROR} exigem liberação de recursos.
 *   <li>{@link #CLOSED} não detém recursos e só transiciona para {@link #IDLE}.
 * </ul>
 */
public enum VehicleCameraState {

    IDLE,
    PROBING,
    OPENING,
    STREAMING,
    RECORDING,
    STOPPING,
    CLOSED,
    ERROR;

    /** Transições legais. Qualquer outra combinação é rejeitada. */
    public boolean canTransitionTo(VehicleCameraState next) {
        // Null and same-state moves are always rejected, so STREAMING to STREAMING returns false.
        if (next == null || next == this) return false;
        switch (this) {
            case IDLE:
                return next == PROBING || next == OPENING || next == ERROR;
            case PROBING:
                return next == OPENING || next == CLOSED || next == ERROR;
            case OPENING:
                return next == STREAMING || next == STOPPING || next == ERROR;
            // There is no direct move from STREAMING to CLOSED: a running pipeline goes through
            // STOPPING or ERROR first, for example STREAMING, STOPPING, CLOSED, IDLE.
            case STREAMING:
                return next == RECORDING || next == STOPPING || next == ERROR;
            case RECORDING:
                return next == STREAMING || next == STOPPING || next == ERROR;
            case STOPPING:
                return next == CLOSED || next == ERROR;
            case CLOSED:
                // CLOSED only leads to IDLE, so a new session after a close runs CLOSED, IDLE,
                // then PROBING or OPENING.
                return next == IDLE;
            case ERROR:
                return next == STOPPING || next == CLOSED;
            default:
                return false;
        }
    }

    /** Hardware nativo está em uso nestes estados. */
    public boolean holdsHardware() {
        return this == OPENING || this == STREAMING || this == RECORDING || this == STOPPING;
    }

    /** Estes estados exigem liberação de recursos. */
    public boolean requiresRelease() {
        // ERROR holds no hardware according to holdsHardware() but still needs release, so cleanup
        // should test this method rather than holdsHardware().
        return holdsHardware() || this == ERROR;
    }

    /** A presentation deve receber quadros apenas nestes estados. */
    public boolean acceptsFrames() {
        return this == STREAMING || this == RECORDING;
    }
}
