/*
 * Runs the main screen end to end under Robolectric. It goes through onboarding with the free
 * choice, then the tab bar, the Sentinela and Dashcam switches, a camera chip and the
 * segment-length option. Each change is checked both in the "sentry" preferences and on screen.
 * The static helpers are also used by ScreensTest. find searches visible views by text or content
 * description, click clicks and then drains the main looper, and await polls a condition while
 * moving the looper's clock forward.
 */
package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void freeChoiceOpensTheTabsWhoseSwitchesAndChipsReachTheAgent() {
        SentryApp app = (SentryApp) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("sentry", Context.MODE_PRIVATE);
        // 90 seconds is stored before the activity starts, so the settings tab has to show how it
        // reads a length that matches no option.
        prefs.edit().putInt("dashcam_segment_s", 90).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View root = main.get().getWindow().getDecorView();
        click(root, "Avançar");
        click(root, "Continuar no gratuito");
        assertEquals("free", prefs.getString("onboarding_plan_choice", ""));
        // The screen started the service, which starts the agent.
        ServiceController<VehicleService> service = Robolectric.buildService(VehicleService.class,
                shadowOf(app).getNextStartedService()).create();
        for (String tab : new String[]{"Início", "Dashcam", "Sentinela", "Configurações", "Conta"}) assertNotNull(tab, find(root, tab));
        // The agent comes up off the click path, so the status and account labels are polled
        // rather than read once.
        await(() -> find(root, "●  Serviço ativo") != null && find(root, "Conta não vinculada. Toque para parear.") != null);

        click(root, "Ligar ou desligar a Sentinela");
        // The stored flag and the label are awaited separately, because either may change after
        // the click returns.
        await(() -> prefs.getBoolean("sentinel_auto", false));
        TextView sentinel = (TextView) find(root, "Ligar ou desligar a Sentinela");
        await(() -> "Ligada".contentEquals(sentinel.getText()));
        click(root, "Ligar ou desligar a Dashcam");
        // dashcam_auto defaults to true here, so the wait can only pass once the switch has stored
        // false.
        await(() -> !prefs.getBoolean("dashcam_auto", true));
        TextView dash = (TextView) find(root, "Ligar ou desligar a Dashcam");
        await(() -> "Desligada".contentEquals(dash.getText()));
        click(root, "Câmera 3");
        // One chip click has to reach both the live runtime channel and the stored oem_channel.
        await(() -> app.runtime().cameras.channel() == 3 && prefs.getInt("oem_channel", 0) == 3);

        click(root, "Configurações");
        // A stored length that is no option reads as one minute.
        assertTrue(find(root, "1 minuto").isSelected());
        click(root, "2 minutos");
        // SEGMENT_OPTIONS[1] is the value behind the "2 minutos" option.
        assertEquals(SettingsPolicy.SEGMENT_OPTIONS[1], prefs.getInt("dashcam_segment_s", 0));
        assertTrue(find(root, "2 minutos").isSelected());
        click(root, "Início");
        // The home tab's label follows the stored length, so it now reads in minutes of the new
        // option.
        await(() -> find(root, "Vídeos de 2 min") != null);
        main.pause().stop().destroy();
        service.destroy();
    }

    static void click(View root, String label) {
        View view = find(root, label);
        assertNotNull(label, view);
        view.performClick();
        // Draining the main looper lets work posted by the click finish before the caller's next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view whose text or description is the label. */
    static View find(View view, String label) {
        // A view that is not VISIBLE is skipped with its whole subtree, so labels on hidden tabs
        // or panels never match.
        if (view.getVisibility() != View.VISIBLE) return null;
        // A TextView matches on its text, and any view matches on its content description. The
        // search is depth-first in child order, and the first hit wins.
        if (label.contentEquals(view instanceof TextView ? ((TextView) view).getText() : "")
                || label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    static void await(BooleanSupplier done) {
        // The loop runs up to 200 rounds. Each round moves the main looper 100 ms forward and
        // sleeps 50 ms so background threads can run. That gives about 20 s of looper time and
        // about 10 s of wall time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // The check is run once more after the loop, so a timeout fails as an assertion and not
        // silently.
        assertTrue(done.getAsBoolean());
    }
}
