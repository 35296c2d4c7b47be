/*
 * Gives consecutive 16-bit PCM chunks timestamps based on how many frames were emitted before
 * them, so timing follows sample count rather than arrival time. Each call returns its chunk's
 * start time and then advances the frame total.
 */
package app.jne.sentry;

public final class AudioSampleClock {
    private final long originUs;
    private final int sampleRate;
    private final int bytesPerFrame;
    private long frames;

    public AudioSampleClock(long originUs, int sampleRate, int channels) {
        if (originUs < 0 || sampleRate <= 0 || channels <= 0)
            throw new IllegalArgumentException("invalid PCM clock");
        this.originUs = originUs;
        this.sampleRate = sampleRate;
        bytesPerFrame = Math.multiplyExact(channels, Short.BYTES);
    }

    public long timestampFor(int byteCount) {
        if (byteCount <= 0 || byteCount % bytesPerFrame != 0)
            throw new IllegalArgumentException("invalid PCM frame count");
        // Computing from the running frame total avoids rounding drift per chunk; for example, at
        // 44,100 Hz after 882 frames, elapsed is 20,000 µs.
        long elapsedUs = Math.multiplyExact(frames, 1_000_000L) / sampleRate;
        long timestamp = Math.addExact(originUs, elapsedUs);
        frames = Math.addExact(frames, byteCount / bytesPerFrame);
        return timestamp;
    }
}
