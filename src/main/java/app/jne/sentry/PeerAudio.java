/*
 * Runs two-way audio for a remote peer. In listen mode it subscribes to the shared capture hub,
 * thins the captured 16-bit samples to 16 kHz and sends them through Wire; in talk mode it queues
 * incoming PCM and feeds it to a 16 kHz mono AudioTrack. The two modes never run together, and
 * configure switches between them. configure must be called again within 4 seconds, because a 20
 * ms worker tick stops everything once the last refresh is stale or permission is withdrawn.
 * Methods that touch the speaker, sink and pump are synchronized, while receive and the capture
 * callback only read volatile flags.
 */
package app.jne.sentry;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class PeerAudio {
    interface Wire { void pcm(byte[] data); }

    private final Context context;
    private final BooleanSupplier allowed;
    private final Wire wire;
    /**
     * A single daemon thread means a pump left running never keeps the process alive, and ticks
     * run one at a time.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "jne-live-audio");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds at most 8 chunks of up to 3200 bytes each, about 800 ms of audio at 16 kHz, and
     * receive drops the oldest chunk when the queue is full.
     */
    private final ArrayBlockingQueue<byte[]> playback = new ArrayBlockingQueue<>(8);
    private AudioTrack speaker;
    private AudioCaptureHub.Sink sink;
    private ScheduledFuture<?> pumping;
    private volatile long refreshed;
    private double phase;
    private volatile boolean listen;
    private volatile boolean talk;
    private volatile long played;
    /** The part of a chunk that the track did not take yet; it goes out before the next chunk. */
    private byte[] pending;

    /**
     * Requires the context to be the SentryApp application object; any other context fails the
     * cast.
     */
    private AudioCaptureHub hub() { return ((SentryApp) context).runtime().cameras.audioHub; }

    PeerAudio(Context context, BooleanSupplier allowed, Wire wire) {
        this.context = context; this.allowed = allowed; this.wire = wire;
    }

    synchronized void configure(boolean wantsListen, boolean wantsTalk) throws IOException {
        if (!allowed.getAsBoolean()) throw new IOException("audio_unauthorized");
        refreshed = SystemClock.elapsedRealtime();
        // A sink the hub no longer reports as active is forgotten, so a new one can be subscribed
        // below.
        if (sink != null && !hub().active(sink)) { sink = null; listen = false; }
        // Listening is dropped whenever it isn't wanted or talk is requested, since the two can't
        // run at once.
        if (!wantsListen || wantsTalk) {
            if (sink != null) { hub().unsubscribe(sink); sink = null; }
            listen = false;
        }
        if (!wantsTalk) { talk = false; playback.clear(); pending = null; releaseSpeaker(); }
        try {
            if (wantsTalk && speaker == null) {
                int minimum = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // The buffer is at least 2560 bytes, which is 1280 samples or 80 ms at 16 kHz,
                // even when the platform minimum is smaller.
                speaker = new AudioTrack(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(), new AudioFormat.Builder().setSampleRate(16000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                        Math.max(minimum, 2560), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                // This exception is caught below, and after stop it is rethrown as
                // audio_unavailable.
                if (speaker.getState() != AudioTrack.STATE_INITIALIZED) throw new IOException("speaker_unavailable");
                speaker.play();
            }
            talk = wantsTalk;
            if (wantsListen && !wantsTalk && sink == null) {
                phase = 0;
                sink = (bytes, length) -> {
                    if (!listen || !fresh()) return;
                    // Downsample 44.1 kHz capture to 16 kHz by keeping every n-th 16-bit sample.
                    byte[] reduced = new byte[(length / 2 + 1) * 2];
                    int used = 0;
                    // Worked case: phase climbs 16000, 32000, 48000, so the third sample is kept
                    // and 3900 carries over; about 16 of every 44.1 input samples survive, and an
                    // odd trailing byte is skipped.
                    for (int index = 0; index + 1 < length; index += 2) {
                        phase += 16000d;
                        if (phase >= 44100d) {
                            phase -= 44100d; reduced[used++] = bytes[index]; reduced[used++] = bytes[index + 1];
                        }
                    }
                    // Only a copy trimmed to the bytes actually used is sent, so the oversized
                    // scratch buffer never reaches Wire.
                    if (used > 0) wire.pcm(Arrays.copyOf(reduced, used));
                };
                listen = true; hub().subscribe(sink);
            }
            // The pump starts once for either mode and is cancelled only when both flags are off.
            if ((listen || talk) && pumping == null) pumping = worker.scheduleWithFixedDelay(
                    this::tick, 20, 20, TimeUnit.MILLISECONDS);
            if (!listen && !talk && pumping != null) { pumping.cancel(false); pumping = null; }
        } catch (Exception failure) {
            stop(); throw new IOException("audio_unavailable", failure);
        }
    }

    private boolean fresh() {
        // The 4000 ms window acts as a keep-alive: configure sets refreshed, and stop resets it to
        // 0, which makes fresh false at once.
        return allowed.getAsBoolean() && SystemClock.elapsedRealtime() - refreshed < 4_000;
    }

    void receive(ByteBuffer data) {
        // Accepts only whole 16-bit samples in chunks of 2 to 3200 bytes, up to 100 ms at 16 kHz;
        // other chunks are dropped without notice.
        if (!talk || !fresh() || data.remaining() < 2 || data.remaining() > 3_200
                || data.remaining() % 2 != 0) return;
        byte[] bytes = new byte[data.remaining()]; data.get(bytes);
        // A failed offer means the queue is full, so the oldest chunk is removed to make room for
        // the newest.
        if (!playback.offer(bytes)) { playback.poll(); playback.offer(bytes); }
    }

    private synchronized void tick() {
        try {
            // Stale or revoked sessions are torn down here even when no new calls arrive.
            if ((listen || talk) && !fresh()) { stop(); return; }
            byte[] bytes = pending != null ? pending : playback.poll();
            pending = null;
            if (!talk || speaker == null || bytes == null) return;
            // A non-blocking write keeps the single worker from stalling on a full track; played
            // counts only the bytes the track accepted, and the rest waits for the next tick.
            int written = speaker.write(bytes, 0, bytes.length, AudioTrack.WRITE_NON_BLOCKING);
            if (written > 0) played += written;
            if (written >= 0 && written < bytes.length) pending = Arrays.copyOfRange(bytes, written, bytes.length);
        } catch (RuntimeException ignored) { stop(); }
    }
    long playedBytes() { return played; }
    synchronized boolean listening() { return listen; }
    synchronized boolean talking() { return talk; }

    synchronized void stop() {
        if (pumping != null) { pumping.cancel(false); pumping = null; }
        // Resetting refreshed to 0 also makes late capture callbacks and receive calls return
        // early.
        talk = false; listen = false; refreshed = 0; playback.clear(); pending = null;
        if (sink != null) { hub().unsubscribe(sink); sink = null; }
        releaseSpeaker();
    }

    private void releaseSpeaker() {
        if (speaker == null) return;
        try { speaker.pause(); speaker.flush(); } catch (RuntimeException ignored) {}
        speaker.release(); speaker = null;
    }
}
