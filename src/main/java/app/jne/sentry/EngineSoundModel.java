/*
 * Turns telemetry into a Target (audible flag, pitch, level, pedal values and a state tag) through
 * the static target methods, then synthesizes 16-bit mono samples from that Target in render.
 * target keeps no state and can run on every telemetry update. render keeps phase, smoothed
 * frequency and gain, loop position, pop countdown, noise seed and last throttle in instance
 * fields, so one instance must receive the successive buffers of one stream, in order, for the
 * waveform to stay continuous.
 */
package app.jne.sentry;

/**
 * Maps compact car telemetry to engine-audio targets and renders the engine sound.
 */
public final class EngineSoundModel {
    /**
     * Output rate in Hz; render advances both the phase and the imported-loop position against it.
     */
    public static final int SAMPLE_RATE = 44_100;
    /**
     * Readings older than this on the caller's elapsed clock silence target and refuse canPreview.
     */
    public static final long MAX_AGE_MS = 1_500L;
    private static final double TAU = Math.PI * 2d;

    public static final class Target {
        public final boolean audible;
        public final double frequency;
        public final double gain;
        public final double throttle;
        public final double brake;
        public final String state;

        private Target(boolean audible, double frequency, double gain, double throttle, double brake, String state) {
            this.audible = audible;
            this.frequency = frequency;
            this.gain = gain;
            this.throttle = throttle;
            this.brake = brake;
            this.state = state;
        }
    }

    private double phase;
    private double frequency = 48d;
    private double gain;
    private double loopPosition;
    private int random = 0x4A4E45;
    private double lastThrottle;
    private int popRemaining;

    /**
     * Same as the full form with no brake reading and personality 60.
     */
    public static Target target(boolean enabled, Boolean carRunning, Double speedKmh, Integer throttlePercent, long observedElapsed, long nowElapsed, String profile, int volume) {
        return target(enabled, carRunning, speedKmh, throttlePercent, null, observedElapsed, nowElapsed, profile, volume, 60);
    }

    /**
     * Checks run in a fixed order, so the returned state names the first failure: disabled, then
     * muted, stale, missing or out-of-range speed, then engine off.
     */
    public static Target target(boolean enabled, Boolean carRunning, Double speedKmh, Integer throttlePercent, Integer brakePercent, long observedElapsed, long nowElapsed, String profile, int volume, int personality) {
        if (!enabled) return silent("DISABLED");
        if (volume <= 0) return silent("MUTED");
        if (observedElapsed <= 0L || nowElapsed < observedElapsed || nowElapsed - observedElapsed > MAX_AGE_MS)
            return silent("STALE_TELEMETRY");
        if (carRunning == null || speedKmh == null || !Double.isFinite(speedKmh) || speedKmh < 0d || speedKmh > 350d)
            return silent("WAITING_TELEMETRY");
        if (!carRunning) return silent("CAR_OFF");
        // A missing or out-of-range throttle counts as zero, not as an error.
        double requested = throttlePercent == null || throttlePercent < 0 || throttlePercent > 100 ? 0d : throttlePercent / 100d;
        double brake = brakePercent == null || brakePercent < 0 || brakePercent > 100 ? 0d : brakePercent / 100d;
        // Brake scales the throttle down: 80% throttle with 50% brake rides at 0.4, and full brake
        // always gives 0.
        double riding = requested * (1d - brake);
        double strength = clamp(personality) / 100d;
        boolean sport = "sport".equals(profile);
        // Speed stops adding pitch above 160 km/h. Example, default profile, 100 km/h, riding 0.5,
        // personality 60: 70 + 165 + (20 + 25.2) * 0.5 = 257.6 Hz.
        double hz = sport ? 42d + Math.min(speedKmh, 160d) * 1.15d + (36d + strength * 60d) * riding
                : 70d + Math.min(speedKmh, 160d) * 1.65d + (20d + strength * 42d) * riding;
        // Volume above 30 adds nothing. Volume 50, riding 0.5, personality 60: 0.30 * (0.22 + 0.5
        // * 0.44) = 0.132.
        double gain = Math.min(30, volume) / 100d * (0.22d + riding * (0.2d + strength * 0.4d));
        return new Target(true, hz, gain, riding, brake, "READY");
    }

    private static Target silent(String state) { return new Target(false, 0d, 0d, 0d, 0d, state); }

    private static int clamp(int value) { return Math.max(0, Math.min(100, value)); }

    /**
     * Preview is allowed only when the car is in P or N, practically stopped, and the telemetry is fresh.
     */
    public static boolean canPreview(Boolean carRunning, Double speedKmh, String transmission, long observedElapsed, long nowElapsed) {
        return carRunning != null && speedKmh != null && Double.isFinite(speedKmh) && speedKmh >= 0d
                && speedKmh <= 0.5d && ("P".equals(transmission) || "N".equals(transmission))
                && observedElapsed > 0L && nowElapsed >= observedElapsed && nowElapsed - observedElapsed <= MAX_AGE_MS;
    }

    /**
     * Uses bass 80, pops 40, supercharger on and the built-in waveform.
     */
    public void render(short[] out, Target target, String profile) {
        render(out, target, profile, 80, 40, true, null);
    }

    public void render(short[] out, Target target, String profile, int bass, int pops, boolean supercharger, EngineSoundProfile imported) {
        boolean sport = "sport".equals(profile);
        double bassAmount = clamp(bass) / 100d;
        double popsAmount = clamp(pops) / 100d;
        // A throttle drop of more than 0.15 from above 0.35 starts a noise burst: 0.6 to 0.4 with
        // pops 40 gives 44100 * 0.12 * 0.4 = 2116 samples.
        if (target.audible && lastThrottle > 0.35d && target.throttle < lastThrottle - 0.15d && popsAmount > 0d)
            popRemaining = (int) (SAMPLE_RATE * 0.12d * popsAmount);
        lastThrottle = target.throttle;
        // A silent target keeps the current pitch and only drives gain to zero, so the sound fades
        // out at a steady pitch.
        double targetFrequency = target.audible ? target.frequency : frequency;
        double targetGain = target.audible ? target.gain : 0d;
        for (int i = 0; i < out.length; i++) {
            // Inertia keeps revolution steps musical instead of producing zipper noise.
            frequency += (targetFrequency - frequency) * 0.002d;
            // Gain follows twice as fast as pitch, with a time constant of about 250 samples
            // against 500 for frequency.
            gain += (targetGain - gain) * 0.004d;
            phase += TAU * frequency / SAMPLE_RATE;
            // Wrap at two full turns so the half-speed bass line stays continuous.
            if (phase >= 2d * TAU) phase -= 2d * TAU;
            // Each divisor is the sum of its harmonic weights, so the built-in waveform stays
            // within -1 to 1.
            double musical = sport ? (Math.sin(phase) + Math.sin(phase * 2d) * 0.45d + Math.sin(phase * 4d) * 0.18d) / 1.63d
                    : (Math.sin(phase) + Math.sin(phase * 3d) * 0.25d) / 1.25d;
            if (imported != null) {
                // Linear interpolation through the imported loop, faded near its ends.
                int left = (int) loopPosition;
                double fraction = loopPosition - left;
                // The right neighbour wraps to index 0 at the last sample.
                int right = (left + 1) % imported.samples.length;
                musical = imported.samples[left] * (1d - fraction) + imported.samples[right] * fraction;
                // The first and last 64 loop samples are ramped linearly to zero, so the wrap
                // point does not click.
                int edge = Math.min(left, imported.samples.length - 1 - left);
                musical *= Math.min(1d, edge / 64d);
                // Loop speed follows pitch relative to 70 Hz, bounded to 0.5–4 times; a 22050 Hz
                // loop at 140 Hz steps 0.5 * 2 = 1.0 source sample per output sample.
                double sourceStep = imported.sampleRate / (double) SAMPLE_RATE * Math.max(0.5d, Math.min(4d, frequency / 70d));
                loopPosition = (loopPosition + sourceStep) % imported.samples.length;
            }
            double bassLine = bassAmount * 0.35d * Math.sin(phase * 0.5d);
            double blower = supercharger ? target.throttle * 0.12d * Math.sin(phase * 7d) : 0d;
            // 1.47 is the largest peak sum of waveform, bass (0.35) and blower (0.12).
            double sample = (musical + bassLine + blower) / 1.47d;
            if (popRemaining > 0 && target.audible) {
                // Linear congruential step; int overflow wraps modulo 2^32, and the top 24 bits
                // are scaled to a value in [-1, 1).
                random = random * 1_664_525 + 1_013_904_223;
                sample += (((random >>> 8) / 16_777_216d) * 2d - 1d) * popsAmount * 0.15d;
                popRemaining--;
            }
            // Clamping before scaling keeps loud mixes from wrapping around in the short cast.
            out[i] = (short) Math.round(Math.max(-1d, Math.min(1d, sample * gain)) * Short.MAX_VALUE);
        }
    }
}
