/*
 * The OEM recording engine. It opens the vendor surround camera through BydAvmCamera and reads the
 * recorded channel (the 2×2 grid, channel 0) through an ImageReader; each frame counts, feeds the
 * motion check, gets the date and the overlay line burnt in, is kept scaled for the remote viewer
 * and is encoded (HEVC or AVC, with AAC from the shared microphone) into MP4 segments under
 * root/folder that rotate on a key frame when DashcamSegmenter says so or after cutSegment(). With
 * an event window set before start, the encoded stream only fills a ring of the pre-event seconds
 * and a clip is written around each triggerEvent(). Every step runs on the engine's handler
 * thread; the getters read volatile fields.
 */
package app.jne.sentry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import app.jne.vehicle.camera.VehicleCameraEncoder;
import app.jne.vehicle.camera.VehicleCameraError;
import app.jne.vehicle.camera.VehicleCameraFrameDistributor;
import app.jne.vehicle.camera.VehicleCameraState;
import app.jne.vehicle.recording.DashcamSegmenter;
import app.jne.vehicle.recording.DashcamState;
import app.jne.vehicle.sentry.SentryPreEventBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The public methods post their work to the handler thread; only triggerEvent and the getters read
 * state straight from the calling thread.
 */
public final class DashcamEngine {
    /**
     * Every callback is made on the engine's handler thread, from segment, motion and state
     * changes.
     */
    public interface Listener {
        void segmentStarted(String id, File file, long startMs);
        void segmentClosed(String id, File file, long startMs, long endMs, long size, boolean valid, String codec);
        void motion(int cell, int percent);
        void state(String value, String reason);
    }
    /**
     * Asked once per frame with burn-in on; a null or empty line adds nothing after the date.
     */
    public interface Overlay { String line(); }
    /** An encoded sample, timed in microseconds of System.nanoTime. */
    private record Packet(boolean video, byte[] data, long us, boolean key) {}

    private static final VehicleCameraFrameDistributor.Consumer RECORDER = VehicleCameraFrameDistributor.Consumer.RECORDER;
    private final BydAvmCamera oem;
    private final Listener listener;
    private final Overlay overlay;
    private final AudioCaptureHub audioHub;
    private final Handler handler;
    /** Frames waiting for an encoder input buffer; the oldest go first when it falls behind. */
    private final VehicleCameraFrameDistributor lane = new VehicleCameraFrameDistributor();
    /**
     * In event mode holds the encoded packets not yet written, with ringBytes as their total size;
     * trimming keeps a key frame at its front.
     */
    private final ArrayDeque<Packet> ring = new ArrayDeque<>();
    /**
     * info receives codec output metadata and sample carries muxer input; both are reused because
     * only the handler thread touches them.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(), sample = new MediaCodec.BufferInfo();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat stamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT);
    private final AudioCaptureHub.Sink sink;

    /**
     * Checked before a session starts and before each segment file opens; false ends recording
     * with NO_SPACE.
     */
    private volatile BooleanSupplier guard = () -> true;
    private volatile CaptureSettings settings = CaptureSettings.defaults();
    private volatile boolean motionOn;
    /**
     * The motion threshold is 30 − 2 × sensitivity: 20 at 5 and 10 at 10.
     */
    private volatile int sensitivity = 5, motionMinMs = 500;
    /**
     * Four grid positions of 48 cells each, replaced whole by setMotionMasks.
     */
    private volatile boolean[][] masks = new boolean[4][48];
    /** Set by configureEvents and taken by the next start, so a start without it records continuously. */
    private volatile SentryPreEventBuffer window;
    /**
     * Non-null for the running session turns on event-only recording; a start with no window sets
     * it to null.
     */
    private volatile SentryPreEventBuffer events;
    /**
     * saving is set by triggerEvent and cleared when the clip passes eventUntil or the session
     * ends.
     */
    private volatile boolean running, saving;
    private volatile String state = "OFF", folder = "";
    /**
     * recordChannel 0 is the 2×2 grid; view() only splits stills of that channel.
     */
    private volatile int width, height, recordChannel;
    private volatile long frames;
    public volatile long lastFrameAt;
    /**
     * A 960×540 copy of the last frame with the overlay, replaced at most every 100 ms and dropped
     * by end().
     */
    private volatile Bitmap still;

    /**
     * camera and writer move only through cam() and writer(), which ignore a step the state does
     * not allow.
     */
    private VehicleCameraState camera = VehicleCameraState.IDLE;
    private DashcamState writer = DashcamState.STOPPED;
    private DashcamSegmenter segmenter = new DashcamSegmenter();
    private VehicleCameraEncoder format;
    private String codec = "";
    private MediaCodec video, audio;
    private MediaFormat videoFormat, audioFormat;
    private AudioSampleClock clock;
    private ImageReader reader;
    private Bitmap frame;
    private Canvas canvas;
    private int[] argb;
    private boolean burnIn, cut;
    private File directory, segmentFile;
    private MediaMuxer muxer;
    private int videoTrack, audioTrack;
    private String segmentId;
    /**
     * lastInput, lastSync and eventUntil are microseconds of System.nanoTime, like packet times;
     * segmentStart, startedAt, lastStill, lastAnalysis and motionSince are wall-clock
     * milliseconds.
     */
    private long segmentStart, segmentBytes, startedAt, ringBytes, eventUntil, lastInput, lastSync, lastStill, lastAnalysis, motionSince;
    /**
     * The previous 64×48 luma image; null until the first analysis and after end().
     */
    private byte[] luma;
    private Surface preview;
    private int previewChannel;

    /**
     * Every camera, codec and muxer step runs on the jne-dashcam thread started here.
     */
    public DashcamEngine(BydAvmCamera oem, Listener listener, Overlay overlay, AudioCaptureHub audioHub) {
        this.oem = oem; this.listener = listener; this.overlay = overlay; this.audioHub = audioHub;
        HandlerThread thread = new HandlerThread("jne-dashcam");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The hub reuses its buffer, so each chunk is copied before it crosses threads.
        sink = (pcm, read) -> { byte[] copy = Arrays.copyOf(pcm, read); handler.post(() -> audio(copy)); };
        // RECORDER is the only consumer attached to the lane, so encode() drains every frame it
        // publishes.
        lane.attach(RECORDER);
        text.setColor(Color.WHITE);
        text.setShadowLayer(3, 1, 1, Color.BLACK);
    }

    public void setStorageGuard(BooleanSupplier value) { guard = value; }
    /** Applies from the next start. */
    public void configure(CaptureSettings value) { settings = value; }
    public void setMotion(boolean enabled, int value, int minMs) { motionOn = enabled; sensitivity = value; motionMinMs = minMs; }
    /** masks[position][row * 8 + column], true to ignore that cell. */
    public void setMotionMasks(boolean[][] value) { masks = value; }
    public void configureEvents(int preSeconds, int postSeconds) {
        window = new SentryPreEventBuffer(preSeconds, postSeconds, SentryPreEventBuffer.DEFAULT_MAX_BYTES, true);
    }
    /**
     * Returns at once; the outcome arrives through Listener.state once begin has run on the
     * handler.
     */
    public void start(File root, String name, boolean withAudio, int segmentSeconds) { handler.post(() -> begin(root, name, withAudio, segmentSeconds)); }
    /**
     * After the session ends the state reads PREVIEW while a preview surface is still attached,
     * otherwise OFF.
     */
    public void stop() { handler.post(() -> { end(DashcamState.STOPPING); state(preview != null ? "PREVIEW" : "OFF", ""); }); }
    public boolean recording() { return running && "RECORDING".equals(state); }
    /** Closes the current segment at the next key frame, which is asked for at once. */
    public void cutSegment() { handler.post(() -> { cut = running; lastSync = 0; }); }
    public String folder() { return folder; }
    public void attachPreview(Surface surface, int w, int h, int channel) { handler.post(() -> showPreview(surface, w, h, channel)); }
    /**
     * Only changes size while not recording, since a recording keeps the size begin set.
     */
    public void setPreviewSize(int w, int h) { handler.post(() -> { if (!running && preview != null) oem.setPreviewSize(w, h); }); }
    public void detachPreview() { handler.post(this::hidePreview); }
    /**
     * A shown preview moves to the new channel only when it differs, and start() is called again
     * because attaching stops the camera.
     */
    public void setPreviewChannel(int channel) {
        handler.post(() -> {
            if (preview != null && channel != previewChannel) {
                oem.detach(preview, previewChannel);
                oem.attach(preview, channel);
                oem.start();
            }
            previewChannel = channel;
        });
    }
    public int recordWidth() { return width; }
    public int recordHeight() { return height; }
    public long frames() { return frames; }
    public boolean savingEvent() { return saving; }

    /** Extends the running event clip, or opens one with the buffered pre-event seconds. */
    public void triggerEvent() {
        SentryPreEventBuffer current = events;
        if (!running || current == null) return;
        saving = true;
        long at = System.nanoTime() / 1000;
        handler.post(() -> {
            eventUntil = Math.max(eventUntil, at + current.postSeconds * 1_000_000L);
            // Writes the ring at once when no clip is open and both formats are known; otherwise
            // the next packet does it.
            if (running && muxer == null && ready()) flush();
        });
    }

    /** JPEG of the last recorded frame: the grid for 0, one camera for 1 to 4. */
    public byte[] remoteFrame(int camera) {
        Bitmap image = view(camera);
        if (image == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 70, out);
        return out.toByteArray();
    }

    /** The same view as RGBA rows, bottom row first, scaled to w × h. */
    public ByteBuffer remoteRgba(int channel, int w, int h) {
        Bitmap image = view(channel);
        if (image == null) return null;
        Matrix flip = new Matrix();
        flip.setScale(1, -1);
        Bitmap rows = Bitmap.createBitmap(Bitmap.createScaledBitmap(image, w, h, true), 0, 0, w, h, flip, false);
        ByteBuffer out = ByteBuffer.allocateDirect(w * h * 4);
        rows.copyPixelsToBuffer(out);
        ((Buffer) out).rewind();
        return out;
    }

    private Bitmap view(int camera) {
        Bitmap image = still;
        if (image == null || camera == 0 || recordChannel != 0) return image;
        // The grid puts camera channels 2, 1 over 4, 3, the positions CaptureSettings.channel()
        // gives CAMERA_1 to CAMERA_4.
        int position = (camera - 1) ^ 1, w = image.getWidth() / 2, h = image.getHeight() / 2;
        // The grid is cut into quarters: camera 1 gives position 1 (top right), 2 gives 0 (top
        // left), 3 gives 3 and 4 gives 2 (bottom row).
        return Bitmap.createBitmap(image, position % 2 * w, position / 2 * h, w, h);
    }

    /**
     * Checks storage, space and the camera, then sets up encoders, bitmaps and the reader before
     * attaching it; every failure goes through fail(), which releases what was already set up.
     */
    private void begin(File root, String name, boolean withAudio, int segmentSeconds) {
        if (running) return;
        // The event window belongs to this start only; the next start records continuously unless
        // configureEvents runs again.
        events = window; window = null; folder = name;
        CaptureSettings s = settings;
        writer(DashcamState.STARTING);
        directory = root == null ? null : new File(root, name);
        if (directory == null || !(directory.isDirectory() || directory.mkdirs()) || !directory.canWrite()) { fail("NO_STORAGE", "Armazenamento indisponível"); return; }
        if (!guard.getAsBoolean()) { fail("NO_SPACE", error(VehicleCameraError.Kind.STORAGE_ERROR)); return; }
        if (!open()) { fail("UNAVAILABLE", problem()); return; }
        oem.setPreviewSize(s.width(), s.height());
        int[] size = oem.previewSize();
        // HEVC when asked for, or for AUTO when an H.265 encoder exists for the requested size;
        // any other setting gives AVC.
        boolean hevc = "HEVC".equals(s.codec()) || "AUTO".equals(s.codec()) && new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findEncoderForFormat(MediaFormat.createVideoFormat(VehicleCameraEncoder.MIME_H265, s.width(), s.height())) != null;
        // Uses the size the camera reports after setPreviewSize, falling back to the requested
        // size when it reports none.
        format = new VehicleCameraEncoder(hevc ? VehicleCameraEncoder.MIME_H265 : VehicleCameraEncoder.MIME_H264,
                size == null ? s.width() : size[0], size == null ? s.height() : size[1], s.fps(), s.bitrate());
        codec = format.isHevc() ? "HEVC" : "AVC";
        try {
            MediaFormat v = MediaFormat.createVideoFormat(format.mime, format.width, format.height);
            // The semi-planar YUV 4:2:0 input matches the NV12 layout encode() produces.
            v.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            v.setInteger(MediaFormat.KEY_BIT_RATE, format.bitrate);
            v.setInteger(MediaFormat.KEY_FRAME_RATE, format.fps);
            v.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VehicleCameraEncoder.KEYFRAME_INTERVAL_SECONDS);
            video = MediaCodec.createEncoderByType(format.mime);
            video.configure(v, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            video.start();
        } catch (IOException | RuntimeException e) { fail("ERROR", error(VehicleCameraError.Kind.ENCODER_UNAVAILABLE)); return; }
        if (withAudio) try {
            // Mono AAC-LC at 44.1 kHz and 64 kbit/s.
            MediaFormat a = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
            a.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            a.setInteger(MediaFormat.KEY_BIT_RATE, 64_000);
            audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audio.configure(a, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audio.start();
            // The audio clock starts from the same microsecond base as the video timestamps, so
            // both tracks share one time line.
            clock = new AudioSampleClock(System.nanoTime() / 1000, 44100, 1);
            audioHub.subscribe(sink);
        } catch (IOException | RuntimeException noMicrophone) {
            // Without a microphone or an AAC encoder the segments are video only.
            release(audio); audio = null;
        }
        width = format.width; height = format.height; recordChannel = s.channel(); burnIn = s.overlay();
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frame);
        argb = new int[width * height];
        // The reader holds up to 3 RGBA images; image() closes each one so slots are freed.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
        reader.setOnImageAvailableListener(this::image, handler);
        if (!oem.attach(reader.getSurface(), recordChannel) || !oem.start()) { fail("ERROR", problem()); return; }
        // segmentSeconds is turned into milliseconds for the segmenter.
        segmenter = new DashcamSegmenter(segmentSeconds * 1000L, DashcamSegmenter.DEFAULT_MAX_SEGMENT_BYTES);
        cam(VehicleCameraState.STREAMING); cam(VehicleCameraState.RECORDING); writer(DashcamState.RECORDING);
        // lastSync = 0 makes the first encoded frame a key frame request.
        running = true; cut = false; startedAt = System.currentTimeMillis(); lastInput = lastSync = eventUntil = 0;
        state("RECORDING", "Câmeras OEM " + width + "×" + height + " · " + codec + (events != null ? " · somente eventos" : ""));
        handler.postDelayed(watchdog, 1_000);
    }

    /** Reports NO_FRAMES after 5 s without a frame; the next frame reports RECORDING again. */
    private final Runnable watchdog = new Runnable() {
        public void run() {
            if (!running) return;
            // The 5 s grace counts from the start until a frame arrives: a last frame at 10000 ms
            // reports NO_FRAMES at the first check after 15000 ms.
            if (System.currentTimeMillis() - Math.max(lastFrameAt, startedAt) > 5_000 && !"NO_FRAMES".equals(state))
                state("NO_FRAMES", "As câmeras não enviam imagem");
            handler.postDelayed(this, 1_000);
        }
    };

    private void fail(String value, String reason) { end(DashcamState.ERROR); state(value, reason); }

    /** Ends the session; the camera stays open only for an attached preview. */
    private void end(DashcamState next) {
        handler.removeCallbacks(watchdog);
        running = false; saving = false; eventUntil = 0;
        writer(next);
        if (segmenter.mustFinalize(writer)) closeSegment();
        audioHub.unsubscribe(sink);
        release(video); release(audio); video = audio = null; videoFormat = audioFormat = null;
        if (reader != null) { oem.detach(reader.getSurface(), recordChannel); reader.close(); reader = null; }
        lane.clear(); ring.clear(); ringBytes = 0; luma = null; motionSince = 0; still = null;
        writer(DashcamState.STOPPED);
        // With a preview attached the camera is restarted for it; otherwise it is closed back to
        // IDLE.
        if (preview != null && oem.start()) cam(VehicleCameraState.STREAMING); else closeCamera();
    }

    /**
     * While recording the camera is already open and sized, so only the surface is added.
     */
    private void showPreview(Surface surface, int w, int h, int channel) {
        if (!running) {
            if (!open()) { state("UNAVAILABLE", problem()); return; }
            oem.setPreviewSize(w, h);
        }
        boolean shown = oem.attach(surface, channel);
        // Attaching stops the camera, which then restarts with every surface it holds.
        if (oem.start() && shown) {
            preview = surface; previewChannel = channel;
            if (!running) { cam(VehicleCameraState.STREAMING); state("PREVIEW", ""); }
        } else if (!running) { closeCamera(); state("ERROR", problem()); }
    }

    private void hidePreview() {
        if (preview == null) return;
        oem.detach(preview, previewChannel);
        preview = null;
        if (running) oem.start();
        else { closeCamera(); state("OFF", ""); }
    }

    /**
     * Any state other than IDLE counts as already open.
     */
    private boolean open() {
        if (camera != VehicleCameraState.IDLE) return true;
        cam(VehicleCameraState.OPENING);
        if (oem.open()) return true;
        cam(VehicleCameraState.ERROR);
        closeCamera();
        return false;
    }

    private void closeCamera() {
        // Only states that need it are stopped and closed; the camera always ends IDLE.
        if (camera.requiresRelease()) { cam(VehicleCameraState.STOPPING); oem.close(); cam(VehicleCameraState.CLOSED); }
        cam(VehicleCameraState.IDLE);
    }

    /**
     * Runs on the handler thread; the order is pixel copy, motion, burn-in, still, then encoding.
     */
    private void image(ImageReader source) {
        try (Image image = source.acquireNextImage()) {
            if (image == null || !running || !camera.acceptsFrames()) return;
            long now = System.currentTimeMillis(), us = System.nanoTime() / 1000;
            frames++; lastFrameAt = now;
            if ("NO_FRAMES".equals(state)) state("RECORDING", "");
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer pixels = plane.getBuffer();
            // The reader's rows may be padded: with width 1280 a row is 5120 bytes, and a stride
            // of 5632 makes each row copy skip 512 padding bytes. The limit is set before the
            // position so the position never exceeds it.
            int row = width * 4, stride = plane.getRowStride();
            if (stride != row) {
                ByteBuffer tight = ByteBuffer.allocate(row * height);
                for (int y = 0; y < height; y++) {
                    ((Buffer) pixels).limit(y * stride + row);
                    ((Buffer) pixels).position(y * stride);
                    tight.put(pixels);
                }
                ((Buffer) tight).rewind();
                pixels = tight;
            }
            frame.copyPixelsFromBuffer(pixels);
            // Motion is judged before the burnt-in clock, whose digits change every second.
            if (motionOn && now - lastAnalysis >= 250) { lastAnalysis = now; motion(now); }
            if (burnIn) {
                String line = overlay == null ? "" : overlay.line();
                text.setTextSize(height / 30f);
                // Text height is 1/30 of the frame with a baseline at 39/40: at 1080 rows, 36 px
                // text at x 27, baseline 1053.
                canvas.drawText(stamp.format(new Date(now)) + (line == null || line.isEmpty() ? "" : "  " + line), height / 40f, height * 39 / 40f, text);
            }
            if (now - lastStill >= 100) { lastStill = now; still = Bitmap.createScaledBitmap(frame, 960, 540, true); }
            // Frames are encoded no closer than 90% of the frame period: 30000 µs at 30 fps, so
            // slightly early frames pass while a faster camera is thinned.
            if (us - lastInput >= 900_000L / format.fps) { lastInput = us; encode(us); }
        } catch (RuntimeException e) {
            // Any frame failure ends the session with the exception's class name.
            if (running) fail("ERROR", "frame_" + e.getClass().getSimpleName());
        }
    }

    /**
     * Each of the four grid positions holds 8 × 6 cells. A cell moves by the Camera2 rule: a mean
     * luma change above the threshold (20 at sensitivity 5) that is not one uniform shift. Motion is
     * reported for the strongest unmasked cell once it has lasted motionMinMs, then again after as
     * long.
     */
    private void motion(long now) {
        // At 64×48 each grid position is 32×24 pixels and each cell 4×4, so a cell holds 16
        // pixels, the divisor below.
        int[] px = new int[64 * 48];
        Bitmap.createScaledBitmap(frame, 64, 48, true).getPixels(px, 0, 64, 0, 0, 64, 48);
        byte[] y = new byte[px.length], before = luma;
        // Luma weights 77, 150 and 29 sum to 256, so the shift by 8 gives 0 to 255.
        for (int i = 0; i < px.length; i++) y[i] = (byte) ((77 * (px[i] >> 16 & 255) + 150 * (px[i] >> 8 & 255) + 29 * (px[i] & 255)) >> 8);
        luma = y;
        // The first call only stores a baseline.
        if (before == null) return;
        long[] sum = new long[192], signed = new long[192];
        for (int i = 0; i < y.length; i++) {
            // x = 40, r = 30 lies in position 1 × 2 + 1 = 3, cell row 6 / 4 = 1 and column 8 / 4 =
            // 2, so cell 3 × 48 + 8 + 2 = 154.
            int x = i % 64, r = i / 64, cell = (r / 24 * 2 + x / 32) * 48 + r % 24 / 4 * 8 + x % 32 / 4;
            int d = (y[i] & 255) - (before[i] & 255);
            sum[cell] += Math.abs(d); signed[cell] += d;
        }
        boolean[][] ignored = masks;
        // The threshold rises to each passing cell's mean, so best ends as the strongest; a cell
        // whose signed sum reaches 90% of its absolute sum changed in one direction only and is
        // skipped.
        int best = -1, mean = 30 - 2 * sensitivity;
        for (int c = 0; c < 192; c++)
            if (!ignored[c / 48][c % 48] && sum[c] / 16 > mean && Math.abs(signed[c]) < sum[c] * .9) { best = c; mean = (int) (sum[c] / 16); }
        if (best < 0) { motionSince = 0; return; }
        if (motionSince == 0) motionSince = now;
        else if (now - motionSince >= motionMinMs) { motionSince = now; listener.motion(best, mean * 100 / 255); }
    }

    /**
     * Converts the frame to NV12 with the BT.601 limited-range formulas: a full Y plane, then one
     * interleaved U, V pair per 2×2 block; 1280×720 gives 1382400 bytes.
     */
    private void encode(long us) {
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv12 = new byte[width * height * 3 / 2];
        for (int y = 0, i = 0, uv = width * height; y < height; y++)
            for (int x = 0; x < width; x++, i++) {
                int r = argb[i] >> 16 & 255, g = argb[i] >> 8 & 255, b = argb[i] & 255;
                nv12[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int j = uv + y / 2 * width + x;
                    nv12[j] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    nv12[j + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        // A key frame is asked for every KEYFRAME_INTERVAL_SECONDS and at a cut, so that segments
        // and the event ring can open on one.
        boolean key = us - lastSync >= VehicleCameraEncoder.KEYFRAME_INTERVAL_SECONDS * 1_000_000L;
        if (key) lastSync = us;
        lane.publish(new VehicleCameraFrameDistributor.Frame(nv12, width, height, us, key));
        // Feeds queued frames while the encoder has free input buffers, without waiting; the rest
        // stay in the lane for the next frame.
        for (int index; lane.depth(RECORDER) > 0 && (index = video.dequeueInputBuffer(0)) >= 0; ) {
            VehicleCameraFrameDistributor.Frame next = lane.poll(RECORDER);
            // The sync request is set just before its frame is queued, so the encoder makes that
            // frame a key frame.
            if (next.keyFrame) {
                Bundle sync = new Bundle();
                sync.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                video.setParameters(sync);
            }
            video.getInputBuffer(index).put(next.data);
            video.queueInputBuffer(index, 0, next.data.length, next.timestampUs, next.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
        drain(video, true);
    }

    private void audio(byte[] pcm) {
        if (!running || audio == null) return;
        try {
            // Waits up to 10 ms per input buffer; when none is free the rest of the chunk is
            // dropped.
            for (int offset = 0, index; offset < pcm.length && (index = audio.dequeueInputBuffer(10_000)) >= 0; ) {
                ByteBuffer input = audio.getInputBuffer(index);
                // The count is rounded down to an even number of bytes: 4095 becomes 4094.
                int n = Math.min(input.remaining(), pcm.length - offset) & ~1;
                input.put(pcm, offset, n);
                audio.queueInputBuffer(index, 0, n, clock.timestampFor(n), 0);
                offset += n;
            }
            drain(audio, false);
        } catch (RuntimeException e) {
            if (running) fail("ERROR", "audio_" + e.getClass().getSimpleName());
        }
    }

    /**
     * Drains without waiting until the codec has no output; the format-changed signal stores the
     * track format the muxer needs.
     */
    private void drain(MediaCodec codec, boolean isVideo) {
        for (int index; running && (index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (isVideo) videoFormat = codec.getOutputFormat(); else audioFormat = codec.getOutputFormat();
            }
            if (index < 0) continue;
            // Codec config buffers are skipped; the muxer takes that data from the stored format.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                // The data is copied because the output buffer goes back to the codec right after.
                byte[] data = new byte[info.size];
                ByteBuffer out = codec.getOutputBuffer(index);
                ((Buffer) out).position(info.offset);
                out.get(data);
                packet(new Packet(isVideo, data, info.presentationTimeUs, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0));
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    /** Segments wait for the audio format, so that every one carries both tracks. */
    private boolean ready() { return videoFormat != null && (audio == null || audioFormat != null); }

    /**
     * Rotation is checked first, then the packet goes to continuous writing or to the event ring.
     */
    private void packet(Packet p) {
        boolean key = p.video && p.key;
        // Rotation happens only on a video key frame, so each new segment opens with one.
        if (muxer != null && key && (cut || segmenter.shouldRotate(segmentStart, System.currentTimeMillis(), segmentBytes, true))) {
            writer(DashcamState.ROTATING_SEGMENT); closeSegment(); writer(DashcamState.RECORDING);
        }
        SentryPreEventBuffer current = events;
        if (current == null) {
            // In continuous mode packets before the first key frame with both formats known are
            // dropped.
            if (muxer == null && key && ready()) open(p.us);
            if (muxer != null) write(p);
            return;
        }
        // The event clip closes at the first video packet at or past eventUntil.
        if (muxer != null && p.video && p.us >= eventUntil) { closeSegment(); eventUntil = 0; saving = false; }
        if (muxer != null) { write(p); return; }
        ring.add(p);
        ringBytes += p.data.length;
        // from is the earliest time the ring must cover; an unsupported window keeps no pre-event
        // seconds.
        long from = p.us - (current.isSupported() ? current.preSeconds : 0) * 1_000_000L;
        // Whole key-frame groups leave the front while the next group still covers the pre-event
        // seconds, or while the ring passes its byte cap; the ring always opens on a key frame.
        while (true) {
            Packet next = null;
            // next is the second key frame in the ring. With key frames at 0, 2 and 4 s, a packet
            // at 13 s and 10 pre-event seconds, from is 3 s: the group at 0 s leaves because 2 s ≤
            // 3 s, then 4 s > 3 s stops, so the ring starts at 2 s.
            for (Packet q : ring) if (q != ring.peekFirst() && q.video && q.key) { next = q; break; }
            if (next == null || next.us > from && ringBytes <= current.maxBufferBytes) break;
            while (ring.peekFirst() != next) ringBytes -= ring.pollFirst().data.length;
        }
        while (!ring.isEmpty() && !(ring.peekFirst().video && ring.peekFirst().key)) ringBytes -= ring.pollFirst().data.length;
        // Writes the ring once an event is pending and both formats are known.
        if (eventUntil > 0 && ready()) flush();
    }

    /**
     * When the segment cannot open, the ring is kept and nothing is written.
     */
    private void flush() {
        Packet first = ring.peekFirst();
        if (first == null || !open(first.us)) return;
        for (Packet p : ring) write(p);
        ring.clear(); ringBytes = 0;
    }

    private boolean open(long firstUs) {
        if (!guard.getAsBoolean()) {
            // Torn down after this drain returns, since the codec is still in use.
            running = false;
            // fail is posted rather than called, since end() would release the codec this drain is
            // still reading.
            handler.post(() -> fail("NO_SPACE", error(VehicleCameraError.Kind.STORAGE_ERROR)));
            return false;
        }
        segmentId = UUID.randomUUID().toString();
        segmentFile = new File(directory, segmentId + ".mp4.part");
        // The segment starts at its first sample, which the pre-event seconds put before now.
        segmentStart = System.currentTimeMillis() - (System.nanoTime() / 1000 - firstUs) / 1000;
        try {
            MediaMuxer m = new MediaMuxer(segmentFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoTrack = m.addTrack(videoFormat);
            // Without an audio format audioTrack is −1, and write() skips audio packets.
            audioTrack = audioFormat == null ? -1 : m.addTrack(audioFormat);
            m.start();
            muxer = m;
        } catch (IOException e) { throw new UncheckedIOException(e); }
        // Clearing cut satisfies a pending cutSegment with this new segment.
        segmentBytes = 0; cut = false;
        listener.segmentStarted(segmentId, segmentFile, segmentStart);
        return true;
    }

    private void write(Packet p) {
        int track = p.video ? videoTrack : audioTrack;
        if (track < 0) return;
        sample.set(0, p.data.length, p.us, p.key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        muxer.writeSampleData(track, ByteBuffer.wrap(p.data), sample);
        segmentBytes += p.data.length;
    }

    /** Finishes the file under its final name, <id>.mp4, and reports it. */
    private void closeSegment() {
        MediaMuxer m = muxer;
        if (m == null) return;
        muxer = null;
        boolean finished = true;
        // A failed stop only marks the segment invalid; the muxer is released either way.
        try { m.stop(); } catch (RuntimeException e) { finished = false; } finally { m.release(); }
        File done = new File(directory, segmentId + ".mp4");
        // If the rename fails the segment is reported under its .part name.
        File file = segmentFile.renameTo(done) ? done : segmentFile;
        // A segment is valid only when stop succeeded and CameraPipeline.validate accepts the
        // file.
        listener.segmentClosed(segmentId, file, segmentStart, System.currentTimeMillis(), file.length(), finished && CameraPipeline.validate(file), codec);
    }

    private static void release(MediaCodec codec) {
        if (codec == null) return;
        try { codec.stop(); } catch (RuntimeException ignored) {}
        codec.release();
    }

    private void cam(VehicleCameraState next) { if (camera.canTransitionTo(next)) camera = next; }
    private void writer(DashcamState next) { if (writer.canTransitionTo(next)) writer = next; }
    /**
     * The listener is called on the thread that changes the state.
     */
    private void state(String value, String reason) { state = value; listener.state(value, reason); }
    private static String error(VehicleCameraError.Kind kind) { return new VehicleCameraError(kind, "").message(); }

    /** The camera's last error in the user's words. */
    private String problem() {
        // Two known codes map to their own errors; any other code, null included, reports a
        // surface error.
        String code = oem.lastError;
        return error("camera_not_installed".equals(code) ? VehicleCameraError.Kind.CLASS_NOT_VISIBLE
                : "camera_unavailable_on_unit".equals(code) ? VehicleCameraError.Kind.NO_CAMERA_FOUND
                : VehicleCameraError.Kind.SURFACE_ERROR);
    }
}
