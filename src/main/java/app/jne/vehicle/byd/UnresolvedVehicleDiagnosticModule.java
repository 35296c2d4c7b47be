/*
 * Answers every diagnostic request with fixed results: DTC reads return UNVERIFIED with an empty
 * code list, and clears return UNSUPPORTED with null fields, without contacting any vehicle
 * module.
 */
package app.jne.vehicle.byd;

import java.util.Collections;

/** Reports DTC read and clear as unresolved; no write is attempted. */
public final class UnresolvedVehicleDiagnosticModule implements VehicleDiagnosticModule {
    @Override public ReadResult readDtc() {
        return new ReadResult(VehicleDiagnostics.CapabilityState.UNVERIFIED, Collections.emptyList(),
                "OEM diagnostic package discovery is available, but no exact ECU DTC read route is resolved.");
    }

    @Override public ClearResult clearDtc() {
        return new ClearResult(ClearState.UNSUPPORTED, null, null,
                "UNSUPPORTED / OEM_PROTOCOL_NOT_RESOLVED; no write was attempted.");
    }
}
