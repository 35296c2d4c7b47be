/*
 * Runs the recording engine on the BYD surround camera under native Robolectric graphics, with a
 * listener that turns every callback into a log line. The tests check continuous recording that
 * rotates segments and serves remote frames, an event window that writes a clip only around a
 * trigger, and motion masks plus the failure states for lack of space or storage. Each test starts
 * the engine and then polls the log, since segments, frames and states arrive from the engine's
 * own threads.
 */
package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.AVMCamera;

import app.jne.vehicle.sentry.SentryPreEventBuffer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

/** The OEM engine with the surround-camera stand-in; the host's encoder keeps the first 4 KiB of each frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashcamEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe lists because the engine calls the listener from its own threads while the test
     * reads them.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Each entry is start, end and size of a closed segment, in that order.
     */
    private final List<long[]> closed = new CopyOnWriteArrayList<>();
    private final List<File> files = new CopyOnWriteArrayList<>();
    private File root;
    private DashcamEngine engine;

    @Before
    public void setUp() {
        // The encoder is registered before the engine is built for each test.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(2_000_000, 4096,
                (in, out) -> { in.limit(Math.min(in.limit(), in.position() + 4096)); out.put(in); }));
        // The folder passed to start becomes a subdirectory of this root, as the file checks below
        // assert.
        root = new File(context.getFilesDir(), "rec");
        engine = new DashcamEngine(new BydAvmCamera(context), new DashcamEngine.Listener() {
            public void segmentStarted(String id, File file, long start) { log.add("start " + id); }
            public void segmentClosed(String id, File file, long start, long end, long size, boolean valid, String codec) {
                log.add("closed " + id + " " + codec); files.add(file); closed.add(new long[]{start, end, size});
            }
            public void motion(int cell, int percent) { log.add("motion " + cell); }
            public void state(String value, String reason) { log.add(value); }
        }, () -> "SOC 80%", new AudioCaptureHub(context));
        // With these settings the engine records at 1280×720, as the first test asserts.
        engine.configure(new CaptureSettings("AUTO", "HD", 15, 2, "GRID", true));
    }

    @Test
    public void recordsSegmentsThatRotateOnCutAndServesRemoteFrames() throws Exception {
        engine.start(root, "Dashcam", false, 60);
        await(() -> count("start ") == 1);
        assertTrue(engine.recording());
        assertEquals(1280, engine.recordWidth());
        assertEquals(720, engine.recordHeight());
        // Channel 1 sits at the top right of the grid; the remote view of camera 1 is its colour.
        byte[] jpeg = engine.remoteFrame(1);
        Bitmap one = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The pixel is sampled 5 px above the bottom centre, and the tolerance of 12 absorbs JPEG
        // loss.
        assertEquals(Color.red(AVMCamera.COLOURS[0]), Color.red(one.getPixel(one.getWidth() / 2, one.getHeight() - 5)), 12);
        // 480 × 270 pixels at four bytes each gives 518 400 bytes.
        assertEquals(480 * 270 * 4, engine.remoteRgba(3, 480, 270).capacity());
        // More than two frames are awaited so the first segment has content before it is cut.
        await(() -> engine.frames() > 2);
        // A cut closes the open segment and starts another, hence two starts and one close.
        engine.cutSegment();
        await(() -> count("start ") == 2 && count("closed ") == 1);
        engine.stop();
        await(() -> log.contains("OFF"));
        // Stopping closes the second segment, giving two in all.
        assertEquals(2, count("closed "));
        for (File file : files) {
            // Names are 36 hex-and-dash characters plus .mp4, and each file must hold data.
            assertTrue(file.getName().matches("[0-9a-f-]{36}\\.mp4") && file.length() > 0);
            assertEquals(new File(root, "Dashcam"), file.getParentFile());
        }
        assertTrue(log.stream().anyMatch(line -> line.startsWith("closed ") && line.endsWith(" AVC")));
        assertFalse(engine.recording());
        // After stop no remote frame is available for any camera.
        assertNull(engine.remoteFrame(0));
    }

    @Test
    public void eventWindowWritesOnlyAroundTheEvent() throws Exception {
        engine.configureEvents(2, 5);
        engine.start(root, "Sentinela", false, 150);
        // Running 4.5 s without a trigger starts no segment, so nothing is written outside an
        // event.
        Thread.sleep(4_500);
        assertEquals(0, count("start "));
        long at = System.currentTimeMillis();
        engine.triggerEvent();
        assertTrue(engine.savingEvent());
        await(() -> count("closed ") == 1);
        assertFalse(engine.savingEvent());
        // The clip must begin at least 1.5 s before the trigger and run at least 5 s past it.
        assertTrue(closed.get(0)[0] <= at - 1_500 && closed.get(0)[1] >= at + 5_000);
        engine.stop();
        // The window served that start only: the next start records continuously.
        engine.start(root, "Dashcam", false, 60);
        await(() -> count("start ") == 2);
        engine.stop();
        await(() -> count("closed ") == 2);
        // 60 s before an event at 8 Mbit/s (60 MB) do not fit the 48 MiB an event may hold.
        assertFalse(new SentryPreEventBuffer(60, 20, SentryPreEventBuffer.DEFAULT_MAX_BYTES, true).fitsWithin(8_000_000));
    }

    @Test
    public void motionSkipsMaskedCellsAndStatesReportFailures() throws Exception {
        // Four positions of 48 cells, all true, mask every cell, so no motion may be reported.
        boolean[][] all = new boolean[4][48];
        for (boolean[] position : all) java.util.Arrays.fill(position, true);
        engine.setMotionMasks(all);
        engine.setMotion(true, 10, 0);
        engine.start(root, "Dashcam", false, 60);
        // Thirty frames pass with every cell masked before the count is checked.
        await(() -> engine.frames() > 30);
        assertEquals(0, count("motion "));
        // Fresh arrays are all false, unmasking every cell so motion events arrive.
        engine.setMotionMasks(new boolean[4][48]);
        await(() -> count("motion ") > 0);
        engine.stop();
        await(() -> log.contains("OFF"));
        // A guard reporting no room yields NO_SPACE, and a null root yields NO_STORAGE.
        engine.setStorageGuard(() -> false);
        engine.start(root, "Dashcam", false, 60);
        await(() -> log.contains("NO_SPACE"));
        engine.start(null, "Dashcam", false, 60);
        await(() -> log.contains("NO_STORAGE"));
        assertFalse(engine.recording());
    }

    private int count(String prefix) { return (int) log.stream().filter(line -> line.startsWith(prefix)).count(); }

    /**
     * Polls up to 300 times at 50 ms, about 15 s, and on failure prints the whole log.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(log.toString(), condition.getAsBoolean());
    }
}
