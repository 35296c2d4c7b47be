/*
 * Holds clamped pre-event and post-event durations plus a byte cap, and derives the pre-roll
 * credited, its estimated size and the total event length. isSupported gates every pre-roll
 * figure, so an unsupported or zero-second setup contributes nothing.
 */
package app.jne.vehicle.sentry;

/**
 * Pre-event / post-event retention policy for Sentry Mode. This is the CONTRACT for a bounded
 * pre-roll; it is not itself a byte ring.
 *
 * <p>When unsupported, zero pre-roll is credited. When supported, pre-roll is bounded by duration
 * AND size (a bitrate estimate).
 */
public final class SentryPreEventBuffer {

    public static final int DEFAULT_PRE_SECONDS = 10;
    public static final int DEFAULT_POST_SECONDS = 20;

    /** Hard per-event size budget (bytes) used by the bitrate estimate. */
    public static final long DEFAULT_MAX_BYTES = 48L * 1024 * 1024;

    public static final String UNSUPPORTED_REASON = "PRE_EVENT_BUFFER=UNSUPPORTED";

    public final int preSeconds;
    public final int postSeconds;
    public final long maxBufferBytes;
    private final boolean supported;

    public SentryPreEventBuffer(int preSeconds, int postSeconds, long maxBufferBytes,
                                boolean supported) {
        // Out-of-range values are clamped, not rejected: pre 0 to 60 s, post 5 to 300 s, byte cap
        // at least 4 MiB. A pre of 90 becomes 60 and a post of 0 becomes 5.
        this.preSeconds = clamp(preSeconds, 0, 60);
        this.postSeconds = clamp(postSeconds, 5, 300);
        this.maxBufferBytes = Math.max(4L * 1024 * 1024, maxBufferBytes);
        this.supported = supported;
    }

    /** The conservative default: 10 s pre / 20 s post, pre-roll supported. */
    public static SentryPreEventBuffer conservative() {
        return new SentryPreEventBuffer(DEFAULT_PRE_SECONDS, DEFAULT_POST_SECONDS,
                DEFAULT_MAX_BYTES, true);
    }

    /** Pre-roll explicitly unsupported (zero pre-roll credited). */
    public static SentryPreEventBuffer unsupported() {
        return new SentryPreEventBuffer(0, DEFAULT_POST_SECONDS, DEFAULT_MAX_BYTES, false);
    }

    public boolean isSupported() {
        return supported && preSeconds > 0;
    }

    /** Estimated bytes the pre-roll segment consumes at a nominal video bitrate (bps). */
    public long estimatedBytes(int videoBitrate) {
        if (!isSupported()) {
            return 0L;
        }
        // Bitrate is in bits per second, hence the division by 8. For example, 10 s at 8 000 000
        // bps is 10 000 000 bytes, while 60 s at that rate is 60 000 000, capped to the 48 MiB
        // default of 50 331 648. A negative bitrate counts as zero.
        long bytes = uncappedBytes(videoBitrate);
        return Math.min(maxBufferBytes, bytes);
    }

    private long uncappedBytes(int videoBitrate) {
        return (long) preSeconds * Math.max(0, videoBitrate) / 8L;
    }

    /** Whether the pre-roll fits the configured byte budget at this bitrate. */
    public boolean fitsWithin(int videoBitrate) {
        // The uncapped size is compared, since estimatedBytes never exceeds the budget.
        return isSupported() && uncappedBytes(videoBitrate) <= maxBufferBytes;
    }

    /** Total seconds the owned event recording runs (bounded by duration). */
    public int totalEventSeconds() {
        // The conservative default gives 10 + 20 = 30 s; unsupported gives 0 + 20 = 20 s.
        return (isSupported() ? preSeconds : 0) + postSeconds;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
