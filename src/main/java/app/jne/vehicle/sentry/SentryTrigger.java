/*
 * Lists the event sources, each flagged at construction as implemented or not. The engine refuses
 * any trigger whose flag is false, which leaves only MANUAL.
 */
package app.jne.vehicle.sentry;

/**
 * The things allowed to start an event recording. Only implemented triggers are accepted by
 * {@link SentryEngine}.
 */
public enum SentryTrigger {

    /** Manual "gravar evento" — the only implemented trigger. */
    MANUAL(true),

    /** Not implemented; rejected by the engine. */
    ACC_CHANGE(false),
    DOOR_EVENT(false),
    MOTION(false),
    IMPACT(false),
    VEHICLE_ALERT(false);

    private final boolean implemented;

    SentryTrigger(boolean implemented) {
        this.implemented = implemented;
    }

    public boolean isImplemented() {
        return implemented;
    }

    /**
     * Display text only; the engine passes name(), not this label, as the transition reason. The
     * default branch covers VEHICLE_ALERT.
     */
    public String label() {
        switch (this) {
            case MANUAL:
                return "Manual";
            case ACC_CHANGE:
                return "Ignição";
            case DOOR_EVENT:
                return "Porta";
            case MOTION:
                return "Movimento";
            case IMPACT:
                return "Impacto";
            default:
                return "Alerta do veículo";
        }
    }
}
