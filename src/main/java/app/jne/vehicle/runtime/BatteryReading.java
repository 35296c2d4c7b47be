/*
 * Pairs a state-of-charge metric and a state-of-health metric in one value object. It is built
 * either from two given metrics or as a pair of not-observed placeholders tagged with a source and
 * provenance. The query methods guard against both a null field and an unobserved one, and SoH is
 * only presented when its confidence is exact or strong. Two static checks bound raw percentage
 * and range figures.
 */
package app.jne.vehicle.runtime;

import app.jne.core.vehicle.MetricValue;
import app.jne.core.vehicle.Provenance;
import app.jne.core.vehicle.ReadConfidence;

/**
 * A battery observation: SoC and SoH, each a {@link MetricValue}.
 *
 * <p><b>SoC vs SoH are never interchangeable.</b></p>
 * <ul>
 *   <li><b>SoC (state of charge)</b> is how much energy is in the pack right now (0–100 %).</li>
 *   <li><b>SoH (state of health)</b> is how much capacity the pack still holds relative to new (0–100 %).</li>
 * </ul>
 * They are kept as separate metrics.
 *
 * <p>The class is immutable; either field may be an unobserved {@link MetricValue} or {@code null}.</p>
 */
public final class BatteryReading {

    /** State of charge, percent 0–100. May be unobserved or {@code null}. */
    public final MetricValue soc;
    /** State of health, percent 0–100. May be unobserved or {@code null}. */
    public final MetricValue soh;

    private BatteryReading(MetricValue soc, MetricValue soh) {
        this.soc = soc;
        this.soh = soh;
    }

    /** Both fields, as given. */
    public static BatteryReading of(MetricValue soc, MetricValue soh) {
        return new BatteryReading(soc, soh);
    }

    /** An entirely-absent battery reading for a given {@code source}, e.g. while the adapter is unwired. */
    public static BatteryReading none(String source, Provenance provenance) {
        // Both placeholders share the caller's source and provenance and differ only in their
        // metric ids.
        return new BatteryReading(
                MetricValue.notObserved("battery.soc", source, provenance),
                MetricValue.notObserved("battery.soh", source, provenance));
    }

    /** True when SoC was actually observed. */
    public boolean hasSoc() { return soc != null && soc.isObserved(); }

    /** True when SoH was actually observed. */
    public boolean hasSoh() { return soh != null && soh.isObserved(); }

    /**
     * True when the SoH figure is shown at all: it requires an observation that is both present <i>and</i>
     * of exact or strong confidence.
     */
    public boolean sohIsPresentable() {
        // Checking hasSoh first keeps a null soh from reaching confidence(), and any other
        // confidence, including unknown, hides the figure.
        if (!hasSoh()) return false;
        ReadConfidence c = soh.confidence();
        return c == ReadConfidence.EXACT || c == ReadConfidence.STRONG;
    }

    /**
     * Two-sided plausibility for a percentage value: {@code [0, 100]}. A null input is not plausible
     * (there is nothing to show).
     */
    public static boolean isPlausiblePercentage(Double soc) {
        // The bounds are inclusive, so 0 and 100 pass, and NaN fails because every comparison with
        // it is false.
        return soc != null && soc >= 0.0 && soc <= 100.0;
    }

    /**
     * Two-sided plausibility for an <b>estimated range</b> value: {@code [0, 1200] km}, which rejects a
     * 16-bit sentinel such as {@code 65535}. A null input is not plausible.
     */
    public static boolean isPlausibleRangeKm(Double rangeKm) {
        // The bounds are inclusive: 1200.0 passes, while a raw 65535 is above the ceiling and is
        // rejected.
        return rangeKm != null && rangeKm >= 0.0 && rangeKm <= 1200.0;
    }
}
