/*
 * Plays a stored recording into a WebRTC video source and an audio wire, decoding video and audio
 * on two low-priority threads that are paced against a shared clock. The constructor probes the
 * file, sets up a texture surface whose listener forwards decoded frames to the video source, and
 * creates the threads; start() must follow, and close() ends everything. The clock is seekMs plus
 * the time since anchor once ready, and control() pauses, resumes or seeks it. Each seek bumps
 * epoch, which the decoder loops watch so they can re-seek, flush and drop stale output.
 */
package app.jne.sentry;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.Surface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

final class PeerRecordingPlayback implements AutoCloseable {
    final String token;
    final String mediaId;
    final long duration;

    private final Context context;
    private final VideoSource video;
    private final BooleanSupplier allowed;
    private final PeerAudio.Wire audio;
    private final Uri uri;
    private final SurfaceTextureHelper texture;
    private final Surface surface;
    private final Thread videoThread;
    private final Thread audioThread;
    /**
     * Counts down once per decoder thread when its codec starts or the thread fails, so start()
     * can wait for both.
     */
    private final CountDownLatch prepared;
    private final int videoIndex;
    private final int audioIndex;
    private final int width;
    private final int height;
    private boolean closed;
    /**
     * Lets the texture listener forward one frame while paused, so a seek shows its target
     * picture; the listener clears it after that frame.
     */
    private volatile boolean pausedPreview;
    private volatile boolean running = true;
    private volatile boolean paused;
    private volatile boolean ready;
    private volatile boolean failed;
    /**
     * Playback position in milliseconds at the last pause, seek or restart; position() adds
     * elapsed running time on top of it.
     */
    private volatile long seekMs;
    /**
     * Elapsed-realtime value from which running time is counted; it is set by the first video
     * frame after a seek and on resume.
     */
    private volatile long anchor;
    /**
     * Generation counter raised by each seek or restart; a decoder whose active value differs
     * re-seeks, and output tagged with an older value is dropped.
     */
    private volatile long epoch;

    PeerRecordingPlayback(final Context context, final String token, final String mediaId,
                          final VideoSource video, final BooleanSupplier allowed,
                          final PeerAudio.Wire audio) throws Exception {
        this.context = context;
        this.token = token;
        this.mediaId = mediaId;
        this.video = video;
        this.allowed = allowed;
        this.audio = audio;
        uri = Uri.parse("content://app.jne.sentry.semantic/media/" + mediaId);
        // Probes the file once to pick the first video track and first audio track, and takes the
        // longest track duration converted from microseconds to milliseconds.
        final MediaExtractor info = new MediaExtractor();
        int videoTrack = -1;
        int audioTrack = -1;
        int mediaWidth = 0;
        int mediaHeight = 0;
        long mediaDuration = 0;
        try (final ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (descriptor == null) throw new FileNotFoundException();
            info.setDataSource(descriptor.getFileDescriptor(), 0, descriptor.getStatSize());
            for (int index = 0; index < info.getTrackCount(); index++) {
                final var format = info.getTrackFormat(index);
                final var mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/") && videoTrack < 0) {
                    videoTrack = index;
                    mediaWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    mediaHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                } else if (mime.startsWith("audio/") && audioTrack < 0) {
                    audioTrack = index;
                }
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    mediaDuration = Math.max(mediaDuration, format.getLong(MediaFormat.KEY_DURATION) / 1000);
                }
            }
        } finally {
            info.release();
        }
        // Rejects recordings with no video track, a duration outside 1 to 660000 ms, or a frame
        // size outside 1x1 to 7680x4320.
        if (videoTrack < 0 || mediaDuration < 1
                || mediaDuration > 660000 || mediaWidth < 1
                || mediaHeight < 1 || mediaWidth > 7680 || mediaHeight > 4320) {
            throw new IOException("recording_format");
        }
        videoIndex = videoTrack;
        audioIndex = audioTrack;
        width = mediaWidth;
        height = mediaHeight;
        duration = mediaDuration;
        // One count per decoder thread, so a video-only file waits for a single thread.
        prepared = new CountDownLatch(audioIndex < 0 ? 1 : 2);
        texture = SurfaceTextureHelper.create("sentry-recording-texture", null);
        if (texture == null) throw new IOException("recording_surface");
        texture.setTextureSize(width, height);
        surface = new Surface(texture.getSurfaceTexture());
        texture.startListening(source -> {
            // Frames are dropped when stopped or not allowed, and while paused unless a preview is
            // pending.
            if (!running || paused && !pausedPreview || !allowed.getAsBoolean()) return;
            pausedPreview = false;
            // The extra retain balances the reference that frame.release() drops below, so the
            // buffer stays valid for the texture helper.
            source.getBuffer().retain();
            final var frame = new VideoFrame(source.getBuffer(), source.getRotation(), System.nanoTime());
            try {
                video.getCapturerObserver().onFrameCaptured(frame);
            } finally {
                frame.release();
            }
        });
        video.getCapturerObserver().onCapturerStarted(true);
        videoThread = new Thread(() -> decode(videoIndex, true), "sentry-recording-video");
        videoThread.setPriority(Thread.MIN_PRIORITY);
        audioThread = audioIndex >= 0
                ? new Thread(() -> decode(audioIndex, false), "sentry-recording-audio") : null;
        if (audioThread != null) audioThread.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Waits up to 4 seconds for every decoder to report; if one timed out or failed, the player is
     * closed before the exception is thrown.
     */
    void start() throws Exception {
        videoThread.start();
        if (audioThread != null) audioThread.start();
        if (!prepared.await(4, TimeUnit.SECONDS) || failed) {
            close();
            throw new IOException("recording_decoder_unavailable");
        }
    }

    /**
     * Example: seekMs 5000 and anchor 2000 ms ago gives 7000, capped at duration; before the first
     * frame after a seek, or while paused, it stays at seekMs.
     */
    synchronized long position() {
        return Math.min(duration, seekMs + (ready && !paused
                ? Math.max(0, SystemClock.elapsedRealtime() - anchor) : 0));
    }

    synchronized void control(final String kind, final long position) {
        if ("pause".equals(kind)) {
            seekMs = position();
            paused = true;
        } else if ("resume".equals(kind)) {
            // Resuming within 30 ms of the end restarts from zero through a new epoch, with a
            // preview frame.
            if (position() >= duration - 30) {
                seekMs = 0;
                ready = false;
                pausedPreview = true;
                epoch++;
            }
            // The clock goes on from where it stands, so a resume while playing does not move it
            // back.
            seekMs = position();
            anchor = SystemClock.elapsedRealtime();
            paused = false;
        } else if ("seek".equals(kind)) {
            // Clamps to 0 through duration-1, so a seek never lands exactly at the end.
            seekMs = Math.max(0, Math.min(duration - 1, position));
            ready = false;
            pausedPreview = true;
            epoch++;
        }
    }

    /**
     * Also reports paused once the clock reaches the end, although the flag itself stays false.
     */
    boolean paused() {
        return paused || position() >= duration;
    }

    boolean failed() {
        return failed;
    }

    /**
     * Only the first video frame of the current epoch starts the clock; a frame from an older
     * epoch, or any later frame, returns false.
     */
    private synchronized boolean firstFrame(final long current) {
        if (epoch != current || ready) return false;
        anchor = SystemClock.elapsedRealtime();
        ready = true;
        return true;
    }

    /**
     * Blocks until the clock is within 15 ms of pts. Returns false if playback stops, is
     * disallowed or the epoch changes, so the caller drops the buffer instead of rendering it.
     */
    private boolean pace(final long pts, final long current) throws InterruptedException {
        while (running && allowed.getAsBoolean() && current == epoch) {
            if (ready && !paused && pts <= position() + 15) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Runs one track on its own extractor and codec until stopped; the loop re-seeks on an epoch
     * change, feeds samples and paces each output against the shared clock.
     */
    private void decode(final int trackIndex, final boolean videoTrack) {
        long active = -1;
        boolean signalled = false;
        final var extractor = new MediaExtractor();
        MediaCodec codec = null;
        try (final ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (descriptor == null) throw new FileNotFoundException();
            extractor.setDataSource(descriptor.getFileDescriptor(), 0, descriptor.getStatSize());
            final var format = extractor.getTrackFormat(trackIndex);
            extractor.selectTrack(trackIndex);
            // Timestamps are taken relative to the track's first sample time, so a stream that
            // does not start at zero still maps to positions from 0.
            final var base = Math.max(0, extractor.getSampleTime());
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, videoTrack ? surface : null, null, 0);
            codec.start();
            prepared.countDown();
            signalled = true;
            int outputRate = 44100;
            int outputChannels = 1;
            boolean inputEnded = false;
            double audioCarry = 0;
            final var information = new MediaCodec.BufferInfo();
            while (running && allowed.getAsBoolean()) {
                // Seeks to the sync sample at or before the target so decoding can restart
                // cleanly; frames before seekMs are then decoded but not shown.
                if (active != epoch) {
                    active = epoch;
                    extractor.seekTo(base + seekMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    codec.flush();
                    inputEnded = false;
                    audioCarry = 0;
                }
                // While paused the audio thread idles, but the video thread idles only once ready,
                // so it keeps decoding until a preview frame reaches the surface.
                if (paused && (ready || !videoTrack)) {
                    Thread.sleep(10);
                    continue;
                }
                if (!inputEnded) {
                    final var input = codec.dequeueInputBuffer(10_000);
                    if (input >= 0) {
                        final var buffer = codec.getInputBuffer(input);
                        final var size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            codec.queueInputBuffer(input, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        } else {
                            codec.queueInputBuffer(input, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                // Both dequeues time out after 10 ms, so the loop keeps checking running, epoch
                // and pause.
                final var output = codec.dequeueOutputBuffer(information, 10_000);
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (!videoTrack) {
                        final var pcm = codec.getOutputFormat();
                        outputRate = pcm.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        outputChannels = pcm.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        if (pcm.containsKey(MediaFormat.KEY_PCM_ENCODING)
                                && pcm.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                        != AudioFormat.ENCODING_PCM_16BIT) {
                            throw new IOException("recording_audio_format");
                        }
                    }
                } else if (output >= 0) {
                    final boolean endOfStream =
                            (information.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    final var timestamp = Math.max(0, (information.presentationTimeUs - base) / 1000);
                    // Video keeps empty buffers unless they carry the end-of-stream flag, while
                    // audio drops all empty ones; output before seekMs or from a stale epoch is
                    // never shown.
                    boolean render = !(videoTrack ? endOfStream && information.size <= 0
                            : information.size <= 0)
                            && timestamp >= seekMs && active == epoch;
                    final boolean first = render && videoTrack && firstFrame(active);
                    // A first video frame while paused skips pacing, so it renders at once as the
                    // preview.
                    if (render && (!videoTrack || !first || !paused)) render = pace(timestamp, active);
                    if (render && !videoTrack) {
                        final var raw = codec.getOutputBuffer(output).duplicate()
                                .order(ByteOrder.LITTLE_ENDIAN);
                        ((Buffer) raw).position(information.offset);
                        ((Buffer) raw).limit(information.offset + information.size);
                        // 3200 bytes holds 1600 16-bit mono samples, which is 100 ms at 16 kHz; a
                        // partial tail is sent as a shorter packet.
                        var packet = new byte[3200];
                        int packetBytes = 0;
                        // Downmix to mono and resample to 16 kHz 16-bit PCM.
                        while (raw.remaining() >= outputChannels * 2) {
                            var sum = 0;
                            for (var channel = 0; channel < outputChannels; channel++) sum += raw.getShort();
                            // Each input frame adds 16000, and one output sample is taken whenever
                            // the carry reaches the source rate. At 48000 Hz the carry goes 16000,
                            // 32000, 48000, so every third frame is kept; the sample is the plain
                            // average of the channels.
                            audioCarry += 16000;
                            if (audioCarry < outputRate) continue;
                            audioCarry -= outputRate;
                            final var sample = (short) (sum / outputChannels);
                            packet[packetBytes++] = (byte) sample;
                            packet[packetBytes++] = (byte) (sample >> 8);
                            if (packetBytes == packet.length) {
                                // Packets from a stale epoch or after close are discarded.
                                if (active == epoch && running) audio.pcm(packet);
                                packet = new byte[3200];
                                packetBytes = 0;
                            }
                        }
                        if (packetBytes > 0 && active == epoch && running) {
                            audio.pcm(Arrays.copyOf(packet, packetBytes));
                        }
                    }
                    // Rendering a video buffer sends it to the surface, where the texture listener
                    // picks it up.
                    codec.releaseOutputBuffer(output, videoTrack && render);
                    // At end of stream the thread waits for a seek or restart to bump the epoch.
                    if (endOfStream)
                        while (running && allowed.getAsBoolean() && active == epoch)
                            Thread.sleep(20);
                }
            }
        } catch (final Exception ignored) {
            // Errors after close has cleared running come from the interrupts and are not reported
            // as failures.
            if (running) failed = true;
        } finally {
            // Counts down even on early failure, so start() does not wait out the full timeout.
            if (!signalled) prepared.countDown();
            if (codec != null) {
                try {
                    codec.stop();
                } catch (final Exception ignored) {
                }
                try {
                    codec.release();
                } catch (final Exception ignored) {
                }
            }
            extractor.release();
        }
    }

    @Override
    public void close() {
        // The check runs under the lock, so a second close returns at once.
        synchronized (this) {
            if (closed) return;
            closed = true;
            running = false;
        }
        videoThread.interrupt();
        if (audioThread != null) audioThread.interrupt();
        try {
            // Joins are bounded at 2 seconds each, and the surface and texture are released only
            // after them, so a finished decoder no longer renders into them.
            videoThread.join(2000);
            if (audioThread != null) audioThread.join(2000);
        } catch (final InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        try {
            texture.stopListening();
            surface.release();
            texture.dispose();
        } catch (final RuntimeException ignored) {
        }
        // The capturer is told it stopped even if releasing the texture threw.
        video.getCapturerObserver().onCapturerStopped();
    }
}
