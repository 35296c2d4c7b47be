/*
 * Holds a fixed catalogue of BYD vehicle telemetry signals and turns raw readings into checked
 * physical values. Each entry is built through signal(), which derives the device family from the
 * source class and marks the entry source-confirmed. During class initialisation the entries are
 * then indexed by metric id. Callers either walk READ_SIGNALS or look one up with byMetricId, read
 * the raw number from the named device, and pass it to normalize. That step yields a scaled value,
 * or null when the reading is missing, a sentinel, non-finite or out of range.
 */
package app.jne.vehicle.byd;

import app.jne.vehicle.runtime.VehiclePlausibility;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BydSignalRegistry {
    public static final String SOURCE_BYD_APPS = "byd-apps@8f066fb4e0dfea9d9b50dcee19ae1d419bc27eeb";
    public static final String SOURCE_OVERDRIVE_GATE = "overdrive-release@480922fffe5fa0f4c91e75f427d2da2febbb49d6";
    public static final String STATISTIC_CLASS = "android.hardware.bydauto.statistic.BYDAutoStatisticDevice";
    public static final String BODYWORK_CLASS = "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice";
    /**
     * The device type given to every statistic-class entry below; the bodywork entry uses -1
     * instead.
     */
    public static final int STATISTIC_DEVICE_TYPE = 1014;

    public enum Category {BATTERY, CHARGING, POWERTRAIN, TYRES, BODY, ENVIRONMENT, ADAS}

    public enum Primitive {INTEGER, LONG, DOUBLE, FLOAT}

    /**
     * IDENTITY keeps the raw number, MINUS_40 subtracts an offset of 40, and MILLIVOLTS_TO_VOLTS
     * divides by 1000; normalize applies exactly one per definition before its range check.
     */
    public enum Transform {IDENTITY, MINUS_40, MILLIVOLTS_TO_VOLTS}

    /**
     * signal() always assigns SOURCE_CONFIRMED, so the other statuses are never produced inside
     * this registry.
     */
    public enum FieldStatus {SOURCE_CONFIRMED, RUNTIME_OBSERVED, FIELD_CONFIRMED, UNVERIFIED}

    /**
     * Immutable description of one signal: where it is read from (source class, device type,
     * feature id or named getter), which primitive is expected, and how its raw value is
     * transformed and bounded.
     */
    public static final class SignalDefinition {
        private final String metricId;
        private final String name;
        private final Category category;
        /**
         * Derived rather than passed in: the simple class name after the last dot of sourceClass.
         */
        private final String deviceFamily;
        private final String sourceClass;
        private final int deviceType;
        private final long featureId;
        /**
         * Null for entries read only by feature id; the auxiliary battery entry is the reverse,
         * with a getter but device type and feature id both -1.
         */
        private final String namedGetter;
        /**
         * Can differ from expectedPrimitive, as for HV SOC where the getter is DOUBLE but INTEGER
         * is expected; null whenever namedGetter is null.
         */
        private final Primitive namedPrimitive;
        private final Primitive expectedPrimitive;
        private final Transform transform;
        private final double min;
        private final double max;
        private final String unit;
        private final String sourceReference;
        private final FieldStatus fieldStatus;
        private final boolean runtimeEnabled;

        private SignalDefinition(
                String metricId,
                String name,
                Category category,
                String deviceFamily,
                String sourceClass,
                int deviceType,
                long featureId,
                String namedGetter,
                Primitive namedPrimitive,
                Primitive expectedPrimitive,
                Transform transform,
                double min,
                double max,
                String unit,
                String sourceReference,
                FieldStatus fieldStatus,
                boolean runtimeEnabled
        ) {
            this.metricId = metricId;
            this.name = name;
            this.category = category;
            this.deviceFamily = deviceFamily;
            this.sourceClass = sourceClass;
            this.deviceType = deviceType;
            this.featureId = featureId;
            this.namedGetter = namedGetter;
            this.namedPrimitive = namedPrimitive;
            this.expectedPrimitive = expectedPrimitive;
            this.transform = transform;
            this.min = min;
            this.max = max;
            this.unit = unit;
            this.sourceReference = sourceReference;
            this.fieldStatus = fieldStatus;
            this.runtimeEnabled = runtimeEnabled;
        }

        public String metricId() {
            return metricId;
        }

        public String name() {
            return name;
        }

        public Category category() {
            return category;
        }

        public String deviceFamily() {
            return deviceFamily;
        }

        public String sourceClass() {
            return sourceClass;
        }

        public int deviceType() {
            return deviceType;
        }

        public long featureId() {
            return featureId;
        }

        public String namedGetter() {
            return namedGetter;
        }

        public Primitive namedPrimitive() {
            return namedPrimitive;
        }

        public Primitive expectedPrimitive() {
            return expectedPrimitive;
        }

        public Transform transform() {
            return transform;
        }

        public double min() {
            return min;
        }

        public double max() {
            return max;
        }

        public String unit() {
            return unit;
        }

        public String sourceReference() {
            return sourceReference;
        }

        public FieldStatus fieldStatus() {
            return fieldStatus;
        }

        public boolean runtimeEnabled() {
            return runtimeEnabled;
        }

        /**
         * Converts one raw reading using this definition's transform and bounds, returning null
         * instead of throwing for every rejected input, so callers only need a null check.
         */
        public Double normalize(Number raw) {
            if (raw == null) {
                return null;
            }
            // Any Number subtype is widened to double, so integer, long and float readings share
            // one path.
            double rawValue = raw.doubleValue();
            // A raw value of 0xFFFF is treated as an unavailable reading.
            if (!Double.isFinite(rawValue) || rawValue == VehiclePlausibility.SENTINEL_UNSIGNED_16) {
                return null;
            }
            double value;
            // Example: MINUS_40 with raw 65 gives 25 °C; MILLIVOLTS_TO_VOLTS with raw 3650 gives
            // 3.65 V.
            switch (transform) {
                case MINUS_40 -> value = rawValue - 40.0d;
                case MILLIVOLTS_TO_VOLTS -> value = rawValue / 1000.0d;
                case IDENTITY -> value = rawValue;
                default -> throw new IncompatibleClassChangeError();
            }
            // Bounds are inclusive and out-of-range values are dropped, not clamped: a cell
            // voltage raw of 1200 becomes 1.2 V, below the 1.5 minimum, so null.
            if (!Double.isFinite(value) || value < min || value > max) {
                return null;
            }
            return value;
        }
    }

    /**
     * Immutable and in declaration order. The SOH minimum of 1.0e-6 makes a raw 0 normalize to
     * null while any positive percentage passes. The range entry allows up to 4094 km.
     */
    public static final List<SignalDefinition> READ_SIGNALS = List.of(
            signal(
                    "byd.battery.hv-soc", "HV SOC", Category.BATTERY, STATISTIC_CLASS, STATISTIC_DEVICE_TYPE,
                    1_246_777_400L, "getElecPercentageValue", Primitive.DOUBLE, Primitive.INTEGER,
                    Transform.IDENTITY, 0.0d, 100.0d, "%", SOURCE_BYD_APPS + "; " + SOURCE_OVERDRIVE_GATE, true
            ),
            signal(
                    "byd.battery.soh-oem", "OEM SOH", Category.BATTERY, STATISTIC_CLASS, STATISTIC_DEVICE_TYPE,
                    1_145_045_032L, null, null, Primitive.INTEGER, Transform.IDENTITY,
                    1.0e-6d, 100.0d, "%", SOURCE_OVERDRIVE_GATE, true
            ),
            signal(
                    "byd.battery.temperature-high", "Highest battery temperature", Category.BATTERY,
                    STATISTIC_CLASS, STATISTIC_DEVICE_TYPE, 1_148_190_752L, null, null, Primitive.INTEGER,
                    Transform.MINUS_40, -50.0d, 120.0d, "°C", SOURCE_OVERDRIVE_GATE, true
            ),
            signal(
                    "byd.battery.temperature-average", "Average battery temperature", Category.BATTERY,
                    STATISTIC_CLASS, STATISTIC_DEVICE_TYPE, 1_148_190_776L, null, null, Primitive.INTEGER,
                    Transform.MINUS_40, -50.0d, 120.0d, "°C", SOURCE_OVERDRIVE_GATE, true
            ),
            signal(
                    "byd.battery.temperature-low", "Lowest battery temperature", Category.BATTERY,
                    STATISTIC_CLASS, STATISTIC_DEVICE_TYPE, 1_148_190_736L, null, null, Primitive.INTEGER,
                    Transform.MINUS_40, -50.0d, 120.0d, "°C", SOURCE_OVERDRIVE_GATE, true
            ),
            signal(
                    "byd.battery.cell-voltage-high", "Highest cell voltage", Category.BATTERY,
                    STATISTIC_CLASS, STATISTIC_DEVICE_TYPE, 1_147_142_192L, null, null, Primitive.INTEGER,
                    Transform.MILLIVOLTS_TO_VOLTS, 1.5d, 5.0d, "V", SOURCE_OVERDRIVE_GATE, true
            ),
            signal(
                    "byd.battery.cell-voltage-low", "Lowest cell voltage", Category.BATTERY,
                    STATISTIC_CLASS, STATISTIC_DEVICE_TYPE, 1_147_142_160L, null, null, Primitive.INTEGER,
                    Transform.MILLIVOLTS_TO_VOLTS, 1.5d, 5.0d, "V", SOURCE_OVERDRIVE_GATE, true
            ),
            signal(
                    "byd.battery.range", "Electric driving range", Category.BATTERY,
                    STATISTIC_CLASS, STATISTIC_DEVICE_TYPE, 1_246_765_118L, "getElecDrivingRangeValue",
                    Primitive.INTEGER, Primitive.INTEGER, Transform.IDENTITY, 0.0d, 4094.0d,
                    "km", SOURCE_OVERDRIVE_GATE, true
            ),
            signal(
                    "byd.powertrain.ev-mileage", "EV mileage", Category.POWERTRAIN,
                    STATISTIC_CLASS, STATISTIC_DEVICE_TYPE, 1_146_093_608L, "getEVMileageValue", Primitive.INTEGER,
                    Primitive.INTEGER, Transform.IDENTITY, 0.0d, 2_000_000.0d, "km",
                    SOURCE_BYD_APPS + "; " + SOURCE_OVERDRIVE_GATE, true
            ),
            signal(
                    "byd.powertrain.odometer", "Total mileage", Category.POWERTRAIN,
                    STATISTIC_CLASS, STATISTIC_DEVICE_TYPE, 1_246_765_072L, "getTotalMileageValue", Primitive.INTEGER,
                    Primitive.INTEGER, Transform.IDENTITY, 0.0d, 5_000_000.0d, "km",
                    SOURCE_BYD_APPS + "; " + SOURCE_OVERDRIVE_GATE, true
            ),
            signal(
                    "byd.battery.aux-12v-voltage", "Auxiliary battery voltage", Category.BATTERY,
                    BODYWORK_CLASS, -1, -1L, "getBatteryVoltageLevel", Primitive.INTEGER,
                    Primitive.INTEGER, Transform.IDENTITY, 8.0d, 18.0d, "V",
                    SOURCE_OVERDRIVE_GATE, true
            )
    );

    /**
     * Immutable index over READ_SIGNALS; Map.copyOf does not keep the insertion order, so iterate
     * READ_SIGNALS when order matters.
     */
    private static final Map<String, SignalDefinition> BY_ID;

    static {
        Map<String, SignalDefinition> byId = new LinkedHashMap<>();
        for (SignalDefinition signal : READ_SIGNALS) {
            // A repeated metric id aborts class initialisation, so any later use of the class
            // fails instead of one signal silently shadowing another.
            if (byId.put(signal.metricId(), signal) != null) {
                throw new IllegalStateException(
                        "duplicate BYD metric id " + signal.metricId()
                );
            }
        }
        BY_ID = Map.copyOf(byId);
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private BydSignalRegistry() {
    }

    /**
     * Shared builder for READ_SIGNALS entries: it fills in the derived device family and the fixed
     * SOURCE_CONFIRMED status, so each entry lists only its source-specific facts.
     */
    private static SignalDefinition signal(
            String metricId,
            String name,
            Category category,
            String sourceClass,
            int deviceType,
            long featureId,
            String namedGetter,
            Primitive namedPrimitive,
            Primitive expectedPrimitive,
            Transform transform,
            double min,
            double max,
            String unit,
            String sourceReference,
            boolean runtimeEnabled
    ) {
        // With no dot, lastIndexOf gives -1 and substring(0) keeps the whole name; a null
        // sourceClass throws here during class initialisation.
        int separator = sourceClass.lastIndexOf('.');
        // Example: the statistic class yields BYDAutoStatisticDevice.
        String deviceFamily = sourceClass.substring(separator + 1);
        return new SignalDefinition(
                metricId,
                name,
                category,
                deviceFamily,
                sourceClass,
                deviceType,
                featureId,
                namedGetter,
                namedPrimitive,
                expectedPrimitive,
                transform,
                min,
                max,
                unit,
                sourceReference,
                FieldStatus.SOURCE_CONFIRMED,
                runtimeEnabled
        );
    }

    /**
     * Returns null for an unknown id; a null id throws, because Map.copyOf maps reject null
     * lookups.
     */
    public static SignalDefinition byMetricId(String metricId) {
        return BY_ID.get(metricId);
    }
}
