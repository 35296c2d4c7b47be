/*
 * Declares two millisecond time readings, nowMillis and uptimeMillis, for callers to implement.
 */
package app.jne.vehicle.byd;

public interface VehicleAgentClock {
    long nowMillis();
    long uptimeMillis();
}
