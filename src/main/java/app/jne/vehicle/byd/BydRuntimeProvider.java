/*
 * The agent's vehicle: identity from the Build fields and the adapter registry, telemetry from
 * RuntimeBydTelemetryReader (observed metrics become AVAILABLE field-evidence MetricValues) and
 * driving signals from BydDrivingSignals over the reader's device ladder. resolve() touches no
 * vendor class; reads happen only when a snapshot is asked for.
 */
package app.jne.vehicle.byd;

import android.content.Context;

import app.jne.core.vehicle.CapabilityStatus;
import app.jne.core.vehicle.FirmwareIdentity;
import app.jne.core.vehicle.MetricValue;
import app.jne.core.vehicle.Provenance;
import app.jne.core.vehicle.ReadConfidence;
import app.jne.core.vehicle.VehicleIdentity;
import app.jne.vehicle.runtime.DtcRecord;
import app.jne.vehicle.runtime.RuntimeReadResult;
import app.jne.vehicle.runtime.RuntimeReadResult.RuntimeMode;
import app.jne.vehicle.runtime.VehicleRuntimeProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BydRuntimeProvider implements VehicleRuntimeProvider {
    private static final String BUILD_SOURCE = "android.build.identity";
    private final AndroidBuildFields build;
    private final VehicleAgentIdentity identity;
    private final RuntimeBydTelemetryReader reader;
    private final BydDrivingSignals driving;
    private volatile int readableSignals;

    private BydRuntimeProvider(Context context) {
        build = AndroidBuildFields.fromDevice();
        long now = System.currentTimeMillis();
        identity = new VehicleAgentIdentity(VehicleAgentProtocol.PACKAGE_NAME,
                VehicleAgentProtocol.VERSION_NAME, VehicleAgentProtocol.PROTOCOL_VERSION,
                build.manufacturer(), build.brand(), build.model(), build.device(),
                new VehicleAgentFirmwareContext(build.fingerprint(), build.androidRelease(),
                        build.apiLevel(), VehicleAgentStatus.OBSERVED, List.of()),
                new VehicleAdapterRegistry().resolve(build), now, List.of());
        reader = new RuntimeBydTelemetryReader(context);
        driving = new BydDrivingSignals(name -> reader.acquireVendorDevice(name, -1));
    }

    public static BydRuntimeProvider resolve(Context context) {
        return new BydRuntimeProvider(context);
    }

    /** Driving signals by key (speedKmh, gear, powerLevel, door.1 ...); unknown ones hold null. */
    public Map<String, BydDrivingSignals.Reading> drivingSnapshot() {
        return driving.read(System.currentTimeMillis());
    }

    @Override
    public String adapterId() {
        return identity.adapterCandidate().adapterId();
    }

    private RuntimeMode mode() {
        return BydVehicleAdapter.ID.equals(adapterId()) ? RuntimeMode.DIRECT_LAUNCHER : RuntimeMode.UNAVAILABLE;
    }

    @Override
    public RuntimeReadResult<VehicleIdentity> identify() {
        return RuntimeReadResult.observed(new VehicleIdentity(adapterId(), build.manufacturer(),
                build.model(), firmwareIdentity(), confidence()), BUILD_SOURCE, confidence(),
                identity.observedAtMillis(), mode(), identity.adapterCandidate().reason());
    }

    private ReadConfidence confidence() {
        switch (identity.adapterCandidate().confidence()) {
            case "exact": return ReadConfidence.EXACT;
            case "strong": return ReadConfidence.STRONG;
            case "weak": return ReadConfidence.WEAK;
            default: return ReadConfidence.UNKNOWN;
        }
    }

    private FirmwareIdentity firmwareIdentity() {
        return new FirmwareIdentity(build.fingerprint(), build.androidRelease(), build.apiLevel());
    }

    @Override
    public RuntimeReadResult<List<DtcRecord>> dtcSnapshot() {
        return RuntimeReadResult.failed(RuntimeReadResult.Status.UNSUPPORTED, "dtc_route_unresolved",
                mode(), "bydauto.diagnostics");
    }

    @Override
    public RuntimeReadResult<List<MetricValue>> telemetrySnapshot() {
        long now = System.currentTimeMillis();
        VehicleAgentTelemetrySnapshot snapshot = reader.readTelemetrySnapshot(identity, now);
        List<MetricValue> metrics = new ArrayList<>();
        int observed = 0;
        for (VehicleAgentTelemetryMetric metric : snapshot.metrics()) {
            MetricValue value = metricValue(metric);
            metrics.add(value);
            if (value.isObserved()) observed++;
        }
        readableSignals = observed;
        return snapshot.status() == VehicleAgentStatus.OBSERVED
                ? RuntimeReadResult.observed(metrics, snapshot.source(), ReadConfidence.STRONG, now, mode(), "")
                : RuntimeReadResult.unobserved(metrics, snapshot.source(), mode(),
                        snapshot.status().name().toLowerCase(Locale.ROOT), "");
    }

    /** An observed metric becomes AVAILABLE with field provenance; any other stays not observed. */
    static MetricValue metricValue(VehicleAgentTelemetryMetric metric) {
        if (metric.status() != VehicleAgentStatus.OBSERVED) {
            return MetricValue.notObserved(metric.id(), metric.adapterId(),
                    Provenance.runtime(metric.source(), metric.detail()));
        }
        return new MetricValue(metric.id(), metric.adapterId(), Double.valueOf(metric.value()), metric.unit(),
                CapabilityStatus.AVAILABLE, "derived".equals(metric.confidence()) ? ReadConfidence.WEAK
                : ReadConfidence.STRONG, Provenance.field(metric.source(), metric.detail()),
                metric.observedAtMillis());
    }

    @Override
    public RuntimeReadResult<Map<String, String>> capabilitySnapshot() {
        return RuntimeReadResult.fieldPending("bydauto.catalog.readonly", "Capability manifest not read by the agent.");
    }

    @Override
    public RuntimeReadResult<FirmwareIdentity> firmware() {
        return RuntimeReadResult.observed(firmwareIdentity(), BUILD_SOURCE, ReadConfidence.EXACT,
                identity.observedAtMillis(), mode(), "");
    }

    @Override
    public RuntimeReadResult<Map<String, String>> v2lSnapshot() {
        return RuntimeReadResult.fieldPending(BydV2LProbePolicy.CHARGING_CLASS, "V2L not read by the agent.");
    }

    @Override
    public RuntimeHealth runtimeHealth() {
        return new RuntimeHealth(mode(), mode() == RuntimeMode.DIRECT_LAUNCHER, readableSignals,
                identity.adapterCandidate().reason());
    }
}
