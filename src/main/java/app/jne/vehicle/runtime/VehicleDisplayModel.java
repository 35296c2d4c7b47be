/*
 * Collects telemetry metrics keyed by a fixed set of dashboard fields, plus warnings and a
 * snapshot time, through a Builder that drops anything not observed. The built model copies the
 * builder's metric map, so has, metric and isEmpty reflect only observed values. display formats
 * those values as short strings with a unit. Staleness is judged for the snapshot as a whole, not
 * per metric.
 */
package app.jne.vehicle.runtime;

import app.jne.core.vehicle.MetricValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An immutable snapshot of vehicle telemetry for display. Each field is an {@link Field enum key} mapped to a
 * {@link MetricValue}. Fields with no observed value are simply <i>absent</i> and render as "—"; a metric is
 * never invented to fill a card.
 */
public final class VehicleDisplayModel {

    /** The telemetry a dashboard can show. */
    public enum Field {
        /**
         * Each constant pairs a metric id with a fallback unit, which display uses when the metric
         * carries no unit of its own.
         */
        SPEED("speed", "km/h"),
        GEAR("gear", ""),
        SOC("battery.soc", "%"),
        SOH("battery.soh", "%"),
        RANGE("battery.range", "km"),
        POWER("powertrain.power", "kW"),
        REGEN("powertrain.regen", "kW"),
        TIRE_PRESSURE("tyre.pressure", "kPa"),
        TEMPERATURE("thermal.temperature", "°C");

        private final String metricId;
        private final String unit;

        Field(String metricId, String unit) { this.metricId = metricId; this.unit = unit; }
        public String metricId() { return metricId; }
        public String unit() { return unit; }
    }

    private final Map<Field, MetricValue> metrics = new LinkedHashMap<>();
    private final List<String> warnings;
    private final long observedAtMs;

    private VehicleDisplayModel(Map<Field, MetricValue> metrics, List<String> warnings, long observedAtMs) {
        this.metrics.putAll(metrics);
        this.warnings = List.copyOf(warnings);
        this.observedAtMs = observedAtMs;
    }

    /** True only when that field was observed. */
    public boolean has(Field field) { return metrics.containsKey(field); }

    /** The observed value for a field, or {@code null} when it is absent (never guessed). */
    public MetricValue metric(Field field) { return metrics.get(field); }

    public List<String> warnings() { return warnings; }
    public long observedAtMs() { return observedAtMs; }
    public boolean isEmpty() { return metrics.isEmpty(); }

    /** Display string for a field, or a dash when absent. Unit is folded in when known. */
    public String display(Field field) {
        MetricValue v = metrics.get(field);
        // The observed check is repeated here even though the builder already filters, and a null
        // value also yields the dash.
        if (v == null || !v.isObserved() || v.value() == null) return "—";
        double val = v.value();
        // Whole numbers print without decimals and others with one, and Locale.US keeps the
        // separator a dot: 42.0 gives "42" and 3.14159 gives "3.1".
        String num = (val == Math.rint(val)) ? String.valueOf((long) val) : String.format(Locale.US, "%.1f", val);
        // The metric's own unit wins and the field's unit is the fallback; GEAR has none, so a
        // gear value prints as a bare number.
        String unit = (v.unit() != null && !v.unit().isEmpty()) ? v.unit() : field.unit();
        return unit.isEmpty() ? num : num + " " + unit;
    }

    /** True when this whole snapshot was never timestamped or is older than {@code maxAgeMs}. */
    public boolean isStale(long nowMs, long maxAgeMs) {
        // A snapshot whose time was never set keeps observedAtMs at 0 and is always stale.
        return observedAtMs <= 0L || nowMs - observedAtMs > maxAgeMs;
    }

    public static final class Builder {
        private final Map<Field, MetricValue> metrics = new LinkedHashMap<>();
        private final List<String> warnings = new ArrayList<>();
        private long observedAtMs;

        public Builder observed(Field field, MetricValue value) {
            // Only genuinely observed values are kept; an unobserved MetricValue is a deliberate absence.
            if (value != null && value.isObserved()) metrics.put(field, value);
            return this;
        }

        public Builder warning(String w) {
            // Blank warnings are dropped and the rest are trimmed, so the list never holds empty
            // entries.
            if (w != null && !w.trim().isEmpty()) warnings.add(w.trim());
            return this;
        }

        public Builder observedAt(long epochMs) { this.observedAtMs = epochMs; return this; }

        public VehicleDisplayModel build() {
            return new VehicleDisplayModel(metrics, warnings, observedAtMs);
        }
    }
}
