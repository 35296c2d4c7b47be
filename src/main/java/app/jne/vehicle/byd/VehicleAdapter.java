/*
 * Contract for vehicle adapters: a stable ID plus detection from Android Build fields.
 */
package app.jne.vehicle.byd;

public interface VehicleAdapter {
    String id();

    VehicleAdapterCandidate detect(AndroidBuildFields build);
}
