/*
 * Drives the automation editor through its dialogs and checks what reaches storage and the run
 * history. The first test pastes a flow as JSON, saves it, is refused a bad edit with the stored
 * text untouched, sees "run now" refused by the runtime, then runs the saved flow through a
 * coordinator by event, cancels it, runs it by hand and reads the history back in a second editor.
 * The second test checks that a sunrise flow does not fire on a first location fix that already
 * lies inside its window. The helpers paste and save a form, poll while advancing the main looper,
 * flatten a view tree to text and find a view by type and text prefix.
 */
package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AutomationFlowEditorTest {
    /**
     * Single quotes keep the template readable; save turns them into double quotes, and MS is
     * replaced by the wait in milliseconds: 60000 is one minute and is accepted, while 400000 is 6
     * min 40 s and is refused as longer than five minutes.
     */
    private static final String FLOW = "{'id':'porta','name':'Porta aberta','enabled':true,'trigger':'EVENT','event':'DOOR',"
            + "'eventKey':'','condition':{'kind':'CONSTANT','value':true},'steps':[{'kind':'WAIT','waitMs':MS},"
            + "{'kind':'ACTION','action':'event.manual'}],'cooldownMs':0,'fireOnInitial':false}";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void flowIsMadeSavedRunShownAndCancelledAndABadOneRefused() throws Exception {
        AutomationActivity activity = Robolectric.buildActivity(AutomationActivity.class).setup().get();
        // find matches by text prefix, so the label only has to start with these words.
        find(activity.getWindow().getDecorView(), TextView.class, "Fluxos avançados e histórico").performClick();
        // The first editor's view is kept because later dialogs replace what getLatestDialog
        // returns, and the test goes back to this editor's buttons several times.
        View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(editor, TextView.class, "Novo fluxo").performClick();
        save(FLOW.replace("MS", "60000"));
        assertEquals("porta", AutomationFlowConfig.load(app).get(0).id());
        // The raw stored JSON is captured so the refused edit below can be shown to leave it byte
        // for byte the same.
        String stored = app.getSharedPreferences("sentry", Context.MODE_PRIVATE).getString(AutomationFlowConfig.KEY, "");

        find(editor, TextView.class, "Editar").performClick();
        // A refused save leaves the form open with the reason in its text, so the same dialog is
        // returned for inspection.
        Dialog form = save(FLOW.replace("MS", "400000"));
        assertTrue(form.isShowing());
        assertEquals("Fluxos inválidos. A configuração salva foi preservada.\nMotivo: Wait exceeds five minutes",
                find(form.getWindow().getDecorView(), TextView.class, "Fluxos inválidos").getText().toString());
        assertEquals(stored, app.getSharedPreferences("sentry", Context.MODE_PRIVATE).getString(AutomationFlowConfig.KEY, ""));
        form.dismiss();

        // "Run now" goes through the runtime, whose licence check refuses it with its reason.
        find(editor, TextView.class, "Executar agora").performClick();
        // The status line is only checked after polling, since it does not hold the refusal at the
        // moment of the click.
        await(() -> text(editor).contains("Fluxos: 1 · ativos: 1 · em execução: 0\nErro: Assinatura VIP necessária"));

        // Behind the licence: the app's coordinator runs the saved flow by its event and by hand.
        AutomationFlowCoordinator flows = new AutomationFlowCoordinator(app, action -> AutomationFlowEngine.Result.SUCCEEDED);
        // Snapshots carry both the wall clock and elapsed realtime; the tick below advances both
        // by the same amount.
        long now = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtime();
        // The flow's eventKey is empty and the key given here is not, yet it starts: it then sits
        // in its one-minute WAIT step, which is why one run is reported.
        flows.event(AutomationProgram.Event.DOOR, "bodywork.door", new AutomationProgram.Snapshot.Builder(now, elapsed).build());
        assertEquals(1, flows.status().getInt("running"));
        flows.cancel("porta");
        assertTrue(flows.run("porta", new AutomationProgram.Snapshot.Builder(now, elapsed).build()));
        // Exactly 60 000 ms later on both clocks the one-minute wait is over, so the action step
        // runs and the manual run ends SUCCEEDED/complete.
        flows.tick(new AutomationProgram.Snapshot.Builder(now + 60_000, elapsed + 60_000).build());
        JSONArray runs = flows.history();
        StringBuilder seen = new StringBuilder();
        // The expected string lists the first start at index 7 and the final success at index 0,
        // so the history is newest first; the indices skipped here are not checked.
        for (int i : new int[] {7, 5, 4, 0}) seen.append(runs.getJSONObject(i).getString("state")).append('/')
                .append(runs.getJSONObject(i).getString("detail")).append(' ');
        assertEquals("STARTED/event:DOOR CANCELLED/owner_cancelled STARTED/manual SUCCEEDED/complete ", seen.toString());

        // A runtime made after those runs shows them in the editor's history.
        new AutomationFlowEditor(activity, new AgentRuntime(app)).open();
        // The latest dialog is now the second editor, not the first one held in editor.
        View second = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(() -> text(second).contains("Porta aberta — SUCCEEDED (complete)"));

        ((Switch) find(editor, TextView.class, "Ativo")).setChecked(false);
        assertFalse(AutomationFlowConfig.load(app).get(0).enabled());
    }

    @Test
    public void aSolarFlowOnTheLiveFixWaitsForAnEdgeLikeAGeofence() {
        // A CONDITION flow whose condition is a sunrise window in UTC and whose only step is the
        // manual-event action.
        AutomationFlowConfig.save(app, List.of(new AutomationProgram.Program("sol", "Nascer do sol", true,
                AutomationProgram.Trigger.CONDITION, null, "", new AutomationProgram.Solar(SolarCalculator.Event.SUNRISE,
                0, 30, "UTC", null, null), List.of(AutomationProgram.Step.action(AutomationRules.Action.EVENT_MANUAL)), 0, true)));
        AutomationFlowCoordinator flows = new AutomationFlowCoordinator(app, action -> AutomationFlowEngine.Result.SUCCEEDED);
        // Today's sunrise is computed at the same coordinates as the fix below, so the tick lands
        // one minute after it.
        long sunrise = SolarCalculator.times(LocalDate.now(ZoneOffset.UTC), ZoneOffset.UTC, 0, 0).event(SolarCalculator.Event.SUNRISE);
        // The first fix lands inside the window: like a geofence, it is no edge.
        flows.tick(new AutomationProgram.Snapshot.Builder(sunrise + 60_000, SystemClock.elapsedRealtime())
                .location(0.0, 0.0, sunrise + 60_000).build());
        // An empty history means no run was even started.
        assertEquals(0, flows.history().length());
    }

    /**
     * Fills the first EditText of the latest dialog, clicks Salvar and idles the main looper so
     * the save's posted work runs before the caller checks the result.
     */
    private static Dialog save(String json) {
        Dialog form = ShadowDialog.getLatestDialog();
        find(form.getWindow().getDecorView(), EditText.class, null).setText(json.replace('\'', '"'));
        find(form.getWindow().getDecorView(), TextView.class, "Salvar").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /**
     * Each of up to 200 rounds sleeps 25 ms of real time and advances the looper by one second of
     * fake time, so both background threads and delayed posts progress; about five real seconds
     * pass before the final assert fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first, each TextView's text is appended with a newline, so contains checks can span
     * several lines.
     */
    private static String text(View root) {
        StringBuilder out = new StringBuilder(root instanceof TextView view ? view.getText() + "\n" : "");
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.append(text(group.getChildAt(i)));
        return out.toString();
    }

    /**
     * Preorder depth-first search returning the first view of the type whose text starts with the
     * prefix; a null prefix matches any view of the type, and no match returns null.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().startsWith(text))) return type.cast(root);
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
