/*
 * Builds the cabin engine-sound settings screen and hands playback, preview, import and profile
 * listing to the shared EngineSound from the app runtime. Toggles and sliders write straight to
 * the "sentry" preferences, while profile listing and WAV import run on a single background thread
 * and return to the main thread through post. A one-second poll, started in onResume and stopped
 * in onPause, renders the engine's reported state and keeps the enable switch matched to it.
 * Tapping Parar áudio clears the enable preference and stops the engine.
 */
package app.jne.sentry;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main-thread UI state is rebuilt from preferences and the engine status; no playback state is
 * held here beyond what the widgets show.
 */
public final class SoundActivity extends SentryActivity {
    /**
     * Request code that onActivityResult uses to pick out results from the WAV document picker.
     */
    private static final int IMPORT_SOUND = 72;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread, so imports and profile listings run one at a time in submission order and
     * never keep the process alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "jne-sentry-sound-documents");
        t.setDaemon(true);
        return t;
    });
    /**
     * Parallel to profileAvailable and to the spinner entries: index n in each list describes the
     * same profile.
     */
    private final List<String> profileIds = new ArrayList<>();
    private final List<Boolean> profileAvailable = new ArrayList<>();
    private AgentRuntime runtime;
    private EngineSound sound;
    private SharedPreferences prefs;
    private Typeface body, title;
    private TextView state, importState;
    private Button importButton;
    private Spinner profiles;
    private Switch enabledControl;
    /**
     * True only between onResume and onPause; the poll loop stops once it goes false.
     */
    private boolean active;
    /**
     * Set in onDestroy so callbacks already queued on the handler skip their UI work.
     */
    private volatile boolean destroyed;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = ((SentryApp) getApplication()).runtime();
        sound = runtime.engineSound;
        prefs = getSharedPreferences("sentry", MODE_PRIVATE);
        // If a bundled font cannot be loaded, both faces fall back to the system defaults instead
        // of failing the screen.
        try {
            body = Typeface.createFromAsset(getAssets(), "fonts/Inter.ttf");
            title = Typeface.createFromAsset(getAssets(), "fonts/Sora.ttf");
        } catch (RuntimeException ignored) { body = Typeface.DEFAULT; title = Typeface.DEFAULT_BOLD; }
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        LinearLayout page = column(); page.setPadding(px(24), px(18), px(24), px(24));
        scroll.addView(page); setContentView(scroll);
        Button back = button("Voltar", this::finish); page.addView(back, new LinearLayout.LayoutParams(px(120), px(52)));
        page.addView(text("Som do carro", 28, TEXT, true));
        page.addView(text("Nos alto-falantes da cabine. Acompanha a velocidade, o acelerador e o freio.", 15, MUTED, false));

        LinearLayout playback = card(page);
        // Starts from the stored preference; renderStatus later flips it to the engine's reported
        // enabled flag, and that setChecked also fires this switch's listener, writing the value
        // back to preferences.
        enabledControl = toggle(playback, "Ativar som na cabine", "engine_sound_enabled", false);
        state = text("Conferindo sensores e áudio…", 15, GOLD, false);
        playback.addView(state);

        LinearLayout choose = card(page);
        choose.addView(text("Perfil de som", 20, TEXT, true));
        // Kept disabled until loadProfiles has filled it, so no selection can be made against an
        // empty list.
        profiles = new Spinner(this); profiles.setMinimumHeight(px(56)); profiles.setEnabled(false);
        choose.addView(profiles);
        choose.addView(text("Dois perfis sintetizados JNE incluídos. Você também pode importar um loop WAV PCM de até 30 segundos.", 14, MUTED, false));
        importButton = button("Importar WAV", this::chooseDocument); choose.addView(importButton);
        importState = text("", 14, MUTED, false); choose.addView(importState);

        LinearLayout effects = card(page);
        effects.addView(text("Ajustes", 20, TEXT, true));
        // Volume is capped at 30 while the other effect sliders go to 100; slider clamps any
        // stored value to the given maximum.
        slider(effects, "Volume", "engine_sound_level_pct", 15, 30);
        slider(effects, "Intensidade ao acelerar", "engine_sound_intensity_pct", 60, 100);
        slider(effects, "Grave", "engine_sound_bass_pct", 80, 100);
        slider(effects, "Estalos na desaceleração", "engine_sound_pops_pct", 40, 100);
        slider(effects, "Abertura estéreo", "engine_sound_spread_pct", 0, 100);
        effects.addView(text("A abertura atua nos canais esquerdo e direito do Android. A distribuição física depende do sistema de áudio da central.", 14, MUTED, false));
        toggle(effects, "Assobio do supercharger", "engine_sound_supercharger", true);

        LinearLayout preview = card(page);
        preview.addView(text("Ouvir prévia", 20, TEXT, true));
        preview.addView(text("Uma acelerada de quatro segundos. Disponível parado, em P ou N, com os sensores atualizados.", 14, MUTED, false));
        preview.addView(button("Tocar prévia", () -> {
            VehicleSignals signals = runtime.signals;
            // Freshness is judged on the earlier of the two sensor timestamps, so a stale speed or
            // a stale read time alone is enough for the engine to refuse; a refusal only shows a
            // hint, and the status is redrawn either way.
            boolean accepted = sound.preview(signals.carOn(), signals.speedKmh, signals.gear,
                    Math.min(signals.readAtElapsed, signals.speedAtElapsed));
            if (!accepted) importState.setText("Prévia indisponível: confirme carro parado em P ou N e sensores atualizados.");
            renderStatus();
        }));
        // Clears the stored enable flag before stopping, so the next status render reports
        // playback disabled and unchecks the switch.
        preview.addView(button("Parar áudio", () -> { prefs.edit().putBoolean("engine_sound_enabled", false).apply(); sound.stop(); renderStatus(); }));
        loadProfiles();
    }

    /**
     * Restricts the picker to audio and suggests the common WAV MIME types; devices without a
     * document picker throw, which is shown as a message.
     */
    private void chooseDocument() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "audio/wav", "audio/x-wav", "audio/wave", "audio/vnd.wave" });
        try { startActivityForResult(intent, IMPORT_SOUND); }
        catch (RuntimeException ignored) { importState.setText("Nenhum seletor de arquivos disponível nesta central."); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores cancels, other request codes and results without a URI, so the import button
        // stays enabled in those cases.
        if (request != IMPORT_SOUND || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The button stays disabled until the background import reports success or failure,
        // preventing a second import from queueing behind the first.
        importButton.setEnabled(false); importState.setText("Importando e conferindo WAV…");
        io.execute(() -> {
            try {
                // Fallback label used when the provider returns no cursor, no row or a null
                // display name.
                String name = "Meu som";
                try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
                }
                // Runs off the main thread; on success the new profile id becomes the selected
                // profile before the list is reloaded, so the spinner lands on it.
                JSONObject imported = sound.importProfile(uri, name);
                prefs.edit().putString("engine_sound_profile", imported.getString("id")).apply();
                post(() -> { importButton.setEnabled(true); importState.setText("Som importado. Selecione Ativar ou Tocar prévia para ouvir."); loadProfiles(); });
            } catch (Exception error) {
                // Every failure, including a failed name query, ends here and is mapped to a user
                // message from the exception text.
                post(() -> { importButton.setEnabled(true); importState.setText(importError(error.getMessage())); });
            }
        });
    }

    /**
     * Matches on substrings of the exception message, e.g. a message containing
     * "sound_loop_duration" yields the 30-second hint; a null message gets the generic text and
     * any unrecognised one gets the WAV format guidance.
     */
    private static String importError(String error) {
        if (error == null) return "Não foi possível importar este arquivo.";
        if (error.contains("sound_file_too_large")) return "Arquivo maior que 8 MB. Escolha um loop mais curto.";
        if (error.contains("sound_loop_duration")) return "Escolha um loop de áudio de até 30 segundos.";
        if (error.contains("sound_profile_limit")) return "O limite de 32 sons importados foi atingido.";
        if (error.contains("sound_integrity_failed")) return "O arquivo de som não corresponde à cópia importada. Importe o WAV novamente.";
        return "Use um arquivo WAV PCM de 16 bits, mono ou estéreo, entre 8 e 48 kHz.";
    }

    /**
     * Fetches the profile list on the io thread, then rebuilds the spinner on the main thread with
     * the stored selection preselected.
     */
    private void loadProfiles() {
        io.execute(() -> {
            JSONArray list = sound.profiles(); post(() -> {
                // The listener is detached while the parallel lists and adapter are rebuilt.
                profiles.setOnItemSelectedListener(null); profileIds.clear(); profileAvailable.clear();
                // Index stays 0 when the stored id is not found, so the first listed profile is
                // shown.
                List<String> names = new ArrayList<>(); String selected = prefs.getString("engine_sound_profile", "electric"); int index = 0;
                for (int n = 0; n < list.length(); n++) {
                    // Entries that are not JSON objects are skipped and never appear in the
                    // spinner.
                    JSONObject item = list.optJSONObject(n); if (item == null) continue;
                    String id = item.optString("id"); if (id.equals(selected)) index = names.size();
                    profileIds.add(id); profileAvailable.add(item.optBoolean("installed", false)); names.add(item.optString("name", id));
                }
                // Keep a selected local profile visible even when it is no longer listed
                if (EngineSoundProfile.isLocalId(selected) && !profileIds.contains(selected)) {
                    // Example: with ids [electric, X] and a stored local id absent from the list,
                    // it is appended at index 2, marked unavailable, and preselected.
                    index = names.size(); profileIds.add(selected); profileAvailable.add(false);
                    names.add("Perfil selecionado indisponível");
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                profiles.setAdapter(adapter); profiles.setSelection(index); profiles.setEnabled(!names.isEmpty());
                profiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position >= 0 && position < profileIds.size()) {
                            // Choosing an unavailable profile never changes the stored preference;
                            // the spinner is moved back to the stored profile if it is listed at
                            // another position.
                            if (!profileAvailable.get(position)) {
                                importState.setText("Este som não passou na conferência de integridade. Importe o WAV novamente ou escolha outro perfil.");
                                String current = prefs.getString("engine_sound_profile", "electric");
                                int previous = profileIds.indexOf(current);
                                // When the stored profile is itself the unavailable entry,
                                // previous equals position and the spinner is left where it is.
                                if (previous >= 0 && previous != position) profiles.setSelection(previous);
                            } else prefs.edit().putString("engine_sound_profile", profileIds.get(position)).apply();
                        }
                        // Recolours the selected item's text view to the screen's text colour each
                        // time a selection lands.
                        if (view instanceof TextView) ((TextView) view).setTextColor(TEXT);
                    }
                    @Override public void onNothingSelected(AdapterView<?> parent) {}
                });
            });
        });
    }

    private void renderStatus() {
        // A missing state yields an empty string, which falls to the default "Som desligado"
        // label.
        JSONObject status = sound.status(); String raw = status.optString("state"), label;
        switch (raw) {
            case "PLAYING": label = "Som ativo na cabine"; break;
            case "PREVIEW": label = "Tocando prévia"; break;
            case "CAR_OFF": label = "Aguardando o carro ligar"; break;
            case "WAITING_TELEMETRY": case "STALE_TELEMETRY": label = "Aguardando velocidade e alimentação do carro"; break;
            case "FOCUS_LOST": label = "Pausado por outro áudio"; break;
            case "UNAVAILABLE": label = "Áudio indisponível nesta central: " + status.optString("lastError"); break;
            case "MUTED": label = "Volume em zero"; break;
            default: label = "Som desligado";
        }
        state.setText(label);
        // Changes the switch only when it differs from the engine, so repeated polls do not
        // retrigger the listener.
        if (enabledControl.isChecked() != status.optBoolean("enabled")) enabledControl.setChecked(status.optBoolean("enabled"));
    }

    /**
     * Each toggle reads and writes its own boolean preference key; the returned Switch lets the
     * caller keep a reference.
     */
    private Switch toggle(LinearLayout parent, String label, String key, boolean defaultValue) {
        Switch control = new Switch(this); control.setText(label); control.setTextColor(TEXT); control.setTextSize(16); control.setTypeface(body); control.setMinimumHeight(px(56));
        control.setChecked(prefs.getBoolean(key, defaultValue)); control.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(key, checked).apply());
        parent.addView(control); return control;
    }

    private void slider(LinearLayout parent, String label, String key, int defaultValue, int max) {
        // The stored value is clamped to 0..max, e.g. a stored 45 with max 30 shows as 30%; the
        // clamped value is not saved unless the user moves the bar.
        int value = Math.max(0, Math.min(max, prefs.getInt(key, defaultValue))); TextView caption = text(label + " · " + value + "%", 16, TEXT, false); parent.addView(caption);
        SeekBar control = new SeekBar(this); control.setMax(max); control.setProgress(value); control.setMinimumHeight(px(52)); parent.addView(control);
        control.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The caption follows every change, but only user drags are persisted.
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { caption.setText(label + " · " + progress + "%"); if (fromUser) prefs.edit().putInt(key, progress).apply(); }
            @Override public void onStartTrackingTouch(SeekBar bar) {} @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
    }

    private LinearLayout column() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    /**
     * Adds a rounded SURFACE panel to the page with a top margin and returns it so sections can
     * add their rows to it.
     */
    private LinearLayout card(LinearLayout page) {
        LinearLayout view = column(); view.setPadding(px(18), px(14), px(18), px(14));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(SURFACE); bg.setCornerRadius(px(14)); view.setBackground(bg);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, px(14), 0, 0); page.addView(view, params); return view;
    }
    private TextView text(String content, int size, int color, boolean heading) { TextView view = new TextView(this); view.setText(content); view.setTextSize(size); view.setTextColor(color); view.setTypeface(heading ? title : body); view.setPadding(0, px(6), 0, px(8)); return view; }
    private Button button(String label, Runnable action) { Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextColor(TEXT); button.setTypeface(body); button.setMinHeight(px(52)); button.setOnClickListener(view -> action.run()); return button; }
    /**
     * Converts dp to pixels with rounding, e.g. 24 dp at density 2.0 gives 48 px.
     */
    private int px(float dp) { return Math.round(getResources().getDisplayMetrics().density * dp); }
    // Runs on the main thread only while the activity is still alive
    private void post(Runnable action) { handler.post(() -> { if (!destroyed && !isFinishing()) action.run(); }); }

    // Refreshes the playback status once per second while resumed
    private final Runnable poll = new Runnable() { @Override public void run() { if (!active || destroyed) return; renderStatus(); handler.postDelayed(this, 1000); } };
    /**
     * Posts the poll immediately, so status renders as soon as the screen resumes.
     */
    @Override protected void onResume() { super.onResume(); active = true; handler.post(poll); }
    /**
     * Removing the callback here stops the loop and avoids a second chain being started by the
     * next onResume; any running preview is cancelled when the screen leaves the foreground.
     */
    @Override protected void onPause() { active = false; handler.removeCallbacks(poll); sound.cancelPreview(); super.onPause(); }
    /**
     * shutdownNow interrupts an import in progress, and clearing all handler messages drops
     * pending posts and poll runs.
     */
    @Override protected void onDestroy() { destroyed = true; active = false; handler.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }
}
