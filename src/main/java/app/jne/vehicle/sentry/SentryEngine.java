/*
 * Runs the Sentry lifecycle by taking caller events (arm, trigger, event finished, cooldown check,
 * watchdog stall, fail, disarm) and applying each as one or more guarded steps through
 * SentryState.canTransitionTo. The instance monitor guards all mutable fields. Each step goes
 * through moveTo, which validates and commits under the lock and then notifies the listener. The
 * expected cycle is arm, trigger, eventFinished, then cooldownElapsed or a later trigger to return
 * to ARMED. Disarm and fail can interrupt the cycle at any point.
 */
package app.jne.vehicle.sentry;

/**
 * The Sentry Mode state machine + policy. Pure Java, deterministic, clock-injected (every
 * time-dependent method takes {@code nowMs}) — no {@code System.currentTimeMillis()} inside.
 *
 * <p>This engine owns the lifecycle and merely <em>decides</em>; it never touches the camera,
 * encoder or storage itself. A caller reacts to the published {@link SentryState}.
 *
 * <p>Guarantees:
 * <ul>
 *   <li>the state only ever changes through {@link SentryState#canTransitionTo};</li>
 *   <li>a trigger during {@code COOLDOWN} is rejected until the cooldown elapses;</li>
 *   <li>a watchdog stall is retried a bounded number of times then escalates to {@code ERROR};</li>
 *   <li>{@code disarm()} returns to {@code DISABLED} from anywhere (including {@code ERROR});</li>
 *   <li>nothing here credits pre-roll video — see {@link SentryPreEventBuffer}.</li>
 * </ul>
 */
public final class SentryEngine {

    /** Default cooldown between recorded events (milliseconds); always >= 5 s. */
    public static final long DEFAULT_COOLDOWN_MS = 60_000L;
    /** Watchdog retries before escalating a stall to {@code ERROR}. */
    public static final int MAX_WATCHDOG_RETRIES = 3;

    /** Observer notified outside the engine lock after a state change. Optional. */
    public interface Listener {
        void onStateChanged(SentryState newState, String reason);
    }

    /**
     * Never null, because a null constructor argument is replaced by the unsupported buffer. The
     * engine only exposes it through buffer() and never consults it itself.
     */
    private final SentryPreEventBuffer buffer;
    private final long cooldownMs;

    private SentryState state = SentryState.DISABLED;
    private String lastError = "";
    private int watchdogRetries;
    private long cooldownStartedAtMs;
    private Listener listener;

    public SentryEngine(SentryPreEventBuffer buffer, long cooldownMs) {
        this.buffer = buffer != null ? buffer : SentryPreEventBuffer.unsupported();
        // Enforces the 5 s floor, so a requested 1 000 ms cooldown becomes 5 000 ms.
        this.cooldownMs = Math.max(5_000L, cooldownMs);
    }

    public SentryEngine() {
        this(SentryPreEventBuffer.conservative(), DEFAULT_COOLDOWN_MS);
    }

    public synchronized SentryState state() { return state; }

    public synchronized String lastError() { return lastError; }

    public synchronized void setListener(Listener listener) { this.listener = listener; }

    public SentryPreEventBuffer buffer() { return buffer; }

    // --------------------------------------------------------------- lifecycle

    /**
     * Arms sentry manually. {@code DISABLED -> ARMING}, then {@code ARMED} if camera and storage
     * are available, otherwise back to {@code DISABLED}. Returns true on success.
     */
    public boolean arm(boolean cameraAvailable, boolean storageAvailable) {
        // Fails with no side effects unless the state is DISABLED, so calling arm while already
        // armed or in ERROR returns false. A missing camera or storage drops back to DISABLED with
        // a reason for the listener.
        if (!moveTo(SentryState.ARMING, null)) {
            return false;
        }
        if (!cameraAvailable) {
            moveTo(SentryState.DISABLED, "sem_camera");
            return false;
        }
        if (!storageAvailable) {
            moveTo(SentryState.DISABLED, "sem_espaco");
            return false;
        }
        return moveTo(SentryState.ARMED, null);
    }

    /** Disarms from anywhere, returning to a clean {@code DISABLED}. Idempotent. */
    public void disarm() {
        synchronized (this) {
            if (state == SentryState.DISABLED) {
                return;
            }
        }
        moveTo(SentryState.DISABLED, "desarmada");
    }

    /**
     * A trigger fired. Accepted only while {@code ARMED} (or after a finished {@code COOLDOWN}).
     * A trigger during active cooldown, while already recording, or while triggered is rejected.
     * Returns true when the engine is now {@code RECORDING_EVENT}.
     */
    public boolean trigger(SentryTrigger trigger, long nowMs) {
        if (trigger == null || !trigger.isImplemented()) {
            return false;
        }
        Listener rearmed = null;
        synchronized (this) {
            // Example with a 60 000 ms cooldown started at 100 000: a trigger at 150 000 is
            // rejected. One at 160 000 first moves COOLDOWN to ARMED under the same lock and then
            // proceeds.
            if (state == SentryState.COOLDOWN && nowMs - cooldownStartedAtMs < cooldownMs) {
                return false;                       // still cooling down — deterministic reject
            }
            if (state == SentryState.COOLDOWN) {
                if (!moveToLocked(SentryState.ARMED, null)) {
                    return false;
                }
                rearmed = listener;
            }
            if (state != SentryState.ARMED) {
                return false;
            }
        }
        // The COOLDOWN to ARMED move is reported too, outside the lock like every other move.
        if (rearmed != null) {
            rearmed.onStateChanged(SentryState.ARMED, null);
        }
        // TRIGGERED and RECORDING_EVENT are committed as two separate moves, so the listener sees
        // both, each with the trigger's enum name as the reason.
        if (moveTo(SentryState.TRIGGERED, trigger.name())) {
            return moveTo(SentryState.RECORDING_EVENT, trigger.name());
        }
        return false;
    }

    /** The owned event recording finished (saved or failed). Starts the cooldown. */
    public void eventFinished(long nowMs) {
        synchronized (this) {
            if (state != SentryState.RECORDING_EVENT) {
                return;
            }
            // The cooldown start is stamped from the caller's clock. The stall counter is cleared
            // so each recorded event starts with a fresh retry budget.
            cooldownStartedAtMs = nowMs;
            watchdogRetries = 0;
        }
        moveTo(SentryState.COOLDOWN, null);
    }

    /** Cooldown elapsed -> back to ARMED. Returns true if transitioned. */
    public boolean cooldownElapsed(long nowMs) {
        synchronized (this) {
            if (state != SentryState.COOLDOWN) {
                return false;
            }
            if (nowMs - cooldownStartedAtMs < cooldownMs) {
                return false;
            }
        }
        return moveTo(SentryState.ARMED, null);
    }

    /**
     * A watchdog stall was observed. Returns true while retries remain (stay armed and the caller
     * re-issues capture); after {@link #MAX_WATCHDOG_RETRIES} stalls it escalates to {@code ERROR}
     * and returns false. No-op when not armed.
     *
     * <p>An {@code ERROR} is never resolved by this class — only {@link #disarm()} clears it.
     */
    public boolean watchdogStall(String reason) {
        synchronized (this) {
            if (!state.isArmed()) {
                return false;
            }
            // Counts stalls across the armed cycle until eventFinished or DISABLED resets the
            // count. Stalls one to three return true; the fourth calls fail and returns false.
            watchdogRetries++;
            if (watchdogRetries <= MAX_WATCHDOG_RETRIES) {
                return true;
            }
        }
        fail(reason == null ? "watchdog" : reason);
        return false;
    }

    public synchronized int watchdogRetries() { return watchdogRetries; }

    /** Forces an {@code ERROR}, recording a reason, where the current state allows it. */
    public void fail(String reason) {
        moveTo(SentryState.ERROR, reason);
    }

    /**
     * Gates AUTO-arm only. Returns true only when {@code acc} is an ACC input that passes
     * {@link SentryVehicleInput#isActionable(long)}.
     */
    public static boolean canAutoArm(SentryVehicleInput acc, long nowMs) {
        return acc != null
                && acc.kind == SentryVehicleInput.Kind.ACC
                && acc.isActionable(nowMs);
    }

    // ----------------------------------------------------------- internals

    private boolean moveTo(SentryState next, String reason) {
        Listener l;
        synchronized (this) {
            if (!moveToLocked(next, reason)) {
                return false;
            }
            // The listener is read under the lock but invoked only after the lock is released, so
            // a callback runs without holding the engine monitor.
            l = listener;
        }
        if (l != null) {
            l.onStateChanged(next, reason);
        }
        return true;
    }

    private boolean moveToLocked(SentryState next, String reason) {
        if (!state.canTransitionTo(next)) {
            return false;
        }
        state = next;
        if (next == SentryState.ERROR) {
            // lastError is written only on entering ERROR and is not cleared on DISABLED, so it
            // keeps the last failure reason after disarm.
            lastError = reason == null ? "" : reason;
        }
        if (next == SentryState.DISABLED) {
            // Resetting here means a disarm from ERROR leaves a full retry budget for the next
            // arm.
            watchdogRetries = 0;
        }
        return true;
    }
}
