/*
 * Defines the calls an adapter implements to hand identity, trouble codes, telemetry,
 * capabilities, firmware and V2L data to the launcher. Each of these is wrapped in a
 * RuntimeReadResult, so absence arrives as a status. runtimeHealth is the one call that returns a
 * plain object, summarising whether the adapter can read at all.
 */
package app.jne.vehicle.runtime;

import app.jne.core.vehicle.FirmwareIdentity;
import app.jne.core.vehicle.MetricValue;
import app.jne.core.vehicle.VehicleIdentity;

import java.util.List;
import java.util.Map;

/**
 * The seam the launcher reads live vehicle data through. Every capability is returned as a labelled
 * {@link RuntimeReadResult} (value + source + confidence); absence is reported as a status, never a
 * fabricated zero.
 */
public interface VehicleRuntimeProvider {

    String adapterId();

    /** Vehicle identity, labelled. */
    RuntimeReadResult<VehicleIdentity> identify();

    /** Active/stored/pending DTCs. */
    RuntimeReadResult<List<DtcRecord>> dtcSnapshot();

    /** Live telemetry snapshot. */
    RuntimeReadResult<List<MetricValue>> telemetrySnapshot();

    /** Capability manifest as key/value pairs. */
    RuntimeReadResult<Map<String, String>> capabilitySnapshot();

    /** Firmware identity. */
    RuntimeReadResult<FirmwareIdentity> firmware();

    /** V2L signals as key/value pairs. */
    RuntimeReadResult<Map<String, String>> v2lSnapshot();

    /** Transport health: mode, adapter resolved, readable signals. */
    RuntimeHealth runtimeHealth();

    /** Launcher-local transport health. */
    final class RuntimeHealth {
        public final RuntimeReadResult.RuntimeMode mode;
        public final boolean adapterResolved;
        public final int readableSignals;
        public final String notes;

        public RuntimeHealth(RuntimeReadResult.RuntimeMode mode, boolean adapterResolved,
                             int readableSignals, String notes) {
            // A null mode becomes UNAVAILABLE, which makes canRead false whatever adapterResolved
            // holds.
            this.mode = mode == null ? RuntimeReadResult.RuntimeMode.UNAVAILABLE : mode;
            this.adapterResolved = adapterResolved;
            // Negative counts are clamped to zero.
            this.readableSignals = Math.max(0, readableSignals);
            this.notes = notes == null ? "" : notes;
        }

        public boolean canRead() {
            // Both conditions are needed: a resolved adapter with no link, or a live mode without
            // a resolved adapter, still cannot read.
            return adapterResolved && mode != RuntimeReadResult.RuntimeMode.UNAVAILABLE;
        }
    }
}
