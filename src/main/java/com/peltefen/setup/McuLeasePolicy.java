/*
 * Pure checks for lease validity, MCU profile and parked state, keeping no state of their own and
 * taking the current time as an argument.
 */
package com.peltefen.setup;

public final class McuLeasePolicy {
    public static final long TTL_MS = 30_000L;

    public static boolean valid(String lease, String expected, boolean unlocked,
                                long renewed, long now) {
        // Requires exactly 36 characters of lowercase hex or hyphens, equality with the expected
        // lease, an unlocked state and a renewal not in the future. Example: renewed 10000 and now
        // 40000 passes, while now 40001 fails.
        return lease != null && lease.matches("[a-f0-9-]{36}") &&
            lease.equals(expected) && unlocked && renewed >= 0L &&
            now >= renewed && now - renewed <= TTL_MS;
    }

    // Only this exact combination of MCU profile values is accepted.
    public static boolean profile(int feature, int entry, int mode) {
        return feature == 0xba && entry == 0x2ea0000f &&
            mode == 0x2ea00020;
    }

    public static boolean parked(boolean userRequested, long shutdownUntil, long now) {
        // A shutdownUntil equal to now no longer counts as parked unless the user requested it.
        return userRequested || shutdownUntil > now;
    }

    private McuLeasePolicy() {
    }
}
