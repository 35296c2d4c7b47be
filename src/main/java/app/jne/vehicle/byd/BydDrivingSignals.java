/*
 * Reads a fixed table of vehicle signals, plus a radar minimum distance, from device objects that
 * are looked up by class name and called by reflection. The constructor's function supplies a
 * device for each fully qualified class name. device() caches that device and, after a failed
 * lookup or an incomplete call, blocks re-acquisition for five seconds. read walks the table under
 * one 1.5 s budget and caps each getter call through BydBoundedInvoker at 100 ms. Any failure,
 * non-numeric or out-of-range result becomes a null Reading with a reason. The static helpers turn
 * those readings into tri-state answers.
 */
package app.jne.vehicle.byd;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Live driving signals from the BYD Auto SDK devices, read by reflection.
 *
 * <p>Every signal is read per-getter. Any failure, timeout or range rejection
 * makes only that one signal unknown ({@code null}).
 */
public final class BydDrivingSignals {

    /**
     * Joined to each entry's short class name to form the name passed to the acquire function and
     * used as the cache key.
     */
    private static final String PREFIX = "android.hardware.bydauto.";
    /** Retry cadence for a device that is not yet reachable. */
    private static final long RETRY_MS = 5_000;
    /** Time budget for one full snapshot of all getters plus radar. */
    private static final long BUDGET_NS = 1_500_000_000L;

    /**
     * Read order is table order, which is also the order of the map read returns; entries near the
     * end are the first to hit snapshot_timeout.
     */
    private static final List<Input> INPUTS;
    static {
        List<Input> inputs = new ArrayList<>();
        inputs.add(new Input("speedKmh", "speed.BYDAutoSpeedDevice", "getCurrentSpeed", null, 0, 350));
        inputs.add(new Input("accelPct", "speed.BYDAutoSpeedDevice", "getAccelerateDeepness", null, 0, 100));
        inputs.add(new Input("brakePct", "speed.BYDAutoSpeedDevice", "getBrakeDeepness", null, 0, 100));
        inputs.add(new Input("gear", "gearbox.BYDAutoGearboxDevice", "getGearboxAutoModeType", null, 1, 6));
        inputs.add(new Input("powerLevel", "bodywork.BYDAutoBodyworkDevice", "getPowerLevel", null, 0, 4));
        // A non-null area selects the getter overload taking one int argument; null selects the
        // no-argument getter.
        inputs.add(new Input("steeringDeg", "bodywork.BYDAutoBodyworkDevice", "getSteeringWheelValue", 1, -780, 780));
        inputs.add(new Input("turnFlashState", "light.BYDAutoLightDevice", "getTurnLightFlashState", null, 1, 9));
        // The same getter appears twice with different areas, so each key gets its own call and
        // its own range check.
        inputs.add(new Input("turnLeft", "light.BYDAutoLightDevice", "getTurnLightState", 1, 1, 2));
        inputs.add(new Input("turnRight", "light.BYDAutoLightDevice", "getTurnLightState", 2, 1, 2));
        inputs.add(new Input("hazard", "light.BYDAutoLightDevice", "getDoubleFlashLightState", null, 1, 2));
        inputs.add(new Input("driverBelt", "safetybelt.BYDAutoSafetyBeltDevice", "getSafetyBeltStatus", 1, 0, 1));
        inputs.add(new Input("passengerBelt", "safetybelt.BYDAutoSafetyBeltDevice", "getSafetyBeltStatus", 2, 0, 1));
        inputs.add(new Input("passengerSeated", "safetybelt.BYDAutoSafetyBeltDevice", "getPassengerStatus", 1, 0, 1));
        inputs.add(new Input("locked", "doorlock.BYDAutoDoorLockDevice", "getDoorLockStatus", 1, 1, 2));
        inputs.add(new Input("batteryState", "charging.BYDAutoChargingDevice", "getBatteryManagementDeviceState", null, 0, 13));
        inputs.add(new Input("alarm", "bodywork.BYDAutoBodyworkDevice", "getAlarmState", null, 0, 1));
        // Areas become keys door.1 to door.6, the prefix-plus-number form that anyAbove scans.
        for (int area = 1; area <= 6; area++) {
            inputs.add(new Input("door." + area, "bodywork.BYDAutoBodyworkDevice",
                    "getDoorState", area, 0, 1));
        }
        for (int area = 1; area <= 4; area++) {
            inputs.add(new Input("window." + area, "bodywork.BYDAutoBodyworkDevice",
                    "getWindowOpenPercent", area, 0, 100));
        }
        INPUTS = Collections.unmodifiableList(inputs);
    }

    private final Function<String, Object> acquire;
    /**
     * Both maps are touched only through device() and the timeout paths, all of them inside
     * synchronized read.
     */
    private final Map<String, Object> devices = new HashMap<>();
    /**
     * Holds the nanoTime value before which device() will not call the acquire function again for
     * that name.
     */
    private final Map<String, Long> retryAt = new HashMap<>();

    public BydDrivingSignals(Function<String, Object> acquire) {
        this.acquire = acquire;
    }

    /** One signal: the value (null = unknown) and where it came from. */
    public static final class Reading {
        public final Double value;
        public final String source;
        public final String reason;
        public final long observedAt;

        private Reading(Double value, String source, String reason, long observedAt) {
            this.value = value;
            this.source = source;
            this.reason = reason;
            // Unknown readings always carry observedAt 0, so a nonzero timestamp implies a value.
            this.observedAt = value == null ? 0 : observedAt;
        }
    }

    /** Read every signal in one ≤1.5 s budget; relative deadlines never wrap. */
    public synchronized Map<String, Reading> read(long nowMillis) {
        // The deadline is measured in nanoTime, and the checks compare differences, so a wrap of
        // nanoTime does not break them.
        long deadline = System.nanoTime() + BUDGET_NS;
        LinkedHashMap<String, Reading> out = new LinkedHashMap<>();
        for (Input input : INPUTS) {
            // Whole milliseconds left; integer division means less than 1 ms left already counts
            // as a timeout.
            long remaining = (deadline - System.nanoTime()) / 1_000_000;
            if (remaining <= 0) {
                out.put(input.key, missing(input, "snapshot_timeout"));
                continue;
            }
            Object target = device(input.cls);
            if (target == null) {
                out.put(input.key, missing(input, "device_unavailable"));
                continue;
            }
            // Rechecked because device() may have spent part of the budget inside the acquire
            // function.
            remaining = (deadline - System.nanoTime()) / 1_000_000;
            if (remaining <= 0) {
                out.put(input.key, missing(input, "snapshot_timeout"));
                continue;
            }
            try {
                // The method is looked up on every read by exact public signature; a missing
                // method ends in the catch as getter_unavailable.
                Method getter = input.area == null
                        ? target.getClass().getMethod(input.getter)
                        : target.getClass().getMethod(input.getter, int.class);
                // The bound is min(100, remaining), so with 40 ms left the call gets 40 ms.
                BydBoundedInvoker.Outcome<Object> result =
                        BydBoundedInvoker.invoke(() -> input.area == null
                                ? getter.invoke(target)
                                : getter.invoke(target, input.area), Math.min(100, remaining));
                Double value;
                if (!result.completed()) {
                    // Dropping the device and setting a 5 s retry makes later inputs on the same
                    // class report device_unavailable until the window passes, in this read and in
                    // later ones.
                    devices.remove(input.cls);
                    retryAt.put(input.cls, System.nanoTime() + RETRY_MS * 1_000_000L);
                    out.put(input.key, missing(input, result.safeDetail("read")));
                    continue;
                }
                Object raw = result.value();
                // Any Number is widened to double; a Boolean, String or null result becomes
                // unknown.
                value = raw instanceof Number ? ((Number) raw).doubleValue() : null;
                // Bounds are inclusive: for gear (1..6) a raw 6 is accepted, while 0 or 7 is
                // rejected as invalid_or_unavailable_value.
                if (value == null || !Double.isFinite(value)
                        || value < input.min || value > input.max) {
                    out.put(input.key, missing(input, "invalid_or_unavailable_value"));
                } else {
                    out.put(input.key, new Reading(value, input.source(), "", nowMillis));
                }
            } catch (ReflectiveOperationException | SecurityException ignored) {
                out.put(input.key, missing(input, "getter_unavailable"));
            }
        }
        // Radar: smallest valid (1..254) obstacle distance.
        String radarClass = PREFIX + "radar.BYDAutoRadarDevice";
        // Radar runs after the whole table, so it only gets whatever budget the inputs left.
        Object radar = device(radarClass);
        Double minDistance = null;
        // Stays device_unavailable also when the radar exists but the budget is spent, since that
        // case skips the block.
        String radarReason = "device_unavailable";
        long remaining = (deadline - System.nanoTime()) / 1_000_000;
        if (radar != null && remaining > 0) {
            try {
                Method method =
                        radar.getClass().getMethod("getAllRadarObstacleDistances");
                BydBoundedInvoker.Outcome<Object> result =
                        BydBoundedInvoker.invoke(() -> method.invoke(radar),
                                Math.min(100, remaining));
                radarReason = result.completed() ? "no_distance_available"
                        : result.safeDetail("radar");
                // Only an int array is scanned, keeping values 1..254: {0, 120, 255, 80} gives 80.
                if (result.value() instanceof int[]) {
                    for (int distance : (int[]) result.value()) {
                        if (distance > 0 && distance < 255
                                && (minDistance == null || distance < minDistance)) {
                            minDistance = (double) distance;
                        }
                    }
                }
                if (!result.completed()) {
                    devices.remove(radarClass);
                    retryAt.put(radarClass, System.nanoTime() + RETRY_MS * 1_000_000L);
                }
            } catch (ReflectiveOperationException | SecurityException ignored) {
                radarReason = "getter_unavailable";
            }
        }
        // The reason is cleared only when a distance was found; otherwise the constructor sets
        // observedAt to 0.
        out.put("radarMinCm", new Reading(minDistance, radarClass + "#getAllRadarObstacleDistances()",
                minDistance == null ? radarReason : "", nowMillis));
        return Collections.unmodifiableMap(out);
    }

    /**
     * Returns the cached device, or null while the retry window is open, or else calls the acquire
     * function once. A null result or a RuntimeException opens a 5 s window, while success caches
     * the device and clears the window. A name that has never failed defaults to 0 and is tried at
     * once.
     */
    private Object device(String fqn) {
        Object existing = devices.get(fqn);
        if (existing != null) return existing;
        if (System.nanoTime() < retryAt.getOrDefault(fqn, 0L)) return null;
        Object fresh = null;
        try {
            fresh = acquire.apply(fqn);
        } catch (RuntimeException ignored) {
        }
        if (fresh == null) {
            retryAt.put(fqn, System.nanoTime() + RETRY_MS * 1_000_000L);
        } else {
            devices.put(fqn, fresh);
            retryAt.remove(fqn);
        }
        return fresh;
    }

    private static Reading missing(final Input input, final String reason) {
        // Unknown readings keep the source, so a caller can still see which getter was meant.
        return new Reading(null, input.source(), reason, 0);
    }

    /** null-safe extract; null if absent. */
    public static Double value(Map<String, Reading> signals, String key) {
        Reading reading = signals.get(key);
        return reading == null ? null : reading.value;
    }

    /** Tri-state boolean from a {0,1} SDK flag / enum pair (null when unknown). */
    public static Boolean flag(Double v, int trueValue, int falseValue) {
        if (v == null) return null;
        // Only exact codes match: with true 1 and false 0, a value of 2 gives null.
        if (v == trueValue) return true;
        if (v == falseValue) return false;
        return null;
    }

    /** Whether the given side is flashing, from the turn-light flash state. */
    public static Boolean turnFlag(Double v, boolean leftSide) {
        // Non-integral values are unknown. Codes 6 and 7 mean both sides, 4 and 5 the right side
        // only, 2 and 3 the left side only, and 1 neither side; any other code is unknown.
        if (v == null || v != Math.rint(v)) return null;
        switch (v.intValue()) {
            case 6:
            case 7:
                return true;
            case 4:
            case 5:
                return !leftSide;
            case 2:
            case 3:
                return leftSide;
            case 1:
                return false;
            default:
                return null;
        }
    }

    /** True if any of n positions is above the threshold; null when none is but some are unknown. */
    public static Boolean anyAbove(Map<String, Reading> signals, String prefix,
                                   int count, double threshold) {
        boolean unknownSeen = false;
        // With prefix "window." and count 4, this checks window.1 to window.4; an absent key
        // counts as unknown, the same as a null value.
        for (int area = 1; area <= count; area++) {
            Double value = value(signals, prefix + area);
            // Keep scanning after unknown: one unavailable door must not hide a fault.
            if (value == null) unknownSeen = true;
            else if (value > threshold) return true;
        }
        // Fail closed when unknown could contain an unsafe state.
        return unknownSeen ? null : false;
    }

    /**
     * One table row: output key, the full device class name, the getter, an optional int argument,
     * and inclusive bounds.
     */
    private static final class Input {
        final String key;
        final String cls;
        final String getter;
        final Integer area;
        final double min;
        final double max;

        Input(String key, String cls, String getter, Integer area, double min, double max) {
            this.key = key;
            this.cls = PREFIX + cls;
            this.getter = getter;
            this.area = area;
            this.min = min;
            this.max = max;
        }

        String source() {
            // getTurnLightState with area 2 gives "...#getTurnLightState(2)"; a getter without an
            // area gives empty parentheses.
            return cls + "#" + getter + "(" + (area == null ? "" : area) + ")";
        }
    }
}
