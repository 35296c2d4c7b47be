/*
 * Returns a fixed "fallback" candidate under the generic-android ID, with the flag true, an empty
 * evidence list and a note that no specific adapter had enough Build evidence; the Build fields
 * passed in are never read.
 */
package app.jne.vehicle.byd;

import java.util.Collections;

public final class GenericAndroidVehicleAdapter implements VehicleAdapter {
    public static final String ID = "generic-android";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public VehicleAdapterCandidate detect(AndroidBuildFields build) {
        return new VehicleAdapterCandidate(
                ID,
                ID,
                "fallback",
                true,
                Collections.emptyList(),
                "No specific vehicle adapter has sufficient local Build evidence."
        );
    }
}
