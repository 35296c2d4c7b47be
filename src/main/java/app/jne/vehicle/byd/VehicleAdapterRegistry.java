/*
 * Chooses the adapter candidate for the given build fields, preferring the BYD adapter's result
 * over the generic Android one.
 */
package app.jne.vehicle.byd;

public final class VehicleAdapterRegistry {
    private final BydVehicleAdapter byd = new BydVehicleAdapter();
    private final GenericAndroidVehicleAdapter generic = new GenericAndroidVehicleAdapter();

    public VehicleAdapterCandidate resolve(AndroidBuildFields build) {
        VehicleAdapterCandidate bydCandidate = byd.detect(build);
        // A match on either id is enough; otherwise the BYD result is dropped and only the generic
        // adapter's answer is returned.
        if ("byd".equals(bydCandidate.adapterId()) || "byd".equals(bydCandidate.candidateId())) {
            return bydCandidate;
        }
        return generic.detect(build);
    }
}
