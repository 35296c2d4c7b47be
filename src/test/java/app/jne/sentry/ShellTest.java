/*
 * Smoke tests for the app's screens. Each activity is built from an explicit intent and then torn
 * down. The folder picker is driven to set the recording root, and the sentinel settings sliders
 * are moved until the runtime's status reports the new values.
 */
package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private final SentryApp app = (SentryApp) RuntimeEnvironment.getApplication();

    @Test
    public void everyScreenOpensFromItsIntent() {
        for (Class<? extends Activity> screen : List.of(MainActivity.class, LockActivity.class, SetupActivity.class,
                SettingsActivity.class, CameraSettingsActivity.class, StorageActivity.class,
                MediaLibraryActivity.class, AutomationActivity.class, SoundActivity.class, TripActivity.class,
                TripMapActivity.class, FolderPickerActivity.class, SentinelSettingsActivity.class)) {
            // setup() takes each activity through create, start and resume before the window
            // check.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
            assertNotNull(screen.getSimpleName(), controller.get().getWindow().getDecorView());
            // Each screen is paused, stopped and destroyed before the next one is built.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void pickedFolderBecomesTheRecordingDestination() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Viagens");
        folder.mkdirs();
        Activity picker = Robolectric.buildActivity(FolderPickerActivity.class).setup().get();
        MainScreenTest.click(picker.getWindow().getDecorView(), "Viagens");
        MainScreenTest.click(picker.getWindow().getDecorView(), "Salvar nesta pasta");
        // Saving sets both the storage root and the label shown for the destination.
        assertEquals(folder.getAbsolutePath(), app.runtime().storage.root().getAbsolutePath());
        assertEquals("Viagens", app.runtime().storage.destinationLabel());
    }

    @Test
    public void eventWindowAndMinimumChargeReachTheSentinel() throws Exception {
        Activity screen = Robolectric.buildActivity(SentinelSettingsActivity.class).setup().get();
        List<SeekBar> bars = new ArrayList<>();
        // Sliders are gathered depth-first, so their index follows layout order.
        collect(screen.getWindow().getDecorView(), bars);
        // Indexes 0, 1 and 2 receive the values that are later read back as preSeconds,
        // postSeconds and minSoc.
        move(bars.get(0), 15);
        move(bars.get(1), 45);
        move(bars.get(2), 35);
        // The runtime applies the settings on its worker thread.
        MainScreenTest.await(() -> app.runtime().status().optJSONObject("sentinel").optInt("minSoc") == 35);
        JSONObject sentinel = app.runtime().status().getJSONObject("sentinel");
        assertEquals(15, sentinel.getInt("preSeconds"));
        assertEquals(45, sentinel.getInt("postSeconds"));
        assertEquals(35, sentinel.getInt("minSoc"));
    }

    /**
     * Mimics a drag: a progress change flagged as coming from the user, then the release.
     */
    private static void move(SeekBar bar, int value) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The wanted value becomes progress by subtracting the slider's minimum.
        listener.onProgressChanged(bar, value - minOf(bar), true);
        listener.onStopTrackingTouch(bar);
    }

    private static int minOf(SeekBar bar) {
        // The minimum is inferred from the max: 60 means 0, 295 means 5, anything else 10. For
        // example, 35 on a slider whose max is neither 60 nor 295 becomes progress 25.
        return bar.getMax() == 60 ? 0 : bar.getMax() == 295 ? 5 : 10;
    }

    private static void collect(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar) bars.add((SeekBar) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), bars);
    }
}
