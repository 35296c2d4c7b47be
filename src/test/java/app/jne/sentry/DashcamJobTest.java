/*
 * Runs the app's own runtime through a dashcam session and a sentinel event, with the car's device
 * values set by the test. After starting the dashcam, it switches to camera 2 and checks that the
 * preview surface and the remote RGBA frame carry that camera's green, then stops and checks that
 * the content provider serves the stored clip byte for byte. It then sets the sentinel window and
 * masks every motion cell, powers the car down, arms the sentinel and raises a manual event,
 * expecting a protected clip linked to a MANUAL event row. Every wait polls the store or the
 * runtime, since recording and storage happen on other threads.
 */
package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.AVMCamera;
import android.hardware.bydauto.StandInDevice;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/**
 * The recording jobs as the app runs them, with the car and surround-camera stand-ins. The host's
 * encoders keep at most 4 KiB of each input and its microphone gives silence in real time; its
 * extractor knows no MP4, so the clips are stored as CORRUPT here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashcamJobTest {
    @Test
    public void dashcamStartRecordsClipsAndASentinelEventGetsItsClip() throws Exception {
        SentryApp app = (SentryApp) RuntimeEnvironment.getApplication();
        // Granting the microphone permission lets the recording include audio.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StartApp.unitMedia();
        ShadowBuild.setManufacturer("BYD");
        ShadowBuild.setBrand("BYD");
        // These calls fix what the device methods return: a battery of 76 and power level 3, which
        // is later set to 0.
        StandInDevice.set(BYDAutoStatisticDevice.class, "getElecPercentageValue", 76.0);
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getPowerLevel", 3);
        AgentRuntime runtime = app.runtime();
        runtime.start();
        runtime.command("dashcam.start");
        await(() -> runtime.cameras.recording() && "Dashcam".equals(runtime.cameras.folder()));
        // Preview and remote frames carry the stand-in's picture of the chosen camera.
        runtime.command("camera.channel.2");
        // A 320×180 RGBA reader with two buffers receives the preview frames.
        ImageReader preview = ImageReader.newInstance(320, 180, PixelFormat.RGBA_8888, 2);
        AtomicInteger previewPixel = new AtomicInteger();
        HandlerThread thread = new HandlerThread("preview");
        thread.start();
        // The listener runs on its own handler thread, so the pixel is passed back through an
        // AtomicInteger.
        preview.setOnImageAvailableListener(reader -> {
            try (Image image = reader.acquireNextImage()) {
                ByteBuffer px = image.getPlanes()[0].getBuffer();
                previewPixel.set(Color.rgb(px.get(0) & 255, px.get(1) & 255, px.get(2) & 255));
            }
        }, new Handler(thread.getLooper()));
        await(() -> runtime.cameras.channel() == 2);
        runtime.cameras.attachPreview(preview.getSurface(), 320, 180);
        // Color.rgb sets full alpha, so any stored pixel is non-zero: this waits only for the
        // first image to arrive.
        await(() -> previewPixel.get() != 0);
        int colour = AVMCamera.COLOURS[1];
        // The host draws BGRA or RGBA: either way green is in the middle byte.
        assertEquals(Color.green(colour), Color.green(previewPixel.get()), 12);
        await(() -> runtime.cameras.dashcam.remoteRgba(2, 48, 27) != null);
        ByteBuffer rgba = runtime.cameras.dashcam.remoteRgba(2, 48, 27);
        // The index is row 24, column 24 of a 48-wide image at four bytes per pixel, plus one for
        // the green byte, masked to an unsigned value.
        assertEquals(Color.green(colour), rgba.get((24 * 48 + 24) * 4 + 1) & 255, 12);
        runtime.cameras.detachPreview();
        Thread.sleep(3_000);
        runtime.command("dashcam.stop");
        // The clip is awaited by folder and by leaving the WRITING state, since it is closed after
        // the stop command.
        JSONObject clip = await(runtime.store, "/Dashcam/");
        byte[] served;
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://app.jne.sentry.semantic/media/" + clip.getString("id")))) {
            served = in.readAllBytes();
        }
        assertTrue(served.length > 0);
        // The bytes read through the media URI must equal the file at the stored path.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(clip.getString("path"))), served));

        // The car is switched off: the sentinel arms and keeps only the seconds around an event.
        android.content.SharedPreferences.Editor prefs = app.getSharedPreferences("sentry", Context.MODE_PRIVATE).edit().putInt("sentinel_pre_s", 2).putInt("sentinel_post_s", 5);
        // Every cell masked: the stand-in's changing counter is no motion event here.
        for (int position = 0; position < 4; position++) prefs.putString("motion_mask_" + position, "1".repeat(48));
        prefs.apply();
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getPowerLevel", 0);
        runtime.command("sentinel.enable");
        // Arming switches recording to the Sentinela folder.
        await(() -> runtime.cameras.recording() && "Sentinela".equals(runtime.cameras.folder()));
        Thread.sleep(3_000);
        runtime.command("event.manual");
        await(() -> runtime.cameras.dashcam.savingEvent());
        String id = await(runtime.store, "/Sentinela/").getString("id");
        // The protected flag is set after the clip appears, so it is polled.
        await(() -> runtime.store.media(id).optInt("protected") == 1);
        JSONObject event = runtime.store.rows("events").getJSONObject(0);
        assertEquals("MANUAL", event.getString("type"));
        // The clip's event_id links it to the event row just read.
        assertEquals(event.getString("id"), runtime.store.media(id).getString("event_id"));
        runtime.stop();
        // The device values set above are reset at the end of the test.
        StandInDevice.reset();
    }

    /** The first closed clip whose path has the folder. */
    private static JSONObject await(SentryStore store, String folder) throws Exception {
        for (int i = 0; i < 400; i++, Thread.sleep(50)) {
            JSONArray media = store.rows("media");
            for (int m = 0; m < media.length(); m++)
                if (media.getJSONObject(m).getString("path").contains(folder) && !"WRITING".equals(media.getJSONObject(m).getString("state")))
                    return media.getJSONObject(m);
        }
        throw new AssertionError("no clip in " + folder + ": " + store.rows("media"));
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 s, before the final assert.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
