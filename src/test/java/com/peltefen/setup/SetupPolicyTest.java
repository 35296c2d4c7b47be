/*
 * Pins McuLeasePolicy and BydAutostartPolicy to their edge cases with fixed inputs, checking each
 * rule from both sides with true and false assertions.
 */
package com.peltefen.setup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SetupPolicyTest {
    private static final String OWNER = "0f8e2c4a-1b3d-4e5f-a6b7-c8d9e0f1a2b3";

    @Test
    public void autostartOnlyFromTheAgentUnderItsOwnUidForListedTargets() {
        // Only listed app.jne packages count as targets, so app.jne.mobile is rejected.
        assertTrue(BydAutostartPolicy.jneTarget("app.jne.sentry"));
        assertTrue(BydAutostartPolicy.jneTarget("app.jne.launcher"));
        assertFalse(BydAutostartPolicy.jneTarget("app.jne.mobile"));
        // A local target needs com.gpack.agent as the caller, the flag set, and a listed target or
        // MICRO_G; the cases below drop one of these at a time.
        assertTrue(BydAutostartPolicy.localTarget("com.gpack.agent", true, "app.jne.sentry"));
        assertTrue(BydAutostartPolicy.localTarget("com.gpack.agent", true, BydAutostartPolicy.MICRO_G));
        assertFalse(BydAutostartPolicy.localTarget("com.gpack.agent", false, "app.jne.sentry"));
        assertFalse(BydAutostartPolicy.localTarget("app.jne.sentry", true, "app.jne.sentry"));
        assertFalse(BydAutostartPolicy.localTarget("com.gpack.agent", true, "com.android.settings"));
        assertFalse(BydAutostartPolicy.localMicroG("com.gpack.agent", false));
    }

    @Test
    public void leaseHoldsOnlyForTheOwnersUnlockedFreshLease() {
        // With "at" 10000 the lease holds up to 30000 ms later, inclusive, and never before "at".
        assertTrue(McuLeasePolicy.valid(OWNER, OWNER, true, 10_000, 40_000));
        assertFalse(McuLeasePolicy.valid(OWNER, OWNER, true, 10_000, 40_001));
        assertFalse(McuLeasePolicy.valid(OWNER, OWNER, true, 10_000, 9_999));
        // A lease with hold false is refused even at its own start time.
        assertFalse(McuLeasePolicy.valid(OWNER, OWNER, false, 10_000, 10_000));
        // Nonces must be equal, lower case and non-null; an upper-case pair is refused even though
        // the two strings match.
        assertFalse(McuLeasePolicy.valid(OWNER, "1f8e2c4a-1b3d-4e5f-a6b7-c8d9e0f1a2b3", true, 10_000, 10_000));
        assertFalse(McuLeasePolicy.valid(OWNER.toUpperCase(), OWNER.toUpperCase(), true, 10_000, 10_000));
        assertFalse(McuLeasePolicy.valid(null, null, true, 10_000, 10_000));
        // Parked holds when the flag is set, or when the second value is later than now; equal
        // values are not enough.
        assertTrue(McuLeasePolicy.parked(true, 0, 5_000));
        assertTrue(McuLeasePolicy.parked(false, 5_001, 5_000));
        assertFalse(McuLeasePolicy.parked(false, 5_000, 5_000));
        // Only the first of these two third values, which differ by one, is accepted.
        assertTrue(McuLeasePolicy.profile(0xba, 0x2ea0000f, 0x2ea00020));
        assertFalse(McuLeasePolicy.profile(0xba, 0x2ea0000f, 0x2ea00021));
    }
}
