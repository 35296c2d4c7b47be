/*
 * Converts raw BYD numbers into MetricValue objects and groups them into a VehicleDisplayModel.
 * metric() looks the id up in BydCapabilityRegistry and refuses ids that are unknown or whose
 * field status forbids presenting a value. It then range-checks the number by unit, and only after
 * both checks returns an AVAILABLE, STRONG metric. display() routes each metric to a display field
 * through fieldFor(), and probeable() lists the read-only capabilities the registry allows to be
 * probed.
 */
package app.jne.vehicle.byd;

import app.jne.core.vehicle.CapabilityStatus;
import app.jne.core.vehicle.MetricValue;
import app.jne.core.vehicle.Provenance;
import app.jne.core.vehicle.ReadConfidence;
import app.jne.vehicle.runtime.BatteryReading;
import app.jne.vehicle.runtime.VehicleDisplayModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns raw BYD readings into provenance-stamped {@link MetricValue}s. It does
 * not itself call any SDK: the raw numbers are supplied by the caller.
 *
 * <p>The two rules this enforces:
 * <ul>
 *   <li><b>Registry gating.</b> A value is only surfaced for a capability known
 *       to the {@link BydCapabilityRegistry} whose {@code fieldStatus} allows
 *       presenting a value. An unknown id cannot surface a value.</li>
 *   <li><b>Plausibility.</b> The reading is range-checked; an implausible value
 *       is dropped and reported {@code NOT_OBSERVED} rather than presented.</li>
 * </ul>
 */
public final class BydAdapter {

    /** The adapter/source label stamped on provenance. */
    public static final String SOURCE = "byd-adapter";

    private BydAdapter() {}

    /**
     * Builds one metric from a raw reading, applying registry gating and the
     * unit plausibility range. An unusable input yields {@code NOT_OBSERVED}.
     *
     * @param capabilityId the {@code byd.*} capability id
     * @param raw          the raw reading, or {@code null} if absent
     * @param observedAtMs when the reading was taken
     */
    public static MetricValue metric(String capabilityId, Double raw, long observedAtMs) {
        // A null result means the id is unknown; it is still reported, with a fixed reason in
        // place of registry provenance.
        BydCapability c = BydCapabilityRegistry.byId(capabilityId);
        // An unknown id, or a capability whose fieldStatus does not allow
        // presenting a reading, may not surface a value.
        if (c == null || !c.fieldStatus.allowsPresentingValue()) {
            return MetricValue.notObserved(capabilityId,
                    "byd", Provenance.research(SOURCE,
                            c == null ? "capacidade desconhecida" : c.provenance));
        }
        // A reading is trusted only if it is a plausible value for its unit.
        if (raw == null || !isPlausible(c, raw)) {
            // Missing and out-of-range readings get the same result: NOT_OBSERVED with the
            // capability's research provenance.
            return MetricValue.notObserved(capabilityId, "byd",
                    Provenance.research(SOURCE, c.provenance));
        }
        // Only this path uses field provenance naming c.member; both refusals above use research
        // provenance.
        return new MetricValue(capabilityId, "byd", raw, c.unit,
                CapabilityStatus.AVAILABLE, ReadConfidence.STRONG,
                Provenance.field(SOURCE, c.member), observedAtMs);
    }

    /** Is this reading plausible for its unit? Unknown units are not bounded. */
    static boolean isPlausible(BydCapability c, double value) {
        // Matches the unit string exactly, so a unit spelled any other way falls to default and is
        // never bounded. A speed of 350 km/h fails here and metric() reports NOT_OBSERVED, while
        // 320 passes because both ends are inclusive.
        switch (c.unit) {
            case "%":   return BatteryReading.isPlausiblePercentage(value);
            case "km":  return BatteryReading.isPlausibleRangeKm(value);
            case "°C":  return value >= -50.0 && value <= 150.0;
            case "km/h":return value >= 0.0 && value <= 320.0;
            case "rpm": return value >= -30_000.0 && value <= 30_000.0;
            case "V":   return value >= 0.0 && value <= 1000.0;
            case "kPa": return value >= 0.0 && value <= 600.0;
            case "kW":  return value >= -400.0 && value <= 400.0;
            default:    return true;
        }
    }

    /**
     * Assembles the display model from the given metrics. Each
     * {@link MetricValue} is mapped onto its display
     * {@link VehicleDisplayModel.Field}; metrics without a field are skipped.
     *
     * @param observed the metrics read this cycle (typically from {@link #metric})
     * @param nowMs    the cycle timestamp
     */
    public static VehicleDisplayModel display(List<MetricValue> observed, long nowMs) {
        // The timestamp is set before the null check, so a null list still gives a model stamped
        // with nowMs.
        VehicleDisplayModel.Builder b = new VehicleDisplayModel.Builder().observedAt(nowMs);
        if (observed == null) return b.build();
        for (MetricValue v : observed) {
            // Metrics whose id has no display field, such as any tyre other than front-left, are
            // skipped without notice.
            VehicleDisplayModel.Field f = fieldFor(v.metricId());
            if (f != null) b.observed(f, v);
        }
        return b.build();
    }

    /** Maps a {@code byd.*} capability onto the display field it drives, or null. */
    static VehicleDisplayModel.Field fieldFor(String capabilityId) {
        if (capabilityId == null) return null;
        switch (capabilityId) {
            case "byd.battery.soc":           return VehicleDisplayModel.Field.SOC;
            case "byd.battery.soh":           return VehicleDisplayModel.Field.SOH;
            case "byd.battery.temperature":   return VehicleDisplayModel.Field.TEMPERATURE;
            case "byd.battery.range":         return VehicleDisplayModel.Field.RANGE;
            case "byd.powertrain.speed":      return VehicleDisplayModel.Field.SPEED;
            case "byd.powertrain.gear":       return VehicleDisplayModel.Field.GEAR;
            case "byd.powertrain.power":      return VehicleDisplayModel.Field.POWER;
            case "byd.powertrain.regen":      return VehicleDisplayModel.Field.REGEN;
            case "byd.tyres.pressure_fl":     return VehicleDisplayModel.Field.TIRE_PRESSURE;
            default:                          return null;
        }
    }

    /**
     * The capabilities that may be probed: every read-only capability in the
     * registry whose fieldStatus allows probing. Write-class ids are excluded.
     */
    public static List<BydCapability> probeable() {
        List<BydCapability> out = new ArrayList<>();
        // Keeps the registry's order. Write capabilities are skipped before the probing check is
        // consulted.
        for (BydCapability c : BydCapabilityRegistry.all()) {
            if (c.isWrite()) continue;
            if (!c.fieldStatus.allowsProbing()) continue;
            out.add(c);
        }
        return out;
    }
}
