/*
 * The start command (see README): the host's part only. Robolectric plays Android: it makes
 * SentryApp from the manifest, opens MainActivity from its launcher intent, carries out the
 * VehicleService start that the app asks for, lets the main looper run, and writes screenshots of
 * the onboarding and of the main screen. Not a test of its own (surefire runs it only by name).
 */
package app.jne.sentry;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.bydauto.StandInDevice;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.os.Looper;
import android.view.View;

import app.jne.stub.server.HorizonStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The head unit: a BYD build, and the car parked with the ignition on.
        ShadowBuild.setManufacturer("BYD");
        ShadowBuild.setBrand("BYD");
        ShadowBuild.setFingerprint("BYD/dilink/dilink:12/SQ1A/1:user/release-keys");
        StandInDevice.set(BYDAutoStatisticDevice.class, "getElecPercentageValue", 76.0);
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getPowerLevel", 3);
        StandInDevice.set(BYDAutoGearboxDevice.class, "getGearboxAutoModeType", 1);
        StandInDevice.set(BYDAutoSpeedDevice.class, "getCurrentSpeed", 0.0);
        for (int door = 1; door <= 6; door++) StandInDevice.set(BYDAutoBodyworkDevice.class, "getDoorState(" + door + ")", 0);
        unitMedia();
        SentryApp app = (SentryApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        File out = new File(System.getProperty("sentry.screens", "target/screens")).getAbsoluteFile();
        out.mkdirs();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        run(2);
        shot(main, new File(out, "1-onboarding.png"));
        click(main, "Avançar");
        click(main, "Continuar no gratuito");
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null)
            if (service.getComponent().getClassName().equals(VehicleService.class.getName()))
                Robolectric.buildService(VehicleService.class, service).create().startCommand(0, 1);
        run(Integer.getInteger("sentry.seconds", 8));
        shot(main, new File(out, "2-main.png"));
        // The phone service stand-in (stubs/server): pairing from the account tab, approved as the phone would.
        HorizonStandIn phone = HorizonStandIn.start();
        click(main, "Conta");
        click(main, "Parear com o Meu Carro");
        String code;
        while ((code = app.runtime().remote.state().optString("code")).isEmpty()) run(1);
        View shown;
        while ((shown = MainScreenTest.find(main.getWindow().getDecorView(), code)) == null) run(1);
        shown.requestRectangleOnScreen(new Rect(0, -200, shown.getWidth(), shown.getHeight() + 200), true);
        run(1);
        shot(main, new File(out, "3-pairing.png"));
        phone.approve(code);
        while (!app.runtime().remote.paired()) run(1);
        click(main, "Verificar assinatura");
        String ping = phone.queue("HORIZON_PING", null);
        while (phone.wake() == 0) run(1);
        while (phone.result(ping) == null) run(1);
        shot(main, new File(out, "4-paired.png"));
        System.out.println("Remote: " + app.runtime().remote.state() + " · HORIZON_PING " + phone.result(ping));
        System.out.println("Screenshots: " + out);
        System.out.println("Status: " + app.runtime().status());
    }

    /** The unit's encoders and a microphone that delivers silence in real time, as Robolectric plays them. */
    static void unitMedia() {
        for (String type : new String[] {"video/avc", "audio/mp4a-latm"})
            ShadowMediaCodec.addEncoder(type, new ShadowMediaCodec.CodecConfig(2_000_000, 4096,
                    (in, output) -> { in.limit(Math.min(in.limit(), in.position() + 4096)); output.put(in); }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(size / 88); } catch (InterruptedException e) { return -1; }
                return size;
            }
        });
    }

    private static void run(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        }
    }

    private static void click(Activity activity, String text) {
        View view = MainScreenTest.find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view with text " + text);
        view.performClick();
        run(1);
    }

    private static void shot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
