/*
 * Ranks read confidence; VehicleIdentity.isSpecificAdapter accepts only EXACT and STRONG.
 */
package app.jne.core.vehicle;

/** Confidence tiers for a read, from strongest to weakest. */
public enum ReadConfidence {
    EXACT,
    STRONG,
    WEAK,
    UNKNOWN
}
