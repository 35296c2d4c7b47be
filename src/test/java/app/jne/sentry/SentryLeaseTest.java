/*
 * Checks how SentryLease.evaluate maps a stored licence status, three timestamps and the current
 * time to a state. It also checks that RemoteLink reads a lease stored in the "sentry-remote"
 * preferences the same way and then refuses capture.
 */
package app.jne.sentry;

import static app.jne.sentry.SentryLease.State.ACTIVE;
import static app.jne.sentry.SentryLease.State.EXPIRED;
import static app.jne.sentry.SentryLease.State.OFFLINE_GRACE;
import static app.jne.sentry.SentryLease.State.REVOKED;
import static app.jne.sentry.SentryLease.State.SUBSCRIPTION_REQUIRED;
import static app.jne.sentry.SentryLease.State.UNVERIFIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SentryLeaseTest {
    @Test
    public void leaseStatesFollowTheStoredAnswer() {
        // A zero second argument leaves the lease UNVERIFIED even with an "active" status.
        assertEquals(UNVERIFIED, SentryLease.evaluate("active", 0, 2_000, 3_000, 1_000));
        assertEquals(ACTIVE, SentryLease.evaluate("active", 500, 2_000, 3_000, 1_999));
        // At exactly 2_000 the lease has already left ACTIVE for grace, and at exactly 3_000 it
        // has left grace, so each bound ends its state.
        assertEquals(OFFLINE_GRACE, SentryLease.evaluate("active", 500, 2_000, 3_000, 2_000));
        assertEquals(EXPIRED, SentryLease.evaluate("active", 500, 2_000, 3_000, 3_000));
        // These two statuses set the state directly: neither zero bounds nor in-range bounds
        // change the result.
        assertEquals(SUBSCRIPTION_REQUIRED, SentryLease.evaluate("subscription_required", 500, 0, 0, 1_000));
        assertEquals(REVOKED, SentryLease.evaluate("revoked", 500, 2_000, 3_000, 1_000));
        // A status outside the known ones stays UNVERIFIED.
        assertEquals(UNVERIFIED, SentryLease.evaluate("trial", 500, 2_000, 3_000, 1_000));
    }

    @Test
    public void licenceCheckReportsAnExpiredStoredLease() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Checked 90 s ago, valid until 60 s ago and grace until 30 s ago: both bounds have
        // passed, so the stored lease must read as EXPIRED.
        context.getSharedPreferences("sentry-remote", Context.MODE_PRIVATE).edit()
                .putString("device_token", "token").putString("license_status", "active")
                .putLong("license_checked_at", now - 90_000).putLong("license_valid_until", now - 60_000)
                .putLong("license_grace_until", now - 30_000).commit();
        RemoteLink link = new RemoteLink(context);
        assertEquals("EXPIRED", link.licenseState().optString("state"));
        assertFalse(link.licenseAllowsCapture());
    }
}
