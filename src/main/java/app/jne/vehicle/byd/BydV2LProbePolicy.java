/*
 * Holds the rules for probing BYD vehicle-to-load charging data: which charging getters may be
 * read, how a permission or probe outcome turns into a status string, and how raw getter results
 * are typed, range-checked and decoded. Every member is static and keeps no state, so calls may
 * come in any order. Status strings from readingStatus feed attemptedInvocation, integerReading
 * feeds decodeGunState, and feature4112Evidence packs one probe's normalized inputs into a single
 * record.
 */
package app.jne.vehicle.byd;

import java.util.List;
import java.util.Locale;

public final class BydV2LProbePolicy {
    public static final String FEATURE_SOURCE_CLASS = "android.hardware.bydauto.BYDAutoFeatureIds";
    public static final String CHARGING_CLASS = "android.hardware.bydauto.charging.BYDAutoChargingDevice";
    public static final String FEATURE_SYMBOL = "CHARGING_DISCHARGE_VEHICLE_OUTPUT_VOLTAGE";
    // android.hardware.bydauto.BYDAutoFeatureIds.CHARGING_DISCHARGE_VEHICLE_OUTPUT_VOLTAGE.
    public static final int FEATURE_OUTPUT_VOLTAGE = 4112;
    public static final String READ_PERMISSION = "android.permission.BYDAUTO_CHARGING_GET";
    public static final String WRITE_PERMISSION = "android.permission.BYDAUTO_CHARGING_SET";
    /**
     * These two tags are the only sourceStatus values used in READ_GETTER_ALLOWLIST; they mark a
     * getter as confirmed or as still a runtime candidate.
     */
    public static final String SOURCE_CONFIRMED = "SOURCE_CONFIRMED";
    public static final String RUNTIME_CANDIDATE = "RUNTIME_CANDIDATE";

    // Only the getters listed here count as allowlisted reads.
    public static final List<V2LReadGetter> READ_GETTER_ALLOWLIST = List.of(
        new V2LReadGetter("chargingGunState", "getChargingGunState", SOURCE_CONFIRMED),
        new V2LReadGetter("chargingPower", "getChargingPower", SOURCE_CONFIRMED),
        new V2LReadGetter("chargeStopCapacityState", "getChargeStopCapacityState", SOURCE_CONFIRMED),
        new V2LReadGetter("carDischargeState", "getCarDischargeState", RUNTIME_CANDIDATE),
        new V2LReadGetter("dischargeRequestState", "getDischargeRequestState", RUNTIME_CANDIDATE),
        new V2LReadGetter("vtovDischargeConnectState", "getVtovDischargeConnectState", RUNTIME_CANDIDATE),
        new V2LReadGetter("vtovDischargeLimitVal", "getVtovDischargeLimitVal", RUNTIME_CANDIDATE),
        new V2LReadGetter("vtovDischargeLowestVal", "getVtovDischargeLowestVal", RUNTIME_CANDIDATE),
        new V2LReadGetter("vtovDischargeQuantity", "getVtovDischargeQuantity", RUNTIME_CANDIDATE)
    );

    private BydV2LProbePolicy() {
    }

    /**
     * Matches the exact, case-sensitive method name, not the key, so "getChargingPower" passes
     * while "getchargingpower" and "chargingPower" do not; null is rejected before the loop.
     */
    public static boolean isAllowlistedReadGetter(String methodName) {
        if (methodName == null) {
            return false;
        }
        for (V2LReadGetter getter : READ_GETTER_ALLOWLIST) {
            if (getter.method().equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a raw permission or probe state into a reading status; only DENIED is renamed (to
     * PERMISSION_DENIED), UNRESOLVED folds into UNAVAILABLE, and null, blank or unknown input all
     * give ERROR.
     */
    public static String readingStatus(String permissionState) {
        if (permissionState == null || permissionState.isBlank()) {
            return "ERROR";
        }
        return switch (permissionState) {
            case "RUNTIME_OBSERVED" -> "RUNTIME_OBSERVED";
            case "DENIED" -> "PERMISSION_DENIED";
            case "RUNTIME_ABSENT" -> "RUNTIME_ABSENT";
            case "TIMEOUT" -> "TIMEOUT";
            case "UNAVAILABLE", "UNRESOLVED" -> "UNAVAILABLE";
            case "INVALID_VALUE" -> "INVALID_VALUE";
            default -> "ERROR";
        };
    }

    /**
     * True only for outcomes that imply a getter was called; PERMISSION_DENIED, RUNTIME_ABSENT and
     * UNAVAILABLE from readingStatus give false.
     */
    public static boolean attemptedInvocation(String status) {
        return "RUNTIME_OBSERVED".equals(status) || "TIMEOUT".equals(status)
            || "INVALID_VALUE".equals(status) || "ERROR".equals(status);
    }

    /**
     * Integer, Short and Byte all report INT and Float reports DOUBLE; any other Number type, such
     * as BigDecimal, falls through to OBJECT.
     */
    public static String observedPrimitive(Object rawValue) {
        if (rawValue == null) {
            return null;
        }
        if (rawValue instanceof Integer || rawValue instanceof Short || rawValue instanceof Byte) {
            return "INT";
        }
        if (rawValue instanceof Long) {
            return "LONG";
        }
        if (rawValue instanceof Double || rawValue instanceof Float) {
            return "DOUBLE";
        }
        if (rawValue instanceof Boolean) {
            return "BOOLEAN";
        }
        if (rawValue instanceof CharSequence) {
            return "STRING";
        }
        return "OBJECT";
    }

    public static Feature4112Evidence feature4112Evidence(
        String runtimeClass,
        String permissionState,
        String getterMethod,
        String observedPrimitive,
        String carrierType,
        Object rawValue,
        boolean getterFound,
        boolean timedOut
    ) {
        String normalizedClass = normalize(runtimeClass);
        String normalizedGetter = normalize(getterMethod);
        String normalizedPrimitive = normalize(observedPrimitive);
        String normalizedCarrier = normalize(carrierType);
        String normalizedPermission = normalize(permissionState);
        // The route counts as present if the getter was found or merely a non-blank getter name
        // was given.
        String routeStatus = getterFound || normalizedGetter != null ? "RUNTIME_PRESENT" : "UNRESOLVED";
        String runtimeStatus = routeStatus;
        // Only values that pass the checks below are copied into safeRaw, so a rejected value
        // never reaches the record.
        Object safeRaw = null;
        String exception = "";
        // Precedence is denial, then timeout, then value checks; with no value and neither flag,
        // runtimeStatus stays equal to routeStatus.
        if ("DENIED".equals(normalizedPermission)) {
            runtimeStatus = "DENIED";
            exception = "BYDAUTO_CHARGING_GET denied; no getter invoked.";
        } else if (timedOut) {
            runtimeStatus = "TIMEOUT";
            exception = "Bounded read timed out.";
        } else if (rawValue != null) {
            // A NaN or infinite Number fails here and, being neither String nor Boolean, ends as
            // INVALID_VALUE.
            if (rawValue instanceof Number number && Double.isFinite(number.doubleValue())) {
                runtimeStatus = "RUNTIME_OBSERVED";
                safeRaw = rawValue;
            } else if (rawValue instanceof String text && !text.isBlank() && text.length() <= 256) {
                runtimeStatus = "RUNTIME_OBSERVED";
                safeRaw = text;
            } else if (rawValue instanceof Boolean) {
                runtimeStatus = "RUNTIME_OBSERVED";
                safeRaw = rawValue;
            } else {
                runtimeStatus = "INVALID_VALUE";
                exception = "Malformed 4112 runtime value rejected.";
            }
        }
        // Mapping and configured-voltage status are always UNRESOLVED here.
        return new Feature4112Evidence(
            routeStatus,
            runtimeStatus,
            normalizedClass,
            normalizedGetter,
            normalizedPrimitive,
            normalizedCarrier,
            safeRaw,
            "UNRESOLVED",
            "UNRESOLVED",
            exception
        );
    }

    /**
     * The raw value must be a whole number; for example, 2.0 decodes to AC, while 7 keeps raw 7
     * with UNKNOWN_RAW yet still counts as RUNTIME_OBSERVED. A null or invalid input passes on
     * integerReading's status.
     */
    public static GunState decodeGunState(Object rawValue) {
        IntegerReading reading = integerReading(rawValue);
        if (reading.rawValue() == null) {
            return new GunState(null, "UNKNOWN_RAW", reading.status());
        }
        String decoded = switch (reading.rawValue()) {
            case 1 -> "NONE";
            case 2 -> "AC";
            case 3 -> "DC";
            case 4 -> "AC_DC";
            case 5 -> "VTOL";
            default -> "UNKNOWN_RAW";
        };
        return new GunState(reading.rawValue(), decoded, "RUNTIME_OBSERVED");
    }

    /**
     * Null gives UNRESOLVED and a non-Number gives INVALID_VALUE; 3.0 becomes 3, while 3.5 or 3e10
     * fail the whole-number or int-range check.
     */
    public static IntegerReading integerReading(Object rawValue) {
        if (!(rawValue instanceof Number number)) {
            return new IntegerReading(null, rawValue == null ? "UNRESOLVED" : "INVALID_VALUE");
        }
        double value = number.doubleValue();
        if (!Double.isFinite(value) || Math.rint(value) != value
            || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return new IntegerReading(null, "INVALID_VALUE");
        }
        return new IntegerReading((int) value, "RUNTIME_OBSERVED");
    }

    /**
     * Like integerReading but keeps fractions; only NaN and infinities are rejected.
     */
    public static NumericReading numericReading(Object rawValue) {
        if (!(rawValue instanceof Number number)) {
            return new NumericReading(null, rawValue == null ? "UNRESOLVED" : "INVALID_VALUE");
        }
        double value = number.doubleValue();
        if (!Double.isFinite(value)) {
            return new NumericReading(null, "INVALID_VALUE");
        }
        return new NumericReading(value, "RUNTIME_OBSERVED");
    }

    /**
     * A case-insensitive substring test over the method name; "charg" also covers names that
     * contain "discharg", so "getChargingPower" and "setDischargeLimit" both match.
     */
    public static boolean isRelatedMethod(String methodName) {
        if (methodName == null || methodName.isBlank()) {
            return false;
        }
        String normalized = methodName.toLowerCase(Locale.ROOT);
        return normalized.contains("v2l") || normalized.contains("vtol")
            || normalized.contains("vtog") || normalized.contains("discharg")
            || normalized.contains("output") || normalized.contains("voltage")
            || normalized.contains("power") || normalized.contains("current")
            || normalized.contains("frequency") || normalized.contains("fault")
            || normalized.contains("charg") || normalized.contains("capacity")
            || normalized.contains("4112");
    }

    /**
     * Event checks run first, so "registerChargeListener" is EVENT even though no setter prefix
     * applies. "setOutputVoltage" becomes CONFIGURATION, "startDischarge" becomes WRITE, and null
     * or "getChargingPower" becomes READ.
     */
    public static String classifyOperation(String methodName) {
        if (methodName == null) {
            return "READ";
        }
        String normalized = methodName.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("register") || normalized.startsWith("unregister")
            || normalized.contains("listener") || normalized.startsWith("on")) {
            return "EVENT";
        }
        if (isSetterName(methodName)) {
            if (normalized.contains("config") || normalized.contains("capacity")
                || normalized.contains("voltage") || normalized.contains("frequency")) {
                return "CONFIGURATION";
            }
            return "WRITE";
        }
        return "READ";
    }

    /**
     * The prefix test ignores case, so "StopDischarge" counts as a setter.
     */
    public static boolean isSetterName(String methodName) {
        if (methodName == null) {
            return false;
        }
        String normalized = methodName.toLowerCase(Locale.ROOT);
        return normalized.startsWith("set") || normalized.startsWith("put")
            || normalized.startsWith("write") || normalized.startsWith("enable")
            || normalized.startsWith("start") || normalized.startsWith("stop");
    }

    /**
     * Returns null for blank text, so empty inputs reach Feature4112Evidence as null and count as
     * absent in the route check.
     */
    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * key is a short label, method is the exact getter name that isAllowlistedReadGetter matches,
     * and sourceStatus is one of the two tag constants.
     */
    public record V2LReadGetter(String key, String method, String sourceStatus) {}

    public record GunState(Integer rawValue, String decoded, String status) {}

    public record IntegerReading(Integer rawValue, String status) {}

    public record NumericReading(Double rawValue, String status) {}

    /**
     * rawValue holds only a value accepted by feature4112Evidence, and exception is empty unless a
     * denial, timeout or rejected value occurred.
     */
    public record Feature4112Evidence(
        String routeStatus,
        String runtimeStatus,
        String runtimeClass,
        String getter,
        String primitive,
        String carrier,
        Object rawValue,
        String mappingStatus,
        String configuredVoltageStatus,
        String exception
    ) {}
}
