/*
 * Reads BYD vehicle telemetry through reflection on vendor classes that may be absent, turning
 * every failure into an UNAVAILABLE metric or evidence entry instead of an exception. For each
 * registry signal it acquires one device object per source class, then walks a ladder of read
 * channels (named getter, feature read, explicit device type, manager getter) and keeps the first
 * value that normalizes. Vendor calls go through callBounded, reflective lookups share a static
 * method cache, and two manager handles are cached per instance and dropped on binder death.
 * Observed values also feed a derived cell-voltage delta.
 */
package app.jne.vehicle.byd;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/** Best-effort telemetry reader constrained to JNE's conservative BYDAuto read registry. */
public final class RuntimeBydTelemetryReader implements BydTelemetryReader {
    /**
     * Loaded by name so the reader still runs on builds without this class; when it is missing,
     * getDeviceManager returns null.
     */
    private static final String DEVICE_MANAGER_CLASS = "android.hardware.bydauto.BYDAutoDeviceManager";
    /**
     * Only reported as evidence in appendPermissionEvidence; whether these are granted does not
     * gate any read below.
     */
    private static final String[] READ_PERMISSIONS = new String[] {
            "android.permission.BYDAUTO_STATISTIC_GET",
            "android.permission.BYDAUTO_STATISTIC_COMMON",
            "android.permission.BYDAUTO_BODYWORK_GET",
            "android.permission.BYDAUTO_BODYWORK_COMMON"
    };
    /**
     * Shared across all instances and threads, keyed by class name, method name and parameter type
     * names as built in cachedMethod.
     */
    private static final ConcurrentHashMap<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    private final Context context;
    /**
     * Marks a vendor call whose bounded outcome did not complete; unwrap passes it through
     * untouched and safeFailure reports its stored detail instead of an exception chain.
     */
    private static final class BoundedCallException extends Exception {
        final String safeDetail;
        private BoundedCallException(BydBoundedInvoker.Outcome<?> outcome) {
            super(outcome.safeDetail("BYDAuto read"));
            safeDetail = outcome.safeDetail("BYDAuto read");
        }
    }

    /**
     * Lazily resolved and cached only when non-null, so a failed lookup is retried on the next
     * call; reset by clearDeadManager after a binder death.
     */
    private volatile Object deviceManager;
    /**
     * Cached result of the "auto" system service, with the same null-retry and binder-death reset
     * rules as deviceManager.
     */
    private volatile Object autoManager;

    public RuntimeBydTelemetryReader(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context required");
        }
        // The application context is kept when available so the reader does not hold a
        // shorter-lived context; the fallback covers contexts that return null here.
        Context application = context.getApplicationContext();
        this.context = application == null ? context : application;
    }

    /**
     * Builds one snapshot per call; device handles and normalized values live only for this call,
     * while manager handles and the method cache persist across calls. Overall status is OBSERVED
     * when at least one metric, including the derived delta, was observed.
     */
    @Override
    public VehicleAgentTelemetrySnapshot readTelemetrySnapshot(VehicleAgentIdentity identity, long observedAtMillis) {
        // For any other adapter no vendor class is touched, and a NOT_TESTED snapshot with no
        // metrics and a single explanatory evidence entry is returned.
        if (!"byd".equals(identity.adapterCandidate().adapterId())) {
            String adapterId = identity.adapterCandidate().adapterId();
            return new VehicleAgentTelemetrySnapshot("jne-vehicle-agent/1", adapterId, VehicleAgentStatus.NOT_TESTED,
                    "bydauto.catalog.readonly", observedAtMillis, Collections.<VehicleAgentTelemetryMetric>emptyList(),
                    List.of(new VehicleAgentSourceEvidence("telemetry.byd.not-applicable", "android.build.identity",
                            VehicleAgentStatus.NOT_TESTED, "BYD channels were not attempted because the selected adapter is not BYD.")));
        }

        List<VehicleAgentTelemetryMetric> metrics = new ArrayList<>();
        List<VehicleAgentSourceEvidence> evidence = new ArrayList<>();
        Map<String, DeviceHandle> devices = new HashMap<>();
        Map<String, Double> normalizedValues = new HashMap<>();

        // Evidence order is fixed: permissions first, then device acquisition, then manager
        // discovery.
        appendPermissionEvidence(evidence);
        for (BydSignalRegistry.SignalDefinition signal : BydSignalRegistry.READ_SIGNALS) {
            // Signals switched off in the registry are still reported, with channel "unverified",
            // so the list always has one metric per registry signal plus the optional delta.
            if (!signal.runtimeEnabled()) {
                metrics.add(unavailableMetric(signal, "unverified",
                        "Source catalogued, but runtime conversion is not field-safe yet.", observedAtMillis));
                continue;
            }
            // Acquisition happens once per source class per snapshot; a failed handle is stored
            // too, so later signals of the same class reuse its failure detail instead of
            // retrying.
            DeviceHandle device = devices.computeIfAbsent(signal.sourceClass(),
                    ignored -> acquireDevice(signal.sourceClass(), signal.deviceType()));
            if (!device.acquired()) {
                metrics.add(unavailableMetric(signal, "unavailable", device.detail, observedAtMillis));
                continue;
            }
            SignalRead signalRead = readSignal(device, signal);
            // readSignal returns a probe value only after it normalized; an unavailable read
            // carries a null raw value and the channel "unavailable", which then becomes the
            // metric's channel.
            Double normalized = signal.normalize(signalRead.rawValue);
            if (normalized == null) {
                metrics.add(unavailableMetric(signal, signalRead.channel, signalRead.detail, observedAtMillis));
                continue;
            }
            // Only observed values are recorded; appendCellDelta reads the min and max cell
            // voltages from this map.
            normalizedValues.put(signal.metricId(), normalized);
            metrics.add(observedMetric(signal, normalized, signalRead, observedAtMillis));
        }
        // Must run after the loop so both cell voltages from this cycle are present.
        appendCellDelta(metrics, normalizedValues, observedAtMillis);
        appendAcquisitionEvidence(evidence, devices);
        // May trigger manager lookups here if no signal needed them earlier in this call.
        appendManagerEvidence(evidence);

        boolean anyObserved = false;
        for (VehicleAgentTelemetryMetric metric : metrics) {
            if (metric.status() == VehicleAgentStatus.OBSERVED) {
                anyObserved = true;
                break;
            }
        }
        return new VehicleAgentTelemetrySnapshot("jne-vehicle-agent/1", "byd",
                anyObserved ? VehicleAgentStatus.OBSERVED : VehicleAgentStatus.UNAVAILABLE,
                "bydauto.catalog.readonly", observedAtMillis, metrics, evidence);
    }

    /**
     * Tries channels in a fixed order and returns the first whose value is publishable and
     * normalizes; each failed step appends "name=detail", giving e.g. "named=... feature=...". A
     * step that reports timedOut ends the ladder at once, so later channels are not tried against
     * an unresponsive device. The named step is skipped when the signal defines no named getter.
     */
    private SignalRead readSignal(DeviceHandle device, BydSignalRegistry.SignalDefinition signal) {
        List<String> failures = new ArrayList<>();
        if (signal.namedGetter() != null) {
            BydPrimitiveProbe.Result named = BydPrimitiveProbe.readNamed(
                    device.device, signal.namedGetter(), signal.namedPrimitive());
            if (named.publishable() && signal.normalize(named.value()) != null) {
                return SignalRead.fromProbe(named, device.tier);
            }
            failures.add("named=" + named.detail());
            if (named.timedOut()) {
                return SignalRead.unavailable(String.join(" ", failures));
            }
        }

        BydPrimitiveProbe.Result feature = BydPrimitiveProbe.readFeature(device.device,
                signal.featureId(), signal.expectedPrimitive());
        if (feature.publishable() && signal.normalize(feature.value()) != null) {
            return SignalRead.fromProbe(feature, device.tier);
        }
        failures.add("feature=" + feature.detail());
        if (feature.timedOut()) {
            return SignalRead.unavailable(String.join(" ", failures));
        }
        BydPrimitiveProbe.Result explicit = BydPrimitiveProbe.readExplicitDeviceType(device.device,
                signal.deviceType(), signal.featureId(), signal.expectedPrimitive());
        if (explicit.publishable() && signal.normalize(explicit.value()) != null) {
            return SignalRead.fromProbe(explicit, device.tier);
        }
        failures.add("explicit=" + explicit.detail());
        if (explicit.timedOut()) {
            return SignalRead.unavailable(String.join(" ", failures));
        }

        // Last step, so no timeout check follows; its failure just closes the accumulated detail.
        BydPrimitiveProbe.Result managerRead = readViaManager(device.device, signal);
        if (managerRead.publishable() && signal.normalize(managerRead.value()) != null) {
            return SignalRead.fromProbe(managerRead, device.tier);
        }
        failures.add("manager=" + managerRead.detail());
        return SignalRead.unavailable(String.join(" ", failures));
    }

    /**
     * Reads through up to two manager objects using the signal's device type and feature ID; the
     * first numeric result wins, with the device manager tried before the auto service.
     */
    private BydPrimitiveProbe.Result readViaManager(Object device,
                                                   BydSignalRegistry.SignalDefinition signal) {
        // Both IDs must be positive; zero or negative values mean unconfirmed and no manager is
        // contacted.
        if (signal.deviceType() <= 0 || signal.featureId() <= 0L) {
            return BydPrimitiveProbe.Result.unavailable("Manager read requires confirmed IDs.");
        }
        List<String> failures = new ArrayList<>();
        Object[] managers = new Object[] {getDeviceManager(), getAutoManager()};
        // Enable failures are only recorded; the reads below are still attempted.
        prepareManagers(managers[0], managers[1], device, signal.deviceType(), failures);
        for (Object manager : managers) {
            if (manager == null) {
                continue;
            }
            // The getter name depends on the expected primitive; a result from "getDouble" is
            // labelled DOUBLE and one from any other getter INTEGER.
            String getterName = BydManagerChannel.getterForPrimitive(signal.expectedPrimitive());
            try {
                Method getter = cachedMethod(manager.getClass(), getterName, int.class, int.class);
                // The long feature ID is narrowed to int to match the getter(int, int) signature
                // resolved above.
                Object raw = callBounded(() -> getter.invoke(manager, signal.deviceType(), (int) signal.featureId()));
                if (raw instanceof Number) {
                    // The source channel records which manager answered, by identity against the
                    // first array slot.
                    return BydPrimitiveProbe.Result.observed((Number) raw,
                            "getDouble".equals(getterName) ? BydSignalRegistry.Primitive.DOUBLE
                                    : BydSignalRegistry.Primitive.INTEGER,
                            raw.getClass().getSimpleName(),
                            manager == managers[0] ? "byd-device-manager" : "byd-auto-manager");
                }
                // A null or non-numeric result is not accepted; the loop moves on to the next
                // manager.
                failures.add(manager.getClass().getSimpleName() + "=non-numeric");
            } catch (Exception error) {
                Throwable cause = unwrap(error);
                failures.add(manager.getClass().getSimpleName() + "=" + safeFailure(cause));
                // Only a binder-death cause resets the cached handle, so the next lookup fetches a
                // fresh manager.
                clearDeadManager(cause, manager);
            }
        }
        // With both managers absent nothing is recorded, so the generic message is used; otherwise
        // the entries are comma-joined.
        return BydPrimitiveProbe.Result.unavailable(failures.isEmpty()
                ? "BYDAuto managers are unavailable." : String.join(", ", failures));
    }

    /**
     * Asks each present manager to enable the device before reading; any failure is appended as
     * "device-manager-enable=..." or "auto-manager-enable=..." and never thrown.
     */
    private void prepareManagers(Object sdkManager, Object autoManager, Object device,
                                 int deviceType, List<String> failures) {
        if (sdkManager != null && device != null) {
            try {
                // The parameter is matched by assignability from the device's runtime class, since
                // an exact getMethod lookup would miss a declared supertype; nothing is called
                // when no such method exists.
                Method enable = findSingleArgumentMethod(sdkManager.getClass(), "enableDevice", device.getClass());
                if (enable != null) {
                    callBounded(() -> enable.invoke(sdkManager, device));
                }
            } catch (Exception error) {
                failures.add("device-manager-enable=" + safeFailure(unwrap(error)));
            }
        }
        if (autoManager != null) {
            try {
                // Unlike the SDK manager path, a missing enableDevice(int) here throws
                // NoSuchMethodException, which is recorded as a failure.
                Method enable = cachedMethod(autoManager.getClass(), "enableDevice", int.class);
                callBounded(() -> enable.invoke(autoManager, deviceType));
            } catch (Exception error) {
                failures.add("auto-manager-enable=" + safeFailure(unwrap(error)));
            }
        }
    }

    /**
     * Lets other code reuse the same acquisition ladder; the failure detail is discarded and null
     * signals that no tier produced a device.
     */
    public Object acquireVendorDevice(String className, int deviceType) {
        DeviceHandle acquired = acquireDevice(className, deviceType);
        return acquired.acquired() ? acquired.device : null;
    }

    /**
     * Resolves the class by name and offers the ladder three tiers in this order: device-manager
     * lookup, static getInstance(Context), then the declared Context constructor. Every failure,
     * including a missing class, ends in an unavailable handle whose detail is at most 256
     * characters.
     */
    private DeviceHandle acquireDevice(String className, int deviceType) {
        try {
            final Class<?> type = Class.forName(className);
            // One wrapper context is shared by both Context-taking tiers.
            final Context permissionContext = new BydSdkPermissionContext(context);
            BydDeviceAcquisitionLadder.Result result = BydDeviceAcquisitionLadder.acquire(type, List.of(
                    tier("device-manager", () -> acquireFromManager(type, deviceType)),
                    tier("static-get-instance", () -> {
                        Method getInstance = cachedMethod(type, "getInstance", Context.class);
                        return callBounded(() -> getInstance.invoke(null, permissionContext));
                    }),
                    tier("context-constructor", () -> {
                        Constructor<?> constructor = type.getDeclaredConstructor(Context.class);
                        // The constructor may be non-public, so access is forced before invoking
                        // it.
                        constructor.setAccessible(true);
                        return callBounded(() -> constructor.newInstance(permissionContext));
                    })
            ));
            // On failure the ladder's per-tier failures are comma-joined into the handle's detail.
            return result.acquired()
                    ? DeviceHandle.observed(result.device(), result.tier())
                    : DeviceHandle.unavailable(String.join(", ", result.failures()));
        } catch (Exception error) {
            return DeviceHandle.unavailable("Device class unavailable (" + safeFailure(unwrap(error)) + ").");
        }
    }

    /**
     * Returns null rather than throwing when the device type is not positive, no manager exists,
     * or the manager's device is null or not an instance of the requested class.
     */
    private Object acquireFromManager(Class<?> type, int deviceType) throws Exception {
        if (deviceType <= 0) {
            return null;
        }
        Object manager = getDeviceManager();
        if (manager == null) {
            return null;
        }
        Method getDevice = cachedMethod(manager.getClass(), "getDevice", int.class);
        Object device = callBounded(() -> getDevice.invoke(manager, deviceType));
        return device != null && type.isInstance(device) ? device : null;
    }

    /**
     * Concurrent callers may both create a manager; the volatile field keeps whichever was written
     * last. Any exception, including a missing class or an incomplete bounded call, yields null
     * and is retried next time.
     */
    private Object getDeviceManager() {
        Object cached = deviceManager;
        if (cached != null) {
            return cached;
        }
        try {
            Class<?> managerType = Class.forName(DEVICE_MANAGER_CLASS);
            Method getInstance = cachedMethod(managerType, "getInstance", Context.class);
            Object manager = callBounded(
                    () -> getInstance.invoke(null, new BydSdkPermissionContext(context)));
            if (manager != null) {
                deviceManager = manager;
            }
            return manager;
        } catch (Exception ignored) {
            return null;
        }
    }

    private Object getAutoManager() {
        Object cached = autoManager;
        if (cached != null) {
            return cached;
        }
        try {
            // The system service lookup is also bounded, and a null service is not cached.
            Object service = callBounded(() -> context.getSystemService("auto"));
            if (service != null) {
                autoManager = service;
            }
            return service;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The identity comparison drops only the exact handle that failed; a manager already replaced
     * by another thread is left alone.
     */
    private void clearDeadManager(Throwable cause, Object failedManager) {
        if (!BydManagerChannel.isBinderDeath(cause)) {
            return;
        }
        if (failedManager == deviceManager) {
            deviceManager = null;
        }
        if (failedManager == autoManager) {
            autoManager = null;
        }
    }

    /**
     * One evidence entry per permission, e.g. "android.permission.BYDAUTO_STATISTIC_GET" yields id
     * "permission.bydauto-statistic-get"; status reflects only the OS grant, while the detail also
     * notes whether BydSdkPermissionContext handles that permission.
     */
    private void appendPermissionEvidence(List<VehicleAgentSourceEvidence> evidence) {
        for (String permission : READ_PERMISSIONS) {
            boolean granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            String safeId = permission.substring(permission.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT).replace('_', '-');
            evidence.add(new VehicleAgentSourceEvidence("permission." + safeId,
                    "bydauto.permission.sdk-context",
                    granted ? VehicleAgentStatus.OBSERVED : VehicleAgentStatus.UNAVAILABLE,
                    permission + ": os=" + (granted ? "granted" : "denied")
                            + ", sdk-compatibility-wrapper="
                            + (BydSdkPermissionContext.handles(permission) ? "active" : "inactive") + "."));
        }
    }

    private static void appendAcquisitionEvidence(List<VehicleAgentSourceEvidence> evidence,
                                                  Map<String, DeviceHandle> devices) {
        for (Map.Entry<String, DeviceHandle> entry : devices.entrySet()) {
            DeviceHandle handle = entry.getValue();
            String className = entry.getKey();
            // E.g. "android.hardware.bydauto.statistic.BYDAutoStatisticDevice" yields
            // "device.bydautostatisticdevice"; HashMap iteration gives these entries no fixed
            // order.
            String safeId = className.substring(className.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String detail = handle.acquired()
                    ? "Acquired via " + handle.tier + "."
                    : handle.detail;
            evidence.add(new VehicleAgentSourceEvidence("device." + safeId,
                    "bydauto.device-acquisition",
                    handle.acquired() ? VehicleAgentStatus.OBSERVED : VehicleAgentStatus.UNAVAILABLE,
                    detail));
        }
    }

    /**
     * Evidence reports OBSERVED whenever a handle exists, whether or not any read in this cycle
     * used it.
     */
    private void appendManagerEvidence(List<VehicleAgentSourceEvidence> evidence) {
        Object sdkManager = getDeviceManager();
        Object autoManager = getAutoManager();
        evidence.add(new VehicleAgentSourceEvidence("manager.byd-device-manager",
                "bydauto.manager.discovery",
                sdkManager == null ? VehicleAgentStatus.UNAVAILABLE : VehicleAgentStatus.OBSERVED,
                sdkManager == null ? "BYDAutoDeviceManager unavailable."
                        : "BYDAutoDeviceManager class=" + sdkManager.getClass().getName() + "."));
        evidence.add(new VehicleAgentSourceEvidence("manager.byd-auto-manager",
                "android.system-service.auto",
                autoManager == null ? VehicleAgentStatus.UNAVAILABLE : VehicleAgentStatus.OBSERVED,
                autoManager == null ? "Android system service auto unavailable."
                        : "auto service class=" + autoManager.getClass().getName() + "."));
    }

    /**
     * Fields are positional; the primitive is the one the probe reported, empty when it gave none,
     * and the quality tag is "oem-direct".
     */
    private static VehicleAgentTelemetryMetric observedMetric(BydSignalRegistry.SignalDefinition signal,
                                                              double value, SignalRead read, long observedAtMillis) {
        return new VehicleAgentTelemetryMetric(signal.metricId(), VehicleAgentStatus.OBSERVED,
                sourceId(signal, read.channel), formatValue(value), signal.unit(), observedAtMillis,
                "fresh", "byd", read.channel, signal.sourceClass(), signal.deviceType(), signal.featureId(),
                read.primitive == null ? "" : read.primitive.name().toLowerCase(Locale.ROOT), read.rawCarrier,
                "oem-direct", "Source-confirmed signal read through " + read.channel + "; field validation pending.");
    }

    /**
     * A null or blank channel becomes "unavailable"; the value is empty, the primitive is the
     * registry's expected one and the detail is cut to 256 characters.
     */
    private static VehicleAgentTelemetryMetric unavailableMetric(BydSignalRegistry.SignalDefinition signal,
                                                                 String channel, String detail, long observedAtMillis) {
        String safeChannel = channel == null || channel.isBlank() ? "unavailable" : channel;
        return new VehicleAgentTelemetryMetric(signal.metricId(), VehicleAgentStatus.UNAVAILABLE,
                sourceId(signal, safeChannel), "", signal.unit(), observedAtMillis,
                "not-observed", "byd", safeChannel, signal.sourceClass(), signal.deviceType(), signal.featureId(),
                signal.expectedPrimitive().name().toLowerCase(Locale.ROOT), "", "unverified", boundedDetail(detail));
    }

    /**
     * Adds a delta only when both cell voltages were observed this cycle and high is not below
     * low; e.g. high 3.412 and low 3.398 give 0.01399..., formatted as "0.014", and an equal pair
     * gives "0".
     */
    private static void appendCellDelta(List<VehicleAgentTelemetryMetric> metrics,
                                        Map<String, Double> values, long observedAtMillis) {
        Double high = values.get("byd.battery.cell-voltage-high");
        Double low = values.get("byd.battery.cell-voltage-low");
        if (high == null || low == null || high < low) {
            return;
        }
        double delta = high - low;
        metrics.add(new VehicleAgentTelemetryMetric("byd.battery.cell-voltage-delta",
                VehicleAgentStatus.OBSERVED, "bydauto.statistic.derived-cell-delta",
                formatValue(delta), "V", observedAtMillis, "fresh", "byd", "derived",
                "android.hardware.bydauto.statistic.BYDAutoStatisticDevice", BydSignalRegistry.STATISTIC_DEVICE_TYPE, -1L,
                "double", "derived", "derived",
                "Derived only from source-confirmed min/max cell voltages read in the same telemetry collection cycle."));
    }

    /**
     * E.g. a device family "Statistic" with channel "byd-device-manager" gives
     * "bydauto.statistic.byd-device-manager".
     */
    private static String sourceId(BydSignalRegistry.SignalDefinition signal, String channel) {
        return "bydauto." + signal.deviceFamily().toLowerCase(Locale.ROOT) + "." + channel;
    }

    /**
     * Near-integers print without decimals, others with at most three decimals and trailing zeros
     * removed: 3.0 gives "3", 3.1 gives "3.100" then "3.1", and 10.0004 misses the 0.0001
     * tolerance but prints "10.000", then "10." and finally "10".
     */
    private static String formatValue(double value) {
        double rounded = Math.rint(value);
        if (Math.abs(value - rounded) < 0.0001d) {
            return String.format(Locale.ROOT, "%.0f", Double.valueOf(value));
        }
        return String.format(Locale.ROOT, "%.3f", Double.valueOf(value)).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static String boundedDetail(String value) {
        String safe = value == null || value.isBlank() ? "Signal unavailable." : value;
        return safe.length() <= 256 ? safe : safe.substring(0, 256);
    }

    /**
     * Resolves public methods only, inherited ones included, via getMethod; a missing method
     * throws NoSuchMethodException and nothing is cached. The manager getter key looks like
     * "<class>#getDouble:int:int". Under a race two threads may both resolve; putIfAbsent keeps
     * the first while each caller returns its own equivalent Method.
     */
    private static Method cachedMethod(Class<?> type, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        StringBuilder key = new StringBuilder(type.getName()).append('#').append(name);
        for (Class<?> parameter : parameters) {
            key.append(':').append(parameter.getName());
        }
        Method cached = METHOD_CACHE.get(key.toString());
        if (cached != null) {
            return cached;
        }
        Method resolved = type.getMethod(name, parameters);
        METHOD_CACHE.putIfAbsent(key.toString(), resolved);
        return resolved;
    }

    /**
     * Returns the first public method with that name and one parameter accepting the argument
     * type, or null; getMethods has no defined order, so with several matches any one may be
     * chosen.
     */
    private static Method findSingleArgumentMethod(Class<?> type, String name, Class<?> argumentType) {
        for (Method method : type.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (name.equals(method.getName())
                    && parameters.length == 1
                    && parameters[0].isAssignableFrom(argumentType)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Runs the action through BydBoundedInvoker; an incomplete outcome becomes a
     * BoundedCallException, otherwise the action's value, possibly null, is returned.
     */
    private static <T> T callBounded(Callable<T> action) throws Exception {
        BydBoundedInvoker.Outcome<T> outcome = BydBoundedInvoker.invoke(action);
        if (!outcome.completed()) {
            throw new BoundedCallException(outcome);
        }
        return outcome.value();
    }

    /**
     * Peels exactly one InvocationTargetException layer to expose the vendor method's own
     * exception; BoundedCallException and everything else pass through unchanged.
     */
    private static Throwable unwrap(Throwable error) {
        if (error instanceof BoundedCallException) {
            return error;
        }
        if (error instanceof InvocationTargetException && error.getCause() != null) {
            return error.getCause();
        }
        return error;
    }

    /**
     * Adds "; required-permission=..." only when a permission name could be extracted from the
     * error.
     */
    private static String safeFailure(Throwable error) {
        if (error instanceof BoundedCallException) {
            return ((BoundedCallException) error).safeDetail;
        }
        String requiredPermission = BydBoundedInvoker.extractBydPermission(error);
        return BydBoundedInvoker.exceptionChain(error)
                + (requiredPermission.isBlank() ? "" : "; required-permission=" + requiredPermission);
    }

    /**
     * Per-class acquisition result: acquired exactly when device is non-null, with tier naming the
     * successful ladder step or "unavailable".
     */
    private static final class DeviceHandle {
        final Object device;
        final String tier;
        final String detail;

        private DeviceHandle(Object device, String tier, String detail) {
            this.device = device;
            this.tier = tier;
            this.detail = detail;
        }

        static DeviceHandle observed(Object device, String tier) {
            return new DeviceHandle(device, tier, "Device acquired.");
        }

        static DeviceHandle unavailable(String detail) {
            return new DeviceHandle(null, "unavailable", boundedDetail(detail));
        }

        boolean acquired() {
            return device != null;
        }
    }

    /**
     * Outcome of readSignal: either a probe's value with its primitive, raw carrier type and
     * channel, or a failure with a null value and channel "unavailable".
     */
    private static final class SignalRead {
        final Number rawValue;
        final BydSignalRegistry.Primitive primitive;
        final String rawCarrier;
        final String channel;
        final String detail;

        private SignalRead(Number rawValue, BydSignalRegistry.Primitive primitive, String rawCarrier,
                           String channel, String detail) {
            this.rawValue = rawValue;
            this.primitive = primitive;
            this.rawCarrier = rawCarrier;
            this.channel = channel;
            this.detail = detail;
        }

        /**
         * The detail gains the acquisition tier, e.g. "<probe detail> acquisition=device-manager."
         */
        static SignalRead fromProbe(BydPrimitiveProbe.Result probe, String acquisitionTier) {
            return new SignalRead(probe.value(), probe.primitive(), probe.rawCarrier(), probe.sourceChannel(),
                    probe.detail() + " acquisition=" + acquisitionTier + ".");
        }

        static SignalRead unavailable(String detail) {
            return new SignalRead(null, null, "", "unavailable", boundedDetail(detail));
        }
    }

    /**
     * Adapts an id and a Callable into the ladder's Tier interface; exceptions from the action
     * propagate to the ladder.
     */
    private static BydDeviceAcquisitionLadder.Tier tier(String id, Callable<Object> action) {
        return new BydDeviceAcquisitionLadder.Tier() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public Object acquire() throws Exception {
                return action.call();
            }
        };
    }
}
