/*
 * Exports app settings to a JSON file through the system document picker and imports them back,
 * with import allowed only while the car is parked. choose launches the picker. onActivityResult
 * does the file work on one background thread and posts results to the main thread. An import goes
 * through read, inspect, user confirmation, and finally importDocument followed by a runtime
 * "settings.apply" command. The parked check is repeated at each step because the vehicle state
 * can change in between.
 */
package app.jne.sentry;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SettingsActivity extends SentryActivity {
    /**
     * Request codes for the picker. onActivityResult ignores results that carry any other code.
     */
    private static final int EXPORT = 81, IMPORT = 82;
    private LinearLayout root;
    private TextView state;
    private Button export, restore;
    private AgentRuntime runtime;
    /**
     * A single thread runs export, validation and import in submission order, so they never
     * overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        runtime = ((SentryApp) getApplication()).runtime();
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(18), dp(24), dp(24));
        root.setBackgroundColor(BG);
        // text and button append to root, so root must exist first, and widgets appear in the
        // order of the calls below.
        scroll.addView(root); setContentView(scroll);
        button("Voltar", this::finish);
        text("Backup de configurações", 28);
        text("Salve os ajustes de câmeras, movimento, som, armazenamento e automações em um arquivo JSON escolhido por você.", 17);
        text("O arquivo não contém conta, pareamento, licença, senhas, histórico GPS, vídeos ou arquivos de som. Regras com geofence ou horário solar em local fixo incluem as coordenadas configuradas. Sons importados precisam existir nesta central para restaurar sua seleção.", 15);
        export = button("Exportar configurações", () -> choose(EXPORT));
        restore = button("Importar configurações", () -> choose(IMPORT));
        text("A importação exige sensores recentes, carro parado e marcha P ou N. Automações importadas começam desativadas. O arquivo não autoriza apagar gravações nem liga a gravação ou o som.", 15);
        state = text("Escolha onde salvar ou selecione um backup JNE.", 16);
    }

    private void choose(int operation) {
        // Checked before opening the picker, so the user is not sent to choose a file that would
        // then be refused.
        if (operation == IMPORT && !parked()) {
            state.setText("Para importar, pare em P ou N e aguarde a leitura dos sensores."); return;
        }
        Intent picker = new Intent(operation == EXPORT
                ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");
        // Only a suggested file name; the picker lets the user change it.
        if (operation == EXPORT) picker.putExtra(Intent.EXTRA_TITLE,
                "JNE-Sentry-configuracoes.json");
        // When no activity can handle the picker intent, startActivityForResult throws, and the
        // catch reports it on screen.
        try { startActivityForResult(picker, operation); }
        catch (RuntimeException error) {
            state.setText("Nenhum seletor de arquivos disponível nesta central."); }
    }

    @Override protected void onActivityResult(int operation, int result, Intent data) {
        super.onActivityResult(operation, result, data);
        // A cancelled pick or a missing URI leaves the screen and buttons unchanged.
        if ((operation != EXPORT && operation != IMPORT) || result != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        busy(true, operation == EXPORT ? "Exportando…" : "Validando backup…");
        // File access runs off the main thread, using the URI grant returned by the picker.
        io.execute(() -> {
            try {
                if (operation == EXPORT) {
                    SettingsBackup.writeDocument(this, uri);
                    post(() -> busy(false, "Configurações exportadas. Guarde o arquivo em local privado."));
                } else {
                    JSONObject document = SettingsBackup.readDocument(this, uri);
                    JSONObject expected = SettingsBackup.inspectDocument(this, document);
                    // Only the count from inspection is shown at this stage. Nothing is imported
                    // until the user taps the dialog's positive button.
                    post(() -> { busy(false, "Backup validado: " + expected.optInt("settings")
                            + " ajustes. Confirme a importação."); confirm(document); });
                }
            } catch (Exception error) {
                // Any failure while writing, reading or inspecting ends with the same generic
                // message and re-enables the buttons.
                post(() -> busy(false, "Não foi possível concluir. Confira se é um backup JNE válido e se o arquivo está acessível. As configurações atuais foram preservadas."));
            }
        });
    }

    private void confirm(JSONObject document) {
        // Runs on the main thread after validation, which can take long enough for the car to have
        // moved.
        if (!parked()) {
            state.setText("Importação pausada: confirme carro parado em P ou N e sensores recentes."); return;
        }
        new AlertDialog.Builder(this).setTitle("Importar configurações?")
                .setMessage("Os ajustes presentes no arquivo substituirão os atuais. Automações importadas ficarão desligadas até você revisá-las. Conta, licença, gravações e permissão de exclusão automática permanecem preservadas.")
                .setNegativeButton("Cancelar", null).setPositiveButton("Importar", (d, w) -> {
            // Checked again at tap time, because the dialog can stay open while the vehicle state
            // changes.
            if (!parked()) {
                state.setText("Importação cancelada: o estado do carro mudou ou ficou indisponível.");
                return;
            }
            busy(true, "Importando…");
            io.execute(() -> {
                try {
                    // Checked a final time on the worker thread just before writing. Throwing
                    // sends control to the refused message.
                    if (!parked()) throw new IllegalStateException("vehicle_not_parked");
                    JSONObject result = SettingsBackup.importDocument(this, document);
                    // The runtime is told to apply settings only after importDocument returns
                    // successfully.
                    runtime.command("settings.apply");
                    post(() -> busy(false, "Configurações importadas: " + result.optInt("settings")
                            + " ajustes. Revise as automações antes de ativá-las."));
                } catch (Exception error) {
                    post(() -> busy(false, "Backup recusado. Nenhuma configuração foi alterada. Confira a versão do arquivo e os sons importados."));
                }
            });
        }).show();
    }

    private boolean parked() {
        VehicleSignals v = runtime.signals;
        // Uses the older of the two sensor timestamps, so both readings must be recent. canPreview
        // makes the decision from engine state, speed, gear and that timestamp.
        return EngineSoundModel.canPreview(v.carOn(), v.speedKmh, v.gear,
                Math.min(v.readAtElapsed, v.speedAtElapsed), SystemClock.elapsedRealtime());
    }

    private void busy(boolean flag, String message) {
        // Both buttons toggle together, so no second operation can start while one is running.
        export.setEnabled(!flag); restore.setEnabled(!flag); state.setText(message);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(TEXT); view.setPadding(0, dp(12), 0, dp(12)); root.addView(view); return view;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setMinHeight(dp(56)); button.setOnClickListener(v -> action.run());
        root.addView(button); return button;
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Runs the action on the main looper, but drops it once the activity is finishing or
     * destroyed, so late results never touch its views.
     */
    private void post(Runnable action) { main.post(() -> { if (!destroyed && !isFinishing()) action.run(); }); }

    @Override protected void onDestroy() {
        // destroyed is set first. shutdownNow interrupts the running task and discards queued
        // ones, and removing callbacks drops any pending posts.
        destroyed = true; io.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy();
    }
}
