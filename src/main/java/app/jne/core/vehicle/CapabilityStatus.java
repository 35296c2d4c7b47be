package app.jne.core.vehicle;

/**
 * The tested support state of one capability on one specific vehicle.
 *
 * <p>{@link #AVAILABLE} is the only status under which a metric counts as
 * observed. {@link #NOT_TESTED} carries no value.
 */
public enum CapabilityStatus {
    /** Tested and read successfully on this vehicle. */
    AVAILABLE,
    /** Tested on this vehicle and not supported. */
    UNAVAILABLE,
    /** Refused by OS/vehicle security policy. */
    BLOCKED,
    /** Never tested; placeholder only, no value. */
    NOT_TESTED,
    /** Support could not be determined. */
    UNKNOWN
}
