/*
 * Picks one device object from up to three tiers, tried in list order, and records why each
 * earlier tier was passed over. The String overload resolves the expected class without
 * initializing it and then hands off to the Class overload. That overload stops at the first
 * non-null result that is an instance of the expected type. Each skipped tier leaves one
 * "id=reason" entry, so the Result names the winning tier and the path to it.
 */
package app.jne.vehicle.byd;

import java.util.ArrayList;
import java.util.List;

/**
 * BYD-device acquisition: up to three explicit tiers tried in order. The tier
 * order lives here so the ladder is unit-testable and so the report can name
 * which tier produced the device and why the others failed.
 */
public final class BydDeviceAcquisitionLadder {
    /** Hard cap on tiers: the ladder is a fixed three-tier ladder, not a framework. */
    public static final int MAX_TIERS = 3;

    /** One acquisition tier: how to obtain a candidate device. */
    public interface Tier {
        /** Stable tier id, surfaced in the report. */
        String id();

        /** The candidate on success; null when the tier has no device. */
        Object acquire() throws Exception;
    }

    /**
     * No instances; every entry point is static.
     */
    private BydDeviceAcquisitionLadder() {}

    /** Acquisition outcome: the device (if any), the winning tier, and why the rest failed. */
    public static final class Result {
        private final Object device;
        private final String tier;
        private final List<String> failures;

        private Result(Object device, String tier, List<String> failures) {
            this.device = device;
            this.tier = tier;
            // Stored as an unmodifiable copy, so failures() cannot be changed through a returned
            // Result.
            this.failures = List.copyOf(failures);
        }

        public Object device() {
            return device;
        }

        /** The winning tier id, or the exact outcome "unavailable" when no tier produced one. */
        public String tier() {
            return tier;
        }

        public List<String> failures() {
            return failures;
        }

        /**
         * A device is stored only when some tier won, so this is true exactly when tier() names a
         * tier.
         */
        public boolean acquired() {
            return device != null;
        }
    }

    /** Runs the tiers in order; the first tier whose device is an instance of the expected class wins. */
    public static Result acquire(String expectedClassName, List<Tier> tiers) {
        if (expectedClassName == null || expectedClassName.isBlank()) {
            throw new IllegalArgumentException("expected class required");
        }
        Class<?> expected;
        try {
            // Passing false loads the class without running its static initializers.
            expected = Class.forName(
                    expectedClassName, false, BydDeviceAcquisitionLadder.class.getClassLoader());
        } catch (ClassNotFoundException error) {
            // A missing class returns before any tier is called, with the single entry
            // "class-load=ClassNotFoundException".
            return new Result(
                    null, "unavailable", List.of("class-load=" + error.getClass().getSimpleName()));
        }
        return acquire(expected, tiers);
    }

    public static Result acquire(Class<?> expected, List<Tier> tiers) {
        if (expected == null) {
            throw new IllegalArgumentException("expected type required");
        }
        // Enforces 1..MAX_TIERS; a fourth tier is rejected up front rather than ignored.
        if (tiers == null || tiers.isEmpty() || tiers.size() > MAX_TIERS) {
            throw new IllegalArgumentException("one to three acquisition tiers required");
        }
        List<String> failures = new ArrayList<>();
        for (Tier tier : tiers) {
            // Each tier is checked only when the loop reaches it, so an invalid tier after the
            // winner is never seen.
            if (tier == null || tier.id() == null || tier.id().isBlank()) {
                throw new IllegalArgumentException("invalid acquisition tier");
            }
            try {
                Object device = tier.acquire();
                if (device == null) {
                    failures.add(tier.id() + "=null");
                    continue;
                }
                if (!expected.isInstance(device)) {
                    // A wrong-class result is a failed tier, not an acquired device.
                    failures.add(tier.id() + "=wrong-class:" + device.getClass().getName());
                    continue;
                }
                // failures holds only the earlier tiers: a tier "a" returning null, then "b"
                // winning, gives tier "b" and failures ["a=null"].
                return new Result(device, tier.id(), failures);
            } catch (Exception error) {
                failures.add(tier.id() + "=" + error.getClass().getSimpleName());
            }
        }
        // Every tier failed, so failures has exactly one entry per tier, in order.
        return new Result(null, "unavailable", failures);
    }
}
