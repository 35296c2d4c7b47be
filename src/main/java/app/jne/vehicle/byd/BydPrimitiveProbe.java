/*
 * Reads numeric vehicle signals from a device object by reflection, through a named zero-argument
 * getter, a generic get(int[],Class) feature call, or a get(int,int) call taking a device type and
 * a feature ID. Every reflective call runs through BydBoundedInvoker so that a hanging call is cut
 * off, and each path folds its outcome into an immutable Result. The Result says whether a value
 * was seen, which primitive carried it, which channel produced it, and whether it is publishable.
 * Only a value whose primitive matches the one the caller expected is marked publishable; other
 * numbers are kept as diagnostics.
 */
package app.jne.vehicle.byd;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.jne.vehicle.byd.BydSignalRegistry.Primitive;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Bounded access to named getters and explicit BYD device/feature primitives. */
public final class BydPrimitiveProbe {
    /**
     * Delegates to the four-argument overload with a one-second budget, so a missing expected
     * primitive yields unavailable rather than a read.
     */
    public static @AnyThread Result readNamed(
            @Nullable Object device,
            @NonNull String methodName,
            @NonNull BydSignalRegistry.Primitive expectedPrimitive
    ) {
        return readNamed(device, methodName, expectedPrimitive, BydBoundedInvoker.DEFAULT_TIMEOUT_MS);
    }

    /**
     * Has no expected primitive to compare against, so a numeric result is always returned with
     * publishable false. Any reflection failure, including a missing method, collapses into a
     * single unavailable message.
     */
    public static @NonNull Result readNamed(@Nullable Object device, @Nullable String methodName) {
        if (device == null || methodName == null || methodName.isBlank()) {
            return Result.unavailable("Named getter is not configured.");
        }
        try {
            final Method method = device.getClass().getMethod(methodName);
            BydBoundedInvoker.Outcome<Object> outcome =
                    BydBoundedInvoker.invoke(() -> method.invoke(device));
            // A call that does not complete, whether by timeout or by exception, becomes a failed
            // Result carrying the invoker's timeout flag, exception chain and permission text.
            if (!outcome.completed()) return Result.failed("Named getter", outcome);
            Object value = outcome.value();
            if (value instanceof Number number) {
                return Result.observed(number, primitiveForNumber(number),
                        number.getClass().getSimpleName(), "named-device-getter", false,
                        "No named-getter primitive contract supplied; retained as UNVERIFIED diagnostic only.");
            }
            return Result.unavailable("Named getter returned no numeric value.");
        } catch (ReflectiveOperationException | SecurityException exception) {
            return Result.unavailable("Named getter is absent or inaccessible on this firmware.");
        }
    }

    /**
     * Rejects calls with no expected primitive before touching reflection, so the getter is only
     * ever invoked when its answer can be checked.
     */
    public static @NonNull Result readNamed(
            @Nullable Object device,
            @Nullable String methodName,
            @Nullable BydSignalRegistry.Primitive expectedPrimitive,
            long timeoutMs
    ) {
        if (device == null || methodName == null || methodName.isBlank() || expectedPrimitive == null) {
            return Result.unavailable("Named getter is not configured with a proven primitive.");
        }
        final Method method;
        try {
            method = device.getClass().getMethod(methodName);
            // getMethod with no parameter types already resolves only zero-argument methods, so
            // this is a defensive guard on that contract.
            if (method.getParameterCount() != 0) {
                return Result.unavailable("Named getter has an unexpected signature.");
            }
        } catch (NoSuchMethodException exception) {
            return Result.unavailable("Named getter is absent on this firmware.");
        } catch (SecurityException exception) {
            return Result.unavailable("Named getter reflection access was denied.");
        }
        // The Method is resolved outside the invoker, so lookup failures are reported as absent or
        // denied rather than as an invoke failure.
        BydBoundedInvoker.Outcome<Object> outcome =
                BydBoundedInvoker.invoke(() -> method.invoke(device), timeoutMs);
        if (!outcome.completed()) return Result.failed("Named getter", outcome);
        Object value = outcome.value();
        if (!(value instanceof Number number)) {
            return Result.unavailable(value == null ? "Named getter returned null." :
                    "Named getter returned a non-numeric value.");
        }
        Primitive observedPrimitive = primitiveForNumber(number);
        // Compares the boxed type of the returned number, not its value. For example, with LONG
        // expected, a getter returning Integer 5 maps to INTEGER, so exact is false and 5 is kept
        // but not publishable.
        boolean exact = observedPrimitive == expectedPrimitive;
        return Result.observed(number, observedPrimitive, number.getClass().getSimpleName(),
                "named-device-getter", exact,
                exact ? "Exact source-confirmed named getter primitive observed." :
                        "Named getter returned an alternate primitive; retained as UNVERIFIED diagnostic only.");
    }

    public static @NonNull Result readFeature(
            @Nullable Object device,
            long featureId,
            @NonNull BydSignalRegistry.Primitive expectedPrimitive
    ) {
        return readFeature(device, featureId, expectedPrimitive, BydBoundedInvoker.DEFAULT_TIMEOUT_MS);
    }

    public static @NonNull Result readFeature(
            @Nullable Object device,
            long featureId,
            @NonNull BydSignalRegistry.Primitive expectedPrimitive,
            long timeoutMs
    ) {
        // The upper bound makes the later (int) cast lossless, and zero or negative IDs are
        // treated as unconfigured.
        if (device == null || featureId <= 0L || featureId > Integer.MAX_VALUE ||
                expectedPrimitive == null) {
            return Result.unavailable(
                    "Feature probe requires a valid device, feature ID and primitive.");
        }
        Method getter = null;
        // Scans the public methods for the first get with parameters exactly (int[], Class);
        // overloads with other types are ignored.
        for (Method candidate : device.getClass().getMethods()) {
            Class<?>[] parameters = candidate.getParameterTypes();
            if ("get".equals(candidate.getName()) && parameters.length == 2 &&
                    parameters[0] == int[].class && parameters[1] == Class.class) {
                getter = candidate; break;
            }
        }
        if (getter == null) return Result.unavailable("get(int[],Class) is absent on this device.");

        // The insertion-ordered set tries the expected primitive first and drops duplicates. With
        // LONG expected, the order is LONG, INTEGER, DOUBLE, FLOAT.
        LinkedHashSet<Primitive> candidates = new LinkedHashSet<>();
        candidates.add(expectedPrimitive);
        candidates.add(Primitive.INTEGER);
        candidates.add(Primitive.LONG);
        candidates.add(Primitive.DOUBLE);
        candidates.add(Primitive.FLOAT);
        List<String> failures = new ArrayList<>();
        Result firstAlternate = null;
        Result firstFailure = null;
        int attempts = 0;
        // A single deadline covers the whole ladder, so later primitives only get whatever time
        // earlier attempts left over.
        long deadlineNanos = System.nanoTime() + (timeoutMs * 1_000_000L);
        for (Primitive primitive : candidates) {
            // The switch expressions below cover exactly four primitives, so the set never holds
            // more than four entries and this cap is only a safeguard.
            if (attempts++ >= MAX_PRIMITIVE_ATTEMPTS) break;
            long remainingMs = remainingMillis(deadlineNanos);
            // Running out of budget before an attempt returns a timed-out Result at once, and any
            // alternate already found is discarded.
            if (remainingMs <= 0L) {
                return new Result(null, null, "", "unavailable",
                        "Feature primitive ladder exhausted its bounded deadline.",
                        false, true, "TimeoutException", "");
            }
            // These effectively final copies exist so that the lambda can capture the loop's
            // current values.
            final int requestFeatureId = (int) featureId;
            final Method invokeGetter = getter;
            final Primitive requestPrimitive = primitive;
            BydBoundedInvoker.Outcome<Object> outcome = BydBoundedInvoker.invoke(
                    () -> invokeGetter.invoke(
                            device, new int[]{requestFeatureId}, primitiveClass(requestPrimitive)),
                    remainingMs);
            if (!outcome.completed()) {
                // A timeout ends the ladder immediately, because the device call may still be
                // blocked and further attempts would stack on it. Other failures are only
                // recorded, and the next primitive is tried.
                if (outcome.timedOut()) {
                    return Result.failed("Feature primitive read", outcome);
                }
                if (firstFailure == null) {
                    firstFailure = Result.failed("Feature primitive read", outcome);
                }
                failures.add(primitive.name().toLowerCase() + "=" +
                        outcome.state().name().toLowerCase());
                continue;
            }
            Object value = outcome.value();
            // The carrier must match the primitive requested in this attempt; a value of another
            // type counts as carrier-missing rather than being converted.
            Number number = extractRequestedCarrier(value, primitive);
            if (number == null) {
                failures.add(primitive.name().toLowerCase() + "=carrier-missing");
                continue;
            }
            String carrier = value instanceof Number ? value.getClass().getSimpleName() :
                    "BYDAutoEventValue." + carrierField(primitive);
            // A hit on the expected primitive returns at once with publishable true and skips the
            // remaining candidates.
            if (primitive == expectedPrimitive) {
                return Result.observed(number, primitive, carrier, "generic-device-feature-get");
            }
            // Only the first alternate is kept, so the earlier rung in the ladder order wins, and
            // the loop continues in case the expected primitive still succeeds.
            if (firstAlternate == null) {
                firstAlternate = Result.observed(number, primitive, carrier,
                        "generic-device-feature-get", false,
                        "Alternate primitive carrier observed; retained as UNVERIFIED diagnostic only.");
            }
        }
        // Results are ranked: an alternate value beats the first invocation failure, which beats a
        // summary such as "integer=carrier-missing, long=carrier-missing."
        if (firstAlternate != null) return firstAlternate;
        if (firstFailure != null) return firstFailure;
        return Result.unavailable("Controlled primitive probe unavailable: " +
                String.join(", ", failures) + '.');
    }

    public static @NonNull Result readExplicitDeviceType(
            @Nullable Object device,
            int deviceType,
            long featureId,
            @NonNull BydSignalRegistry.Primitive primitive
    ) {
        return readExplicitDeviceType(device, deviceType, featureId, primitive, BydBoundedInvoker.DEFAULT_TIMEOUT_MS);
    }

    public static @NonNull Result readExplicitDeviceType(
            @Nullable Object device,
            int deviceType,
            long featureId,
            @NonNull BydSignalRegistry.Primitive primitive,
            long timeoutMs
    ) {
        // Unlike readFeature, this path tries only the given primitive and makes no fallback
        // attempts.
        if (device == null || deviceType <= 0 || featureId <= 0L ||
                featureId > Integer.MAX_VALUE || primitive == null) {
            return Result.unavailable(
                    "Explicit device read requires confirmed IDs and primitive.");
        }
        Method method;
        try {
            method = device.getClass().getMethod("get", int.class, int.class);
        } catch (NoSuchMethodException exception) {
            return Result.unavailable("get(deviceType,featureId) is absent on this firmware.");
        } catch (SecurityException exception) {
            return Result.unavailable("Explicit device read reflection access was denied.");
        }
        BydBoundedInvoker.Outcome<Object> outcome = BydBoundedInvoker.invoke(
                () -> method.invoke(device, deviceType, (int) featureId), timeoutMs);
        if (!outcome.completed()) return Result.failed("Explicit device read", outcome);
        Object value = outcome.value();
        Number number = extractRequestedCarrier(value, primitive);
        // A matching carrier is published through the short observed overload, so it is marked
        // publishable.
        return number == null
                ? Result.unavailable("get(deviceType,featureId) returned no matching carrier.")
                : Result.observed(number, primitive, value instanceof Number ? value.getClass().getSimpleName()
                        : "BYDAutoEventValue." + carrierField(primitive), "explicit-device-type-get");
    }

    /** Reads only the field selected by the requested primitive; no primitive promotion occurs here. */
    public static @Nullable Number extractRequestedCarrier(
            @Nullable Object value, @Nullable Primitive primitive) {
        // A boxed Number is accepted only when its own type maps to the requested primitive. Any
        // other object is treated as a holder whose public field named by carrierField is read;
        // getField also finds inherited public fields.
        if (value == null || primitive == null) return null;
        if (value instanceof Number number) {
            return primitiveForNumber(number) == primitive ? number : null;
        }
        try {
            Field field = value.getClass().getField(carrierField(primitive));
            Object carrier = field.get(value);
            return carrier instanceof Number number ? number : null;
        } catch (ReflectiveOperationException | SecurityException exception) {
            return null;
        }
    }

    /**
     * Supplies the Class argument for get(int[],Class), which tells the device which primitive
     * carrier to fill.
     */
    public static @NonNull Class<?> primitiveClass(@NonNull Primitive primitive) {
        return switch (primitive) {
            case INTEGER -> int.class;
            case LONG -> long.class;
            case DOUBLE -> double.class;
            case FLOAT -> float.class;
        };
    }

    /**
     * Names the public field read on non-Number return objects. Its results are also used in
     * rawCarrier labels such as "BYDAutoEventValue.longValue".
     */
    private static @NonNull String carrierField(@NonNull Primitive primitive) {
        return switch (primitive) {
            case INTEGER -> "intValue";
            case LONG -> "longValue";
            case DOUBLE -> "doubleValue";
            case FLOAT -> "floatValue";
        };
    }

    /**
     * Any Number that is not a Float, Double or Long, such as a Short, Byte or BigInteger, is
     * classed as INTEGER.
     */
    private static @NonNull Primitive primitiveForNumber(@NonNull Number number) {
        if (number instanceof Float) return Primitive.FLOAT;
        if (number instanceof Double) return Primitive.DOUBLE;
        if (number instanceof Long) return Primitive.LONG;
        return Primitive.INTEGER;
    }

    /** Time left until the deadline, clamped to 1..5000 ms; 0 once the deadline has passed. */
    private static long remainingMillis(long deadlineNanos) {
        long remainingNanos = deadlineNanos - System.nanoTime();
        if (remainingNanos <= 0L) return 0L;
        // Whole milliseconds are floored, then raised to at least one, so a remainder of 0.4 ms
        // still yields a 1 ms attempt instead of 0. The 5000 ms ceiling caps any single attempt
        // even when the overall budget is larger.
        return Math.max(1L, Math.min(BydBoundedInvoker.MAX_TIMEOUT_MS, remainingNanos / 1_000_000L));
    }

    /**
     * Keeps detail text non-empty and at most 256 characters, with a null or blank detail replaced
     * by a generic message.
     */
    private static @NonNull String bounded(@Nullable String detail) {
        String result = detail == null || detail.isBlank() ? "Signal unavailable." : detail;
        return result.length() <= 256 ? result : result.substring(0, 256);
    }

    /** Upper bound on the primitives tried during one feature read. */
    public static final int MAX_PRIMITIVE_ATTEMPTS = 4;

    private BydPrimitiveProbe() { }

    /**
     * Holds a value only when a read succeeded, so observed() doubles as the success test. Every
     * Result carries non-null strings, with empty strings standing in for absent chain or
     * permission data.
     */
    @AnyThread public static final class Result {
        private final @Nullable Number value;
        private final @Nullable Primitive primitive;
        private final @NonNull String rawCarrier;
        private final @NonNull String sourceChannel;
        private final @NonNull String detail;
        private final boolean publishable;
        private final boolean timedOut;
        private final @NonNull String exceptionChain;
        private final @NonNull String permission;

        private Result(
                @Nullable Number value, @Nullable Primitive primitive, @NonNull String rawCarrier,
                @NonNull String sourceChannel, @NonNull String detail, boolean publishable,
                boolean timedOut, @Nullable String exceptionChain,
                @Nullable String permission
        ) {
            this.value = value; this.primitive = primitive; this.rawCarrier = rawCarrier;
            // Details from every factory pass through bounded here, so even invoker-supplied text
            // is length-capped.
            this.sourceChannel = sourceChannel; this.detail = bounded(detail);
            this.publishable = publishable; this.timedOut = timedOut;
            this.exceptionChain = exceptionChain == null ? "" : exceptionChain;
            this.permission = permission == null ? "" : permission;
        }

        /**
         * The short form is the only way to mark a read as exact and publishable without passing
         * the flag explicitly.
         */
        static @NonNull Result observed(
                @NonNull Number value, @NonNull Primitive primitive,
                @NonNull String carrier, @NonNull String channel
        ) {
            return observed(value, primitive, carrier, channel, true,
                    "Exact source-confirmed primitive carrier observed.");
        }

        static @NonNull Result observed(
                @NonNull Number value, @NonNull Primitive primitive, @NonNull String carrier,
                @NonNull String channel, boolean publishable, @NonNull String detail
        ) {
            return new Result(value, primitive, carrier, channel, detail, publishable, false,
                    "", "");
        }

        static @NonNull Result unavailable(@NonNull String detail) {
            // An unavailable Result is never timed out and carries no value or primitive; its
            // channel reads "unavailable".
            return new Result(null, null, "", "unavailable", detail, false, false, "", "");
        }

        private static @NonNull Result failed(
                @NonNull String operation, @NonNull BydBoundedInvoker.Outcome<?> outcome
        ) {
            // The operation label is handed to the invoker's safeDetail so the message names which
            // read failed.
            return new Result(null, null, "", "unavailable", outcome.safeDetail(operation),
                    false, outcome.timedOut(), outcome.exceptionChain(), outcome.permission());
        }

        public @Nullable Number value() { return value; }
        public @Nullable Primitive primitive() { return primitive; }
        public @NonNull String rawCarrier() { return rawCarrier; }
        public @NonNull String sourceChannel() { return sourceChannel; }
        public @NonNull String detail() { return detail; }
        public boolean publishable() { return publishable; }
        public boolean timedOut() { return timedOut; }
        public @NonNull String exceptionChain() { return exceptionChain; }
        public @NonNull String permission() { return permission; }
        /**
         * This tests only for presence of a value, so an unverified alternate still counts as
         * observed; publishable() separates it from an exact read.
         */
        public boolean observed() { return value != null; }
    }
}
