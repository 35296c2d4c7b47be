/*
 * Checks how SentinelGuard.evaluate picks a verdict and how SentinelPreferences.load rejects bad
 * stored policies. The verdict depends on a policy read from the "sentry" preferences, a flag, a
 * time, an optional fix with its accuracy, and a last numeric argument. The test first evaluates
 * with nothing stored, then writes a schedule and a safe zone and reloads. It then walks through
 * schedule, missing-fix, stale-fix and distance cases before storing invalid zones.
 */
package app.jne.sentry;

import static app.jne.sentry.SentinelGuard.Verdict.ALLOW;
import static app.jne.sentry.SentinelGuard.Verdict.OUTSIDE_SCHEDULE;
import static app.jne.sentry.SentinelGuard.Verdict.SAFE_LOCATION;
import static app.jne.sentry.SentinelGuard.Verdict.WAITING_FOR_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.ZonedDateTime;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SentinelGuardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void verdictsFollowScheduleSafeZoneAndFix() throws Exception {
        // Wednesday 12:00 UTC.
        long noon = ZonedDateTime.of(2026, 12, 16, 12, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
        // With no schedule or safe zone stored yet, the empty policy gives ALLOW even without any
        // fix.
        assertEquals(ALLOW, SentinelGuard.evaluate(SentinelPreferences.load(context), false, noon, null, null, null, Long.MAX_VALUE));
        SharedPreferences prefs = context.getSharedPreferences("sentry", Context.MODE_PRIVATE);
        // Weekdays 08:00 to 18:00, and a 200 m safe zone.
        prefs.edit().putString("sentinel_schedules", "[{'kind':'SCHEDULE','daysMask':31,'startMinute':480,"
                        + "'endMinute':1080,'zoneId':'UTC','dayOfMonth':0,'month':0}]")
                .putString("sentinel_safe_zones", "[{'kind':'GEOFENCE','latitude':-23.5,'longitude':-46.6,"
                        + "'radiusMeters':200,'inside':true}]").commit();
        // The policy is loaded again after the commit so that the new schedule and zone take part.
        SentinelPreferences policy = SentinelPreferences.load(context);
        // Noon plus 8 hours is 20:00 UTC, past the end minute 1080 (18:00).
        long evening = noon + 8 * 3_600_000L;
        // A true second argument gives ALLOW even outside the schedule and without a fix.
        assertEquals(ALLOW, SentinelGuard.evaluate(policy, true, evening, null, null, null, Long.MAX_VALUE));
        // At 20:00, a fresh fix at the zone centre still yields OUTSIDE_SCHEDULE, so the schedule
        // verdict comes before the zone.
        assertEquals(OUTSIDE_SCHEDULE, SentinelGuard.evaluate(policy, false, evening, -23.5, -46.6, 5.0, 0));
        assertEquals(WAITING_FOR_LOCATION, SentinelGuard.evaluate(policy, false, noon, null, null, null, Long.MAX_VALUE));
        // The same centre fix waits with 60_000 as the last argument but counts with 1_000 on the
        // next line, so that argument decides whether the fix is usable.
        assertEquals(WAITING_FOR_LOCATION, SentinelGuard.evaluate(policy, false, noon, -23.5, -46.6, 5.0, 60_000));
        assertEquals(SAFE_LOCATION, SentinelGuard.evaluate(policy, false, noon, -23.5, -46.6, 10.0, 1_000));
        // 150 m from the centre: inside or outside depending on a 100 m accuracy, or unknown accuracy.
        assertEquals(WAITING_FOR_LOCATION, SentinelGuard.evaluate(policy, false, noon, -23.49865, -46.6, 100.0, 1_000));
        // 0.009 degrees of latitude is about 1,000 m. Without an accuracy the fix still cannot be
        // placed, so the verdict waits.
        assertEquals(WAITING_FOR_LOCATION, SentinelGuard.evaluate(policy, false, noon, -23.491, -46.6, null, 1_000));
        // With 20 m accuracy the same fix is plainly beyond the 200 m radius, so the guard allows.
        assertEquals(ALLOW, SentinelGuard.evaluate(policy, false, noon, -23.491, -46.6, 20.0, 1_000));
        // Invalid policies throw: a zone that is not "inside", corrupt text, no policy.
        prefs.edit().putString("sentinel_safe_zones", "[{'kind':'GEOFENCE','latitude':-23.5,'longitude':-46.6,"
                + "'radiusMeters':200,'inside':false}]").commit();
        // A zone stored with inside false fails at load time, before any evaluation.
        assertThrows(IllegalArgumentException.class, () -> SentinelPreferences.load(context));
        prefs.edit().putString("sentinel_safe_zones", "[{").commit();
        // Truncated JSON only has to throw some exception; its type is left open.
        assertThrows(Exception.class, () -> SentinelPreferences.load(context));
        assertThrows(NullPointerException.class, () -> SentinelGuard.evaluate(null, false, noon, null, null, null, 0));
    }
}
