/*
 * Spreads each mono buffer into interleaved left/right frames; a 256-slot ring buffer persists
 * between calls to supply delayed samples.
 */
package app.jne.sentry;

/** Widens mono into stereo by mixing a 256-sample delayed copy into the right channel. */
public final class EngineSoundStereo {
    private final short[] delay = new short[256];
    private int cursor;
    public void interleave(short[] mono, short[] out, int spreadPct) {
        if (mono == null || out == null || out.length != mono.length * 2) throw new IllegalArgumentException("stereo_buffer_size");
        int spread = Math.max(0, Math.min(100, spreadPct));
        for (int i = 0; i < mono.length; i++) {
            int delayed = delay[cursor];
            delay[cursor] = mono[i];
            cursor = (cursor + 1) % delay.length;
            out[i * 2] = mono[i];
            // Spread 50 averages current and delayed samples; spread 0 copies left.
            out[i * 2 + 1] = (short) ((mono[i] * (100 - spread) + delayed * spread) / 100);
        }
    }
}
