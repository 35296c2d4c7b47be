/*
 * Maps a snapshot of vehicle and user inputs to one eligibility Result through a fixed chain of
 * early-return checks, so the first failing check alone decides the outcome. User and environment
 * blocks (off, thermal, safe zone, schedule) are tested before any vehicle reading is looked at.
 * Then come parked/locked, the battery floors, the arming delay and finally camera availability.
 */
package app.jne.vehicle.sentry;

/**
 * <strong>Pure</strong> evaluation of whether Sentry Mode may arm / keep protecting, given the
 * current inputs. Deliberately a stateless static function. The ordering of the checks matters:
 * the most "blocking" condition wins, and a blocked result always names a single first reason.
 *
 * <ul>
 *   <li>low main / aux battery and thermal throttling refuse arming;</li>
 *   <li>the armed condition is {@code parked && locked && soc >= 20% && aux >= 12 V}.</li>
 * </ul>
 */
public final class SentryEligibility {

    public enum Result {
        /** Sentry disabled by the user. */
        OFF,
        /** A required input is missing or not a finite number. */
        SOURCE_UNAVAILABLE,
        /** Vehicle not parked+locked. */
        WAITING,
        /** Conditions hold but the arming delay has not elapsed. */
        ARMING,
        /** Conditions hold and the camera is available. */
        READY,
        /** Conditions hold but no camera is available. */
        MONITORING_EVENTS,
        /** Main battery below the floor. */
        LOW_SOC,
        /** Auxiliary battery below the floor. */
        AUX_LOW,
        /** Thermal throttling is active. */
        THERMAL,
        /** Inside a Safe Zone. */
        SAFE_ZONE,
        /** Outside the configured schedule. */
        SCHEDULE
    }

    private SentryEligibility() {}

    /**
     * Boxed parked, locked, socPct and auxVolts let null mean a missing reading. armedForMs and
     * delayMs are compared directly, so a delayMs of zero or less never yields ARMING for a
     * non-negative armedForMs.
     */
    public static Result evaluate(boolean sentryEnabled, Boolean parked, Boolean locked,
                                  Double socPct, Double auxVolts, boolean thermalThrottled,
                                  boolean insideSafeZone, boolean inSchedule, boolean cameraAvailable,
                                  long armedForMs, long delayMs) {
        if (!sentryEnabled) {
            return Result.OFF;
        }
        if (thermalThrottled) {
            return Result.THERMAL;
        }
        if (insideSafeZone) {
            return Result.SAFE_ZONE;
        }
        if (!inSchedule) {
            return Result.SCHEDULE;
        }
        if (parked == null || locked == null || socPct == null || auxVolts == null) {
            return Result.SOURCE_UNAVAILABLE;
        }
        // This runs before the finiteness check, so an unparked vehicle with a NaN charge reading
        // reports WAITING, not SOURCE_UNAVAILABLE.
        if (!parked || !locked) {
            return Result.WAITING;
        }
        if (!Double.isFinite(socPct) || !Double.isFinite(auxVolts)) {
            return Result.SOURCE_UNAVAILABLE;
        }
        // Floors are inclusive: 20.0 % and 12.0 V pass, while 19.9 % gives LOW_SOC and 11.9 V
        // gives AUX_LOW.
        if (socPct < 20.0) {
            return Result.LOW_SOC;
        }
        if (auxVolts < 12.0) {
            return Result.AUX_LOW;
        }
        if (armedForMs < delayMs) {
            return Result.ARMING;
        }
        return cameraAvailable ? Result.READY : Result.MONITORING_EVENTS;
    }
}
