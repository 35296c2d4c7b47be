/*
 * Drives the engine sound three ways: through SoundActivity, through EngineSound updates and
 * imports called directly, and through AgentRuntime.start with StandInDevice readings. The Speaker
 * shadow replaces AudioTrack's short writes and counts frames in a static counter. Tests prove
 * playback by the counter rising and silence by it holding still. Imports use WAV bytes built by
 * wave, and refusals are compared by exception message.
 */
package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.bydauto.StandInDevice;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The engine sound as its screen and the agent run it; the host's audio output counts frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundJobTest.Speaker.class)
public class SoundJobTest {
    private final SentryApp app = (SentryApp) RuntimeEnvironment.getApplication();

    @Test
    public void screenSwitchesSlidesImportsPreviewsAndStops() throws Exception {
        AgentRuntime runtime = app.runtime();
        // The frame counter is static and shared across tests, so each test resets it before
        // expecting growth.
        Speaker.frames.set(0);
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getPowerLevel", 3);
        StandInDevice.set(BYDAutoGearboxDevice.class, "getGearboxAutoModeType", 1);
        StandInDevice.set(BYDAutoSpeedDevice.class, "getCurrentSpeed", 0);
        Activity screen = Robolectric.buildActivity(SoundActivity.class).setup().get();
        MainScreenTest.find(screen.getWindow().getDecorView(), "Ativar som na cabine").performClick();
        // The caption starts at the default 15%; the slider is taken as the view right after it in
        // the same card.
        TextView caption = (TextView) MainScreenTest.find(screen.getWindow().getDecorView(), "Volume · 15%");
        ViewGroup card = (ViewGroup) caption.getParent();
        SeekBar volume = (SeekBar) card.getChildAt(card.indexOfChild(caption) + 1);
        // The listener is called directly with progress 22. The wait needs both the enabled flag
        // set by the switch and the new level.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 22, true);
        await(() -> runtime.engineSound.status().optBoolean("enabled") && runtime.engineSound.status().optInt("levelPct") == 22);

        MainScreenTest.click(screen.getWindow().getDecorView(), "Importar WAV");
        Intent picked = shadowOf(screen).getNextStartedActivityForResult().intent;
        File wav = new File(app.getCacheDir(), "motor.wav");
        // 512 frames of 8 kHz mono is 64 ms, long enough to pass import, whereas 100 frames are
        // refused.
        Files.write(wav.toPath(), wave(512));
        shadowOf(screen).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wav)));
        // The status text is captured while the import runs and polled until it turns into the
        // result.
        TextView importState = (TextView) MainScreenTest.find(screen.getWindow().getDecorView(), "Importando e conferindo WAV…");
        await(() -> importState.getText().toString().startsWith("Som importado"));
        // The imported profile becomes the selected one stored under engine_sound_profile.
        String id = app.getSharedPreferences("sentry", Context.MODE_PRIVATE).getString("engine_sound_profile", "");
        assertTrue(id, EngineSoundProfile.isLocalId(id));
        // The imported profile is the third entry of profiles().
        assertEquals("VERIFIED", runtime.engineSound.profiles().getJSONObject(2).getString("integrity"));

        // The vehicle signals are read just before the preview; another test shows preview
        // refusing a park reading 2,000 ms old.
        runtime.signals.read();
        MainScreenTest.click(screen.getWindow().getDecorView(), "Tocar prévia");
        // More than 2000 counted frames shows that audio actually reached the output, not just
        // that the state changed.
        await(() -> Speaker.frames.get() > 2000 && "PREVIEW".equals(runtime.engineSound.status().optString("state")));
        MainScreenTest.click(screen.getWindow().getDecorView(), "Parar áudio");
        // The screen's one-second poll shows the stopped engine.
        await(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return MainScreenTest.find(screen.getWindow().getDecorView(), "Som desligado") != null; });
        assertFalse(((Switch) MainScreenTest.find(screen.getWindow().getDecorView(), "Ativar som na cabine")).isChecked());
        assertSilent();
    }

    @Test
    public void agentDriveSoundPlaysBehindTheLicenceThatTheRuntimeRefuses() throws Exception {
        AgentRuntime runtime = app.runtime();
        Speaker.frames.set(0);
        app.getSharedPreferences("sentry", Context.MODE_PRIVATE).edit().putBoolean("engine_sound_enabled", true).putString("engine_sound_profile", "sport").commit();
        // Called with true, 80.0 and gear D, update reaches PLAYING with the stored "sport"
        // profile without the screen.
        runtime.engineSound.update(true, 80.0, 60, 0, "D", SystemClock.elapsedRealtime());
        await(() -> Speaker.frames.get() > 2000 && "PLAYING".equals(runtime.engineSound.status().optString("state")));
        // Called with false and gear P, update moves the state to CAR_OFF and writing stops.
        runtime.engineSound.update(false, 0.0, 0, 0, "P", SystemClock.elapsedRealtime());
        await(() -> "CAR_OFF".equals(runtime.engineSound.status().optString("state")));
        assertSilent();
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getPowerLevel", 3);
        StandInDevice.set(BYDAutoGearboxDevice.class, "getGearboxAutoModeType", 4);
        StandInDevice.set(BYDAutoSpeedDevice.class, "getCurrentSpeed", 80);
        // With driving readings from the devices, the runtime's own start leaves the sound
        // STOPPED.
        runtime.start();
        await(() -> "STOPPED".equals(runtime.engineSound.status().optString("state")));
        // The runtime is stopped before the silence check.
        runtime.stop();
        assertSilent();
    }

    @Test
    public void importRefusesBadWavesAndAlteredCopiesAndPreviewNeedsAFreshPark() throws Exception {
        EngineSound sound = app.runtime().engineSound;
        File wav = new File(app.getCacheDir(), "curto.wav");
        // 100 frames is 12.5 ms at 8 kHz, refused as too short a loop.
        Files.write(wav.toPath(), wave(100));
        assertEquals("sound_loop_duration", refusal(() -> sound.importProfile(Uri.fromFile(wav), "x")));
        // A web URI is refused with a different code from a short file.
        assertEquals("sound_document_required", refusal(() -> sound.importProfile(Uri.parse("https://x/a.wav"), "x")));
        Files.write(wav.toPath(), wave(512));
        String id = sound.importProfile(Uri.fromFile(wav), "x").getString("id");
        byte[] altered = wave(512);
        // Byte 100 lies in the sample data after the 44-byte header; one flipped bit there must
        // fail the stored copy's integrity check.
        altered[100] ^= 1;
        // The app's own stored copy is overwritten, not the imported source file.
        Files.write(new File(app.getFilesDir(), "engine-sound/profiles/" + id + ".wav").toPath(), altered);
        assertEquals("FAILED", sound.profiles().getJSONObject(2).getString("integrity"));
        assertEquals("sound_integrity_failed", refusal(() -> EngineSound.loadVerifiedProfile(app, id)));
        long now = SystemClock.elapsedRealtime();
        // Gear D blocks the preview even at speed 0.
        assertFalse(sound.preview(true, 0.0, "D", now));
        // In P, a reading time 2,000 ms before now is too old for a preview.
        assertFalse(sound.preview(true, 0.0, "P", now - 2_000));
    }

    /**
     * Returns the thrown exception's message, or null if the call completes.
     */
    private static String refusal(java.util.concurrent.Callable<?> call) {
        try { call.call(); } catch (Exception e) { return e.getMessage(); }
        return null;
    }

    /**
     * Waits 100 ms for writes in flight to finish, then requires the count to stay the same over
     * the next 100 ms.
     */
    private static void assertSilent() throws InterruptedException {
        Thread.sleep(100);
        long frames = Speaker.frames.get();
        Thread.sleep(100);
        assertEquals(frames, Speaker.frames.get());
    }

    static byte[] wave(int frames) {
        // A 44-byte header plus two bytes per 16-bit mono sample.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // PCM header: RIFF size 36 plus data, 16-byte fmt chunk, format 1, one channel, 8000 Hz,
        // 16000 bytes per second, 2-byte blocks, 16 bits, then the data length.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 2);
        // A sine at amplitude 12000 stays well inside the 16-bit range, so no sample clips.
        for (int i = 0; i < frames; i++) b.putShort((short) (Math.sin(i / 4.0) * 12000));
        return b.array();
    }

    /**
     * Up to 300 rounds of main-looper idle plus a 20 ms sleep, about 6 s, before the final
     * assertion.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The host's cabin output: takes every 16-bit block and counts its stereo frames. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        static final AtomicLong frames = new AtomicLong();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // size counts shorts, two per stereo frame, so a 4096-short write adds 2048. Returning
            // size reports every short as accepted.
            frames.addAndGet(size / 2);
            return size;
        }
    }
}
