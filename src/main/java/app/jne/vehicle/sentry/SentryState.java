/*
 * Defines the lifecycle states and the legal edges between them, which the engine checks before
 * every state change, plus queries for armed-cycle checks, camera ownership and display text. The
 * main loop runs DISABLED, ARMING, ARMED, TRIGGERED, RECORDING_EVENT, COOLDOWN and back to ARMED.
 * DISABLED is reachable from every other state, and ERROR from every state from ARMING through
 * COOLDOWN.
 */
package app.jne.vehicle.sentry;

/**
 * The Sentry Mode lifecycle. State changes are only legal through {@link #canTransitionTo}; the
 * engine refuses anything else.
 *
 * <p>Only {@link #RECORDING_EVENT} holds the camera ({@link #holdsCamera()}).
 */
public enum SentryState {

    /** Sentry off. The safe resting state. */
    DISABLED,
    /** Transient phase between DISABLED and ARMED. */
    ARMING,
    /** Armed and waiting for a trigger. */
    ARMED,
    /** A trigger fired; an owned event recording was requested. */
    TRIGGERED,
    /** Event capture is in progress and holds the camera. */
    RECORDING_EVENT,
    /** Post-event quiet period before re-arming. */
    COOLDOWN,
    /** A failure; only cleared by returning to DISABLED. */
    ERROR;

    /** Allowed edges of the lifecycle graph. Same-state is a no-op, not a transition. */
    public boolean canTransitionTo(SentryState next) {
        // Rejecting same-state moves makes repeated calls, such as a second disarm or fail, return
        // false without notifying a listener.
        if (next == null || next == this) {
            return false;
        }
        switch (this) {
            // DISABLED may only go to ARMING, so arming always passes through the transient phase
            // and ERROR cannot be entered from DISABLED.
            case DISABLED:
                return next == ARMING;
            case ARMING:
                return next == ARMED || next == DISABLED || next == ERROR;
            case ARMED:
                return next == TRIGGERED || next == DISABLED || next == ERROR;
            case TRIGGERED:
                return next == RECORDING_EVENT || next == DISABLED || next == ERROR;
            case RECORDING_EVENT:
                return next == COOLDOWN || next == DISABLED || next == ERROR;
            case COOLDOWN:
                return next == ARMED || next == DISABLED || next == ERROR;
            case ERROR:
                return next == DISABLED;
            default:
                return false;
        }
    }

    /** True for ARMED and every later phase of an armed cycle, including COOLDOWN. */
    public boolean isArmed() {
        // ARMING and ERROR are excluded, so the engine's watchdog ignores stalls during arming or
        // after a failure.
        return this == ARMED || this == TRIGGERED || this == RECORDING_EVENT || this == COOLDOWN;
    }

    /** True only while an event recording holds the camera. */
    public boolean holdsCamera() {
        return this == RECORDING_EVENT;
    }

    /** User-facing status copy. */
    public String label() {
        switch (this) {
            case ARMING:
                return "Ativando…";
            case ARMED:
                return "Vigiando";
            case TRIGGERED:
                return "Evento detectado";
            case RECORDING_EVENT:
                return "Gravando evento";
            case COOLDOWN:
                return "Aguardando";
            case ERROR:
                return "Falha na vigilância";
            default:
                // The default branch covers DISABLED.
                return "Desativada";
        }
    }
}
