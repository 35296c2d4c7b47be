/*
 * Runs one of two recording sources: an OEM source handed to the dashcam engine, or a Camera2 path
 * that opens a camera, records MP4 segments with MediaRecorder and samples small YUV frames for
 * preview and motion. All Camera2 state is touched only on the single handler thread, so public
 * entry points post their work there. An epoch counter ties each camera open to its callbacks:
 * openCamera2 takes a token and closeSegment bumps the epoch, so callbacks from an older open
 * close their object and return. Segments rotate when the delayed rotate task closes the current
 * file and reopens the camera, and the store sees mediaStart on session start and mediaClose on
 * close.
 */
package app.jne.sentry;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.UUID;

/** Owns real camera frames and JNE-controlled MP4 segments. */
public final class CameraPipeline {
    /**
     * Camera2 frames reach frame at most every 250 ms, and motion fires after 1.5 s of sustained
     * change; state carries either this class's status or the dashcam engine's.
     */
    public interface Listener { void frame(Bitmap frame, long timestamp); void state(String state, String reason); void segmentClosed(); void motion(); }
    public static final String SOURCE_CAMERA2 = "CAMERA2", SOURCE_OEM = "OEM";
    private static final long SEGMENT_MS = 60_000L;
    private final Context context;
    private final SentryStore store;
    private final Listener listener;
    final AudioCaptureHub audioHub;
    private final HandlerThread thread = new HandlerThread("jne-camera");
    private final Handler handler;
    public final BydAvmCamera oem;
    public final DashcamEngine dashcam;
    /**
     * Whether the pipeline should be running; start refuses to run while it is set, and stop and
     * every failure path clear it, which turns pending rotate and callbacks into no-ops.
     */
    private boolean wanted;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private MediaRecorder recorder;
    private ImageReader reader;
    private File output;
    private File storageRoot;
    private String storageFolder = "Dashcam", mediaId;
    /**
     * Wall-clock start of the current Camera2 segment, handed to the store when the session starts
     * recording.
     */
    private long started;
    /**
     * Generation counter raised by every openCamera2 and closeSegment; callbacks compare their
     * captured token against it.
     */
    private long epoch;
    /**
     * Delay before the rotate task cuts the segment; mediaStorage may replace the requested value.
     */
    private int segmentSeconds = 60;
    private CaptureSettings settings = CaptureSettings.defaults();
    private String cameraId;
    private String source = SOURCE_OEM;
    /**
     * Luma of the last sampled frame, kept only for the motion diff and cleared on every close.
     */
    private byte[] previous;
    /**
     * elapsedRealtime at which the current run of moving frames began, or 0 when none is running.
     */
    private long motionSince;
    private boolean withAudio = true;
    /**
     * True only from a successful recorder.start until closeSegment, and only for the Camera2
     * path.
     */
    private boolean recording;
    private int channel;
    private long lastPreview;
    private MediaStorage mediaStorage;

    /**
     * Volatile because these are written on the handler or engine threads and read from elsewhere.
     */
    public volatile long frameCount, lastFrameAt;
    public volatile int width, height, lastMotionCell = -1, lastMotionPercent;
    public volatile int effectiveFps;
    /** CONTROL_AE_TARGET_FPS_RANGE chosen from the camera's reported ranges, or null when none is usable. */
    private Range<Integer> sourceRate;
    public volatile Bitmap preview;
    public volatile String state = "OFF", reason = "", activeSource = "";

    /**
     * The handler thread is started before anything can post to it; the dashcam listener forwards
     * engine segments to the store the same way the Camera2 path does.
     */
    public CameraPipeline(Context context, SentryStore store, Listener listener, DashcamEngine.Overlay overlay) {
        this.audioHub = new AudioCaptureHub(context);
        this.context = context; this.store = store; this.listener = listener;
        thread.start(); handler = new Handler(thread.getLooper());
        oem = new BydAvmCamera(context);
        dashcam = new DashcamEngine(oem, new DashcamEngine.Listener() {
            public void segmentStarted(String id, File file, long start) { CameraPipeline.this.store.mediaStart(id, file, start, "oem-grid"); }
            public void segmentClosed(String id, File file, long start, long end, long size, boolean valid, String codec) {
                CameraPipeline.this.store.mediaFinish(id, file, end, size, valid);
                if (valid) MediaThumbnails.prepare(CameraPipeline.this.context, id);
                CameraPipeline.this.listener.segmentClosed();
            }
            public void motion(int cell, int percent) { CameraPipeline.this.lastMotionCell = cell; CameraPipeline.this.lastMotionPercent = percent; CameraPipeline.this.listener.motion(); }
            // While the OEM source is recording, width and height mirror the engine's record size.
            public void state(String value, String reason) { if (SOURCE_OEM.equals(CameraPipeline.this.activeSource) && CameraPipeline.this.recording()) {
                CameraPipeline.this.width = CameraPipeline.this.dashcam.recordWidth();
                CameraPipeline.this.height = CameraPipeline.this.dashcam.recordHeight();
            }
                // Terminal engine states clear wanted on the handler thread, so a later start is
                // accepted again.
                if (java.util.Set.of("ERROR","NO_SPACE","NO_STORAGE","UNAVAILABLE").contains(value)) handler.post(() -> wanted = false);
                // Engine state reaches the public fields only for the OEM source or a PREVIEW
                // state, so it does not overwrite Camera2 status.
                if (SOURCE_OEM.equals(CameraPipeline.this.activeSource) || "PREVIEW".equals(value)) { CameraPipeline.this.state = value; CameraPipeline.this.reason = reason; CameraPipeline.this.listener.state(value, reason); } }
        }, overlay, audioHub);
    }

    /**
     * The guard lambda reads mediaStorage, root, settings and segment length at each call, so
     * later changes are seen by the engine.
     */
    public void setStorage(MediaStorage storage){ mediaStorage=storage; dashcam.setStorageGuard(()->mediaStorage.room(storageRoot, settings, segmentSeconds, withAudio)); }
    /**
     * For Camera2 the new settings apply from the next openCamera2, that is, the next rotation or
     * start.
     */
    public void configureCapture(CaptureSettings requested){ settings=requested; dashcam.configure(requested); }

    public CameraPipeline(Context context, SentryStore store, Listener listener) {
        this(context, store, listener, null);
    }

    public void configureStorage(File root, String folder, boolean audio) {
        configureStorage(root, folder, audio, 60);
    }

    public void configureStorage(File root, String folder, boolean audio, int seconds) {
        // Segment length comes from mediaStorage only if setStorage ran first; otherwise the
        // requested seconds are kept as given.
        storageRoot = root; storageFolder = folder; withAudio = audio; segmentSeconds = mediaStorage == null ? seconds : mediaStorage.segmentSeconds(settings, seconds, audio);
    }
    public void motion(boolean enabled, int sensitivity, int duration){ dashcam.setMotion(enabled,sensitivity,duration); }
    public String folder(){ return dashcam.folder(); }

    private void status(String value, String why) { state = value; reason = why; listener.state(value, why); }

    public void start(String preferredSource, String localId) {
        // A start while already wanted is ignored, so a different source or camera needs stop
        // first; a non-numeric id leaves channel at 0.
        handler.post(() -> { if (wanted) return; wanted = true; source = preferredSource;
            cameraId = localId; try { channel = Integer.parseInt(localId); } catch (Exception ignored) { channel = 0; } if (SOURCE_OEM.equals(source)) { activeSource = SOURCE_OEM; dashcam.start(storageRoot, storageFolder, withAudio, segmentSeconds); }
            else openCamera2(); });
    }
    /** Starts the Android Camera2 source. */
    public void start(String localId) { start(SOURCE_CAMERA2, localId); }
    /**
     * For Camera2, closeSegment finalizes the file before status turns OFF.
     */
    public void stop() { handler.post(() -> { wanted = false; if(SOURCE_OEM.equals(activeSource)) dashcam.stop(); else { closeSegment(true); status("OFF", ""); } }); }
    public boolean recording(){ return recording || dashcam.recording(); }
    /**
     * For Camera2 this runs rotate at once; closeSegment then removes the pending delayed rotate,
     * so the timer restarts with the new segment.
     */
    public void cutSegment(){ if(SOURCE_OEM.equals(activeSource)) dashcam.cutSegment(); else handler.post(()->{ if(wanted) rotate.run(); }); }
    public void attachPreview(Surface surface, int width, int height) { dashcam.attachPreview(surface, width, height, channel); }
    public void attachPreview(Surface surface) { attachPreview(surface, 1280, 720); }
    public void previewSize(int width, int height){ dashcam.setPreviewSize(width,height); }
    public void detachPreview() { dashcam.detachPreview(); }
    /**
     * Also changes the camera id that the next Camera2 open will use.
     */
    public void setChannel(int value){ channel=value; cameraId=String.valueOf(value); dashcam.setPreviewChannel(value); }
    public int channel(){ return channel; }

    @SuppressLint("MissingPermission")
    private void openCamera2() {
        if (!wanted) return;
        // Every callback below captures this token and is ignored once a later open or close has
        // moved the epoch.
        final long token = ++epoch;
        activeSource = SOURCE_CAMERA2;
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            wanted = false; status("NO_PERMISSION", "Permita o acesso à câmera"); return;
        }
        try {
            CameraManager manager = context.getSystemService(CameraManager.class);
            CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) throw new IOException("Formatos de câmera indisponíveis");
            // Collect the AE target fps ranges the camera reports; CameraRate picks one for the request.
            android.util.Range<Integer>[] ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // Ranges become plain {lower, upper} pairs; with none reported the array is empty and
            // CameraRate returns null.
            int[][] available = ranges == null ? new int[0][] : new int[ranges.length][];
            for (int i = 0; i < available.length; i++) available[i] = new int[]{ranges[i].getLower(), ranges[i].getUpper()};
            CameraRate.Choice choice = CameraRate.choose(settings.fps(), available);
            sourceRate = choice == null ? null : new android.util.Range<>(choice.lower(), choice.upper());
            // With no usable range the encoder rate falls back to the requested fps and no AE
            // range is set.
            effectiveFps = choice == null ? settings.fps() : choice.upper();
            Size[] sizes = map.getOutputSizes(MediaRecorder.class);
            if (sizes == null || sizes.length == 0) throw new IOException("Sem saída de vídeo");
            long target = (long) settings.width() * settings.height();
            // Picks the size whose pixel count is nearest the request: for 1920×1080 (2,073,600)
            // between 1280×720 (diff 1,152,000) and 3840×2160 (diff 6,220,800), 1280×720 wins.
            Size videoSize = Arrays.stream(sizes).min(Comparator.comparingLong(s -> Math.abs((long) s.getWidth() * s.getHeight() - target))).get();
            width = videoSize.getWidth(); height = videoSize.getHeight();
            // prepareRecorder already reports its own failure status and clears wanted.
            if (!prepareRecorder(width, height, cameraId)) return;
            Size[] yuv = map.getOutputSizes(ImageFormat.YUV_420_888);
            // The smallest YUV size at least 160 pixels wide keeps per-frame analysis cheap:
            // 176×144 beats 320×240.
            Size small = Arrays.stream(yuv).filter(s -> s.getWidth() >= 160).min(Comparator.comparingLong(s -> (long) s.getWidth() * s.getHeight())).get();
            // With two buffers and acquireLatestImage, older frames are dropped instead of queued.
            reader = ImageReader.newInstance(small.getWidth(), small.getHeight(), ImageFormat.YUV_420_888, 2);
            // Frames from an older epoch are skipped; any exception while processing turns into a
            // FRAME_ERROR status.
            reader.setOnImageAvailableListener(r -> { if (token != epoch) return; try (Image image = r.acquireLatestImage()) { if (image != null) onFrame(image); } catch (Exception error) { status("FRAME_ERROR", error.getClass().getSimpleName()); } }, handler);
            status("OPENING", "Aguardando frames reais");
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                // A device that opens after stop was requested is closed at once through
                // closeSegment rather than configured.
                public void onOpened(CameraDevice opened) { if (token != epoch) { opened.close(); return; } camera = opened; if (!wanted) closeSegment(true); else configure(token); }
                public void onDisconnected(CameraDevice opened) { if (token != epoch) { opened.close(); return; } camera = opened; wanted=false; closeSegment(true); status("UNAVAILABLE", "Câmera desconectada ou ocupada"); }
                public void onError(CameraDevice opened, int error) { if (token != epoch) { opened.close(); return; } camera = opened; wanted=false; closeSegment(true); status("ERROR", "camera_error_" + error); }
            }, handler);
        } catch (Exception exception) { wanted=false; closeSegment(true); status(exception instanceof SecurityException ? "NO_PERMISSION" : "UNAVAILABLE", exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()); }
    }

    /**
     * Both surfaces are targets of one repeating request, so the recorder and the analysis reader
     * see the same stream.
     */
    private void configure(long token) {
        try {
            Surface videoSurface = recorder.getSurface();
            Surface analysisSurface = reader.getSurface();
            CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(videoSurface);
            builder.addTarget(analysisSurface);
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            if (sourceRate != null) builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, sourceRate);
            camera.createCaptureSession(Arrays.asList(videoSurface, analysisSurface), new CameraCaptureSession.StateCallback() {
                // Order matters: the request repeats before the recorder is started and the store
                // row opened, so a recorder that fails to start leaves no open row; recording is
                // set only after both succeed, and rotate is scheduled last.
                public void onConfigured(CameraCaptureSession value) { if (token != epoch) { value.close(); return; } session=value; if (!wanted) closeSegment(true); else try { session.setRepeatingRequest(builder.build(),null,handler); recorder.start(); store.mediaStart(mediaId, output, started, cameraId); recording=true; handler.postDelayed(rotate, segmentSeconds * 1000L); } catch(Exception error){ wanted=false; closeSegment(true); status("ERROR", "record_start_" + error.getClass().getSimpleName()); } }
                public void onConfigureFailed(CameraCaptureSession value) { if (token != epoch) { value.close(); return; } wanted=false; closeSegment(true); status("UNAVAILABLE", "Combinação de superfícies recusada"); }
            }, handler);
        } catch (Exception exception) { wanted=false; closeSegment(true); status("ERROR", "capture_session_" + exception.getClass().getSimpleName()); }
    }

    /**
     * Each rotation ends the current file and reopens the camera, which prepares a new recorder
     * and file.
     */
    private final Runnable rotate = () -> { if (wanted) { closeSegment(false); openCamera2(); } };

    private void onFrame(Image image) {
        frameCount++; lastFrameAt = System.currentTimeMillis();
        // The first frame after recording starts switches state to RECORDING once and notes when
        // the source rate differs from the requested fps.
        if (!state.equals("RECORDING") && recording) status("RECORDING", "Câmera Android " + width + "×" + height + " · " + (sourceRate == null ? "cadência não informada" : sourceRate.getLower() + "–" + sourceRate.getUpper() + " fps de fonte") + (effectiveFps!=settings.fps()?" (solicitado "+settings.fps()+" fps)":""));
        long now = SystemClock.elapsedRealtime();
        // Everything below runs at most once per 250 ms, about four frames a second.
        if (now - lastPreview < 250) return;
        lastPreview = now;
        int pw = image.getWidth(), ph = image.getHeight();
        Image.Plane[] p = image.getPlanes();
        byte[] y = new byte[pw * ph]; byte[] nv21 = new byte[pw * ph * 3 / 2];
        ByteBuffer yb = p[0].getBuffer();
        // Copies luma into a tightly packed array, honouring the plane's row and pixel strides.
        for (int row=0, i=0; row<ph; row++) for(int col=0; col<pw; col++) y[i++] = yb.get(row*p[0].getRowStride() + col*p[0].getPixelStride());
        System.arraycopy(y,0,nv21,0,y.length);
        if (previous != null && previous.length == y.length) {
            long diff=0, signed=0; int samples=0;
            // Samples every 16th luma byte, summing absolute and signed differences against the
            // previous frame.
            for(int i=0; i<y.length; i+=16){ int d=(y[i]&255)-(previous[i]&255); diff+=Math.abs(d); signed+=d; samples++; }
            // Motion needs a mean absolute change above 20 that is not mostly in one direction: if
            // every pixel brightens by 30, the signed sum equals the absolute sum and fails the
            // 90% test, so a uniform exposure change is not motion.
            boolean moving = samples>0 && diff/samples>20 && Math.abs(signed)<diff*.90;
            // Motion fires only after 1.5 s of continuous movement and then restarts the timer, so
            // it repeats every 1.5 s while movement lasts.
            if(moving){ if(motionSince==0) motionSince=now; else if(now-motionSince>=1500){ listener.motion(); motionSince=now; } } else motionSince=0;
        }
        previous=y;
        int uv=y.length;
        // Builds the NV21 chroma half, V then U per pair, from planes 2 and 1; each chroma row
        // fills pw bytes because it holds pw/2 interleaved pairs.
        for(int row=0;row<ph/2;row++) for(int col=0;col<pw/2;col++){ int idx=uv+row*pw+col*2; nv21[idx]=p[2].getBuffer().get(row*p[2].getRowStride()+col*p[2].getPixelStride()); nv21[idx+1]=p[1].getBuffer().get(row*p[1].getRowStride()+col*p[1].getPixelStride()); }
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        // The preview round-trips through a quality-70 JPEG to obtain a Bitmap.
        new YuvImage(nv21, ImageFormat.NV21, pw, ph, null).compressToJpeg(new Rect(0,0,pw,ph),70,out);
        byte[] jpeg=out.toByteArray();
        preview=BitmapFactory.decodeByteArray(jpeg,0,jpeg.length);
        listener.frame(preview, lastFrameAt);
    }

    private boolean prepareRecorder(int recordWidth, int recordHeight, String localId) {
        try {
            // Checked before any file is created, so a full volume stops the pipeline with the
            // storage error text.
            if (mediaStorage != null && !mediaStorage.room(storageRoot, settings, segmentSeconds, withAudio)){ wanted=false; status("NO_SPACE", mediaStorage.error); return false; }
            File base = storageRoot == null ? new File(context.getFilesDir(), "JNE/Sentry") : storageRoot;
            // A missing folder is created; failing to create it lands in the ERROR branch below.
            File directory = new File(base, storageFolder); if(!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Armazenamento indisponível");
            // Below 64 MiB of usable space the pipeline stops instead of starting a segment.
            if(directory.getUsableSpace() < 64L*1024*1024){ wanted=false; status("NO_SPACE", "Armazenamento cheio"); return false; }
            mediaId=UUID.randomUUID().toString(); output=new File(directory, mediaId + ".mp4"); started=System.currentTimeMillis();
            recorder=new MediaRecorder();
            // MediaRecorder needs the audio source set before the output format;
            // audioHub.external(true) is undone in closeSegment.
            if(withAudio && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED) { audioHub.external(true); recorder.setAudioSource(MediaRecorder.AudioSource.MIC); }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder("HEVC".equals(settings.codec()) ? MediaRecorder.VideoEncoder.HEVC : MediaRecorder.VideoEncoder.H264);
            if(withAudio && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED){ recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioSamplingRate(44100); recorder.setAudioChannels(1); recorder.setAudioEncodingBitRate(64_000); }
            recorder.setVideoSize(recordWidth, recordHeight);
            // Uses the rate chosen from the camera's ranges when known, else the requested fps.
            recorder.setVideoFrameRate(effectiveFps>0?effectiveFps:settings.fps());
            recorder.setVideoEncodingBitRate(settings.bitrate());
            recorder.setOutputFile(output.getAbsolutePath());
            recorder.prepare();
            return true;
        } catch(Exception error) { wanted=false; closeSegment(true); status("ERROR", "encoder_" + recordWidth + "x" + recordHeight + "_" + error.getClass().getSimpleName()); return false; }
    }

    /**
     * Works whether or not anything is open, since each resource is checked for null; the epoch
     * bump first makes any in-flight callback discard its result.
     */
    private void closeSegment(boolean userStopped) {
        epoch++; handler.removeCallbacks(rotate);
        if (session != null) { try { session.stopRepeating(); session.close(); } catch (Exception ignored) {} session=null; }
        boolean valid=false; long ended=System.currentTimeMillis();
        // If stop throws, valid stays false, but the recorder is still released and the segment
        // still closed in the store.
        if (recorder != null) { try { if(recording){ recorder.stop(); valid=validate(output); } } catch(Exception ignored) {} try { recorder.release(); } catch(Exception ignored) {} recorder=null; audioHub.external(false); }
        // Only a segment that actually started recording is closed in the store and announced.
        if(recording){ store.mediaClose(mediaId, ended, output.length(), valid); if(valid) MediaThumbnails.prepare(context, mediaId); listener.segmentClosed(); }
        recording=false;
        if(camera!=null){ camera.close(); camera=null; }
        if(reader!=null){ reader.close(); reader=null; }
        previous=null; motionSince=0;
    }
    private static int even(int value){ return Math.max(2, value - (value%16==0?0:value%16)); }
    /**
     * A file counts as valid when it is at least 128 bytes and has a video track with a positive
     * duration; any extractor failure yields false.
     */
    public static boolean validate(File file) { if(file==null||!file.isFile()||file.length()<128) return false; MediaExtractor extractor=new MediaExtractor(); try { extractor.setDataSource(file.getAbsolutePath()); for(int i=0;i<extractor.getTrackCount();i++){ MediaFormat format=extractor.getTrackFormat(i); String type=format.getString(MediaFormat.KEY_MIME); if(type.startsWith("video/") && format.containsKey(MediaFormat.KEY_DURATION) && format.getLong(MediaFormat.KEY_DURATION)>0) return true; } return false; } catch(Exception ignored){ return false; } finally { extractor.release(); } }
}
