/*
 * Covers two ways settings reach the "sentry" preferences. One is RemoteWorkspace.apply with a
 * payload built from its own report; the other is the settings screen's export and import through
 * the document picker. Both paths refuse an out-of-range value without writing anything, and the
 * import path leaves automations and the switched features off. The helpers press a button by its
 * text, answer the picker with a local file and poll the view tree until a message appears.
 */
package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("sentry", Context.MODE_PRIVATE);

    @Test
    public void remoteSettingsApplyNeedsTheReportedRevisionAndValidValues() throws Exception {
        RemoteWorkspace workspace = new RemoteWorkspace(context, ((SentryApp) context).runtime().store);
        JSONObject report = workspace.report();
        // The edit starts from the reported settings, so every other value is sent back unchanged.
        JSONObject settings = report.getJSONObject("settings").put("dashcam_segment_s", 180)
                .put("sentinel_min_soc", 95);
        JSONObject payload = new JSONObject().put("version", 1)
                .put("expectedRevision", report.getString("settingsRevision")).put("settings", settings);
        // A minimum charge outside 10..90 refuses the whole edit.
        assertThrows(IllegalArgumentException.class, () -> workspace.apply("SENTRY_SETTINGS_APPLY", payload, true));
        // Nothing from the refused edit is written, not even the valid segment length.
        assertFalse(prefs.contains("dashcam_segment_s"));
        // The payload holds this same settings object, so these puts change what the next calls
        // send.
        settings.put("sentinel_min_soc", 35).put("storage_quota_mb", 1024);
        // With the third argument false the workspace answers UNAVAILABLE, and the same revision
        // is still accepted by the next call.
        assertEquals("UNAVAILABLE", workspace.apply("SENTRY_SETTINGS_APPLY", payload, false));
        assertEquals("SUCCEEDED", workspace.apply("SENTRY_SETTINGS_APPLY", payload, true));
        assertEquals(180, prefs.getInt("dashcam_segment_s", 0));
        assertEquals(35, prefs.getInt("sentinel_min_soc", 0));
        // Lowering the quota would delete recordings: it is kept.
        assertEquals(4096, prefs.getInt("storage_quota_mb", 0));
        // The revision the edit was made against is stale now.
        assertThrows(IOException.class, () -> workspace.apply("SENTRY_SETTINGS_APPLY", payload, true));
    }

    @Test
    public void settingsScreenExportsAndImportsWithAutomationsOffAndNothingTurnedOn() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        VehicleSignals signals = ((SentryApp) context).runtime().signals;
        signals.powerLevel = 1; signals.speedKmh = 0.0; signals.gear = "P";
        signals.readAtElapsed = signals.speedAtElapsed = SystemClock.elapsedRealtime();
        // Starting state: dashcam and engine sound off, sentinel automation on. The valid import
        // later tries to flip each one.
        prefs.edit().putBoolean("dashcam_auto", false).putBoolean("sentinel_auto", true)
                .putBoolean("engine_sound_enabled", false).commit();
        File file = new File(context.getCacheDir(), "backup.json");
        // The document picker's provider: Robolectric on Java 17 cannot close a real descriptor.
        shadowOf(context.getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(file), () -> {
            try { return new FileOutputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        // Export writes the current settings into the file through the registered output stream.
        pick(activity, "Exportar configurações", file, "Configurações exportadas");
        JSONObject document = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 95 is outside the accepted 10..90 minimum-charge range, so this import must fail.
        document.getJSONObject("settings").put("dashcam_segment_s", 120).put("sentinel_min_soc", 95);
        Files.write(file.toPath(), document.toString().getBytes(StandardCharsets.UTF_8));
        pick(activity, "Importar configurações", file, "Não foi possível concluir");
        // The failed import writes none of its values.
        assertFalse(prefs.contains("dashcam_segment_s"));

        // The valid document asks to turn dashcam and engine sound on and sentinel automation off,
        // and it adds an enabled rule.
        document.getJSONObject("settings").put("sentinel_min_soc", 30).put("dashcam_auto", true)
                .put("sentinel_auto", false).put("engine_sound_enabled", true)
                .put(AutomationConfig.KEY, new JSONObject(AutomationConfig.encode(List.of(AutomationRules.Rule.acc(
                        "r1", "Ao ligar", true, true, AutomationRules.Action.DASHCAM_START, 0)))));
        Files.write(file.toPath(), document.toString().getBytes(StandardCharsets.UTF_8));
        // Import takes two steps: validation shows a dialog, and only its positive button applies
        // the backup.
        pick(activity, "Importar configurações", file, "Backup validado");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity, "Configurações importadas");
        assertEquals(120, prefs.getInt("dashcam_segment_s", 0));
        assertEquals(30, prefs.getInt("sentinel_min_soc", 0));
        // The imported rule arrives disabled, and both switches the backup turned on stay off;
        // only turning sentinel automation off takes effect.
        assertFalse(AutomationConfig.load(context).get(0).enabled);
        assertFalse(prefs.getBoolean("dashcam_auto", true));
        assertFalse(prefs.getBoolean("engine_sound_enabled", true));
        assertFalse(prefs.getBoolean("sentinel_auto", true));
    }

    /** Taps the button, answers the document picker with the file and waits for the message. */
    private void pick(Activity activity, String button, File file, String message) throws Exception {
        find(activity.getWindow().getDecorView(), button).performClick();
        // The activity started for a result is the picker; answering it with RESULT_OK and the
        // file URI acts as the user's choice.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(activity, message);
    }

    private void await(Activity activity, String message) throws InterruptedException {
        // Polls up to 1000 times with a 10 ms sleep, about 10 s, idling the main looper each round
        // so posted UI updates run.
        for (int i = 0; i < 1000 && find(activity.getWindow().getDecorView(), message) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message doubles as the assertion text, so a timeout names the text that never
        // appeared.
        assertTrue(message, find(activity.getWindow().getDecorView(), message) != null);
    }

    /**
     * Depth-first search for the first TextView whose text starts with the given text; buttons and
     * switches are TextViews, so their labels match too. Returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView label && label.getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
