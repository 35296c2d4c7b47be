/*
 * Feeds a WebRTC VideoSource with frames pulled from the dashcam engine. A low-priority worker
 * asks for a 480 by 270 RGBA image of the chosen channel about 12 times a second, converts it to
 * I420 and hands it to the source's capturer observer. start and stop bracket that stream with
 * capturer-started and capturer-stopped notifications. The permission supplier is checked before
 * and after each fetch, so withdrawing it ends the stream.
 */
package app.jne.sentry;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.YuvHelper;

final class PeerLiveVideo {
    static final int WIDTH = 480, HEIGHT = 270, FPS = 12, BITRATE = 400_000;
    private final VideoSource source;
    private final DashcamEngine camera;
    private final BooleanSupplier allowed;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "sentry-live-video");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    private ScheduledFuture<?> pumping;
    private volatile int channel;

    PeerLiveVideo(VideoSource source, DashcamEngine camera, BooleanSupplier allowed) {
        this.source = source; this.camera = camera; this.allowed = allowed;
        // Asks the source to scale and drop frames to the same size and rate the pump produces.
        source.adaptOutputFormat(WIDTH, HEIGHT, FPS);
    }

    synchronized void start(int selectedCamera) {
        // Channels 0 to 4 are accepted; calling start while the pump runs only switches the
        // channel used by the next frame.
        if (selectedCamera < 0 || selectedCamera > 4) throw new IllegalArgumentException("camera");
        channel = selectedCamera;
        if (pumping != null) return;
        source.getCapturerObserver().onCapturerStarted(true);
        // 1000 / 12 is 83 ms in integer division, applied as a fixed delay after each frame, so
        // the real rate is slightly under 12 fps.
        pumping = worker.scheduleWithFixedDelay(this::frame, 0, 1_000 / FPS, TimeUnit.MILLISECONDS);
    }

    private synchronized void frame() {
        if (!allowed.getAsBoolean()) { stop(); return; }
        try {
            ByteBuffer rgba = camera.remoteRgba(channel, WIDTH, HEIGHT);
            // Permission is checked again because it may have been withdrawn while the frame was
            // being fetched.
            if (rgba == null || !allowed.getAsBoolean()) return;
            VideoFrame frame = convert(rgba);
            // Releasing in finally frees the frame even when the observer throws.
            try { source.getCapturerObserver().onFrameCaptured(frame); }
            finally { frame.release(); }
        } catch (Exception ignored) {}
    }

    static VideoFrame convert(ByteBuffer rgba) {
        // A new I420 buffer is allocated for every frame, and the RGBA input is read as tightly
        // packed rows of WIDTH * 4 bytes.
        JavaI420Buffer yuv = JavaI420Buffer.allocate(WIDTH, HEIGHT);
        // A negative height flips the image vertically during conversion.
        YuvHelper.ABGRToI420(rgba, WIDTH * 4, yuv.getDataY(), yuv.getStrideY(),
                yuv.getDataU(), yuv.getStrideU(), yuv.getDataV(), yuv.getStrideV(),
                WIDTH, -HEIGHT);
        // Frames are stamped with System.nanoTime and carry no rotation.
        return new VideoFrame(yuv, 0, System.nanoTime());
    }

    synchronized void stop() {
        if (pumping != null) { pumping.cancel(false); pumping = null; source.getCapturerObserver().onCapturerStopped(); }
    }

    /**
     * Shutting down the worker means a later start fails when it tries to schedule the pump.
     */
    void close() { stop(); worker.shutdownNow(); }
}
