/*
 * Builds a scrollable settings screen in code and writes each control straight to the private
 * "sentry" shared preferences as the user changes it. The intent extra "section" picks what is
 * shown: "sentinel" hides the dashcam recording block, "dashcam" hides the motion block, and any
 * other value or none shows both. Controls that take effect at once (motion sensitivity, impact
 * events, masks) also call apply(), which sends "settings.apply" to the application runtime.
 * Recording options are only stored. label() and the builder helpers all append to root, so the
 * order of calls in onCreate is the on-screen order.
 */
package app.jne.sentry;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

public final class CameraSettingsActivity extends SentryActivity {
    private SharedPreferences prefs;
    /**
     * The single vertical column every helper appends to. It is assigned in onCreate and must
     * exist before label() or any builder runs.
     */
    private LinearLayout root;

    /**
     * Converts density-independent units to device pixels with rounding, e.g. 48 at density 2.75
     * gives 132.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Appends a padded text line to root and returns it, so a caller can change its text later, as
     * the sensitivity heading does.
     */
    private TextView label(String text, int size) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size);
        view.setTextColor(TEXT); view.setPadding(0, dp(12), 0, dp(8)); root.addView(view); return view;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); prefs = getSharedPreferences("sentry", MODE_PRIVATE);
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(24), dp(16), dp(24), dp(24));
        root.setBackgroundColor(BG); scroll.addView(root); setContentView(scroll);
        Button back = new Button(this); back.setText("Voltar"); back.setMinHeight(dp(48));
        back.setOnClickListener(view -> finish()); root.addView(back);
        // "sentinel".equals(section) tolerates a null extra, so a missing extra leaves both flags
        // false and every section is built.
        String section = getIntent().getStringExtra("section"); boolean sentinelOnly = "sentinel".equals(section);
        boolean dashOnly = "dashcam".equals(section);
        label(sentinelOnly ? "Detecção da Sentinela" : dashOnly ? "Configurações da Dashcam" : "Câmeras e movimento", 26);
        label("Alterações de áudio e duração entram no próximo início de gravação. As máscaras e a sensibilidade são aplicadas imediatamente.", 16);

        if (!sentinelOnly) {
        Switch audio = new Switch(this); audio.setText("Áudio na Dashcam"); audio.setTextColor(TEXT);
        audio.setMinHeight(dp(56)); audio.setChecked(prefs.getBoolean("dashcam_audio", true));
        // The listener is attached after setChecked, so restoring the saved state writes nothing;
        // the audio flag is only stored, with no apply() call.
        audio.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean("dashcam_audio", checked).apply());
        root.addView(audio);

        label("Duração de cada vídeo", 18); label("Vídeos curtos baixam mais rápido no celular. Padrão: 1 minuto.", 14); Spinner segments = new Spinner(this);
        // seconds is indexed by spinner position, so SettingsPolicy.SEGMENT_OPTIONS must list
        // durations in the same order as names.
        String[] names = {"1 minuto (padrão)", "2 minutos", "3 minutos"}; final int[] seconds = SettingsPolicy.SEGMENT_OPTIONS;
        segments.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        segments.setMinimumHeight(dp(56)); int current = SettingsPolicy.segmentSeconds(prefs.getInt("dashcam_segment_s", 60));
        // The normalised value picks the row: 120 selects index 1, 180 index 2, and any other
        // result, including the default 60, index 0.
        segments.setSelection(current == 120 ? 1 : current == 180 ? 2 : 0);
        segments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {}
            @Override public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                // Android normally reports the initial selection once the spinner is laid out, so
                // opening the screen also rewrites the current choice.
                prefs.edit().putInt("dashcam_segment_s", seconds[position]).apply();
            }
        });
        root.addView(segments);

        label("Qualidade e composição da gravação", 22);
        label("Aplicadas no próximo início. Perfis sem encoder compatível mostram indisponibilidade. Camera2 negocia a cadência suportada mais próxima e informa a fonte no estado ao vivo. A prévia é independente.", 16);
        // These keys, plus dashcam_fps, dashcam_bitrate_mbps and dashcam_overlay, are the ones
        // CapturePreferences.read parses. Every stored value must stay inside the sets
        // CaptureSettings accepts, or the whole profile falls back to defaults.
        option("Codec", "dashcam_codec", new String[]{"Automático", "H.265 / HEVC", "H.264 / AVC"}, new String[]{"AUTO", "HEVC", "AVC"}, "AUTO");
        option("Resolução", "dashcam_resolution", new String[]{"HD 1280×720", "Full HD 1920×1080"}, new String[]{"HD", "FHD"}, "HD");
        numericOption("Quadros por segundo", "dashcam_fps", new int[]{15, 24, 30}, 24);
        numericOption("Bitrate (Mbps)", "dashcam_bitrate_mbps", new int[]{2, 4, 8}, 4);
        label("Imagem gravada: grade das quatro câmeras.", 16);
        Switch overlay = new Switch(this); overlay.setText("Data e indicadores no vídeo"); overlay.setTextColor(TEXT);
        overlay.setMinHeight(dp(56)); overlay.setChecked(prefs.getBoolean("dashcam_overlay", true));
        overlay.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean("dashcam_overlay", checked).apply());
        root.addView(overlay);
        }

        if (!dashOnly) {
        // Sensitivity is stored as 1..10 while the SeekBar runs 0..9, so progress is the stored
        // value minus one; the default 5 shows at progress 4.
        TextView sensitivity = label("Sensibilidade: " + prefs.getInt("motion_sensitivity", 5), 18); SeekBar bar = new SeekBar(this);
        bar.setMax(9); bar.setProgress(prefs.getInt("motion_sensitivity", 5) - 1); bar.setMinimumHeight(dp(56)); root.addView(bar);

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            // The preference is written on every step, but the runtime is told to re-apply only
            // once, when the drag ends.
            @Override public void onStopTrackingTouch(SeekBar seekBar) { apply(); }
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sensitivity.setText("Sensibilidade: " + (progress + 1));
                // fromUser skips programmatic progress changes, so only the user's moves are
                // persisted.
                if (fromUser) prefs.edit().putInt("motion_sensitivity", progress + 1).apply();
            }
        });

        Switch impact = new Switch(this); impact.setText("Eventos de impacto pelo acelerômetro"); impact.setTextColor(TEXT);
        impact.setMinHeight(dp(56)); impact.setChecked(prefs.getBoolean("impact_events", true));
        // Unlike the dashcam switches, this toggle re-applies settings immediately.
        impact.setOnCheckedChangeListener((button, checked) -> { prefs.edit().putBoolean("impact_events", checked).apply(); apply(); });
        root.addView(impact); label("Sensibilidade de impacto", 18); Spinner impactLevel = new Spinner(this);
        impactLevel.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Baixa", "Média", "Alta"}));
        // Baixa/Média/Alta are stored as 1..3, so the selection is the stored value minus one; the
        // default 2 selects Média.
        impactLevel.setMinimumHeight(dp(56)); impactLevel.setSelection(prefs.getInt("impact_sensitivity", 2) - 1); root.addView(impactLevel);
        impactLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> p) { }
            public void onItemSelected(AdapterView<?> p, android.view.View view, int position, long id) {
                prefs.edit().putInt("impact_sensitivity", position + 1).apply(); apply();
            }
        });

        label("Máscaras de movimento", 22);
        label("Marque as regiões que devem ser ignoradas. A grade corresponde às posições na imagem gravada; o vídeo continua completo. Azul = ignorar.", 16);
        // One mask grid per camera index 0..3, each under its own key.
        for (int camera = 0; camera < 4; camera++) mask(camera);
        }
    }

    /**
     * Shows display names while storing the parallel values entry, so names and values must match
     * in length and order. The saved string is found by linear search. If it is absent, for
     * example an unknown codec, the spinner stays at position 0 and that value is stored on the
     * next selection callback.
     */
    private void option(String title, final String key, final String[] names, final String[] values, String fallback) {
        label(title, 18); Spinner spinner = new Spinner(this); spinner.setMinimumHeight(dp(56));
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        String selected = prefs.getString(key, fallback);
        for (int i = 0; i < values.length; i++) if (values[i].equals(selected)) spinner.setSelection(i);
        root.addView(spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {}
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                prefs.edit().putString(key, values[position]).apply();
            }
        });
    }

    /**
     * Works like option() for int preferences, with labels made from the numbers themselves; {15,
     * 24, 30} shows "15", "24", "30", and a saved 24 selects position 1.
     */
    private void numericOption(String title, final String key, final int[] values, int fallback) {
        label(title, 18); Spinner spinner = new Spinner(this); spinner.setMinimumHeight(dp(56));
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) names[i] = String.valueOf(values[i]);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        int selected = prefs.getInt(key, fallback);
        for (int i = 0; i < values.length; i++) if (values[i] == selected) spinner.setSelection(i);
        root.addView(spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {}
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                prefs.edit().putInt(key, values[position]).apply();
            }
        });
    }

    /**
     * Builds a 6×8 toggle grid for one camera, mirrored in a boolean[48] that is saved under
     * motion_mask_<camera> as a 48-character string of '1' (ignore) and '0'.
     */
    private void mask(final int camera) {
        label("Posição " + (camera + 1) + " na grade 2×2", 18);
        final boolean[] mask = new boolean[48]; String bits = prefs.getString("motion_mask_" + camera, "");
        // A saved string of any other length, including the empty default, is discarded, and every
        // cell starts unmasked.
        if (bits.length() == mask.length)
            for (int i = 0; i < mask.length; i++) mask[i] = bits.charAt(i) == '1';
        // Each row is 8 cells of 48dp plus 4dp margins on each side, 448dp in all, so the grid
        // sits in a horizontal scroller for narrow screens.
        HorizontalScrollView scroll = new HorizontalScrollView(this); LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        for (int row = 0; row < 6; row++) {
            LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER);
            for (int col = 0; col < 8; col++) {
                // Cells are numbered row-major: zero-based row 2, column 3 is tile 2×8+3 = 19, the
                // 20th character of the saved string.
                final int tile = row * 8 + col; final ToggleButton cell = new ToggleButton(this);
                // setChecked runs before the listener is attached, so building the grid writes
                // nothing.
                cell.setTextOn("×"); cell.setTextOff("·"); cell.setChecked(mask[tile]);
                cell.setContentDescription("Câmera " + (camera + 1) + ", linha " + (row + 1) + ", coluna " + (col + 1) + ", ignorar movimento");
                color(cell, mask[tile]);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
                params.setMargins(dp(4), dp(4), dp(4), dp(4)); line.addView(cell, params);
                cell.setOnCheckedChangeListener((button, checked) -> {
                    // The whole string is rebuilt from the shared array on every toggle, so the
                    // one key always holds all 48 cells.
                    mask[tile] = checked; color(cell, checked); StringBuilder text = new StringBuilder();
                    for (boolean bit : mask) text.append(bit ? '1' : '0');
                    prefs.edit().putString("motion_mask_" + camera, text.toString()).apply(); apply();
                });
            }
            grid.addView(line);
        }
        scroll.addView(grid); root.addView(scroll);
    }

    // Ignored (checked) cells use the accent color.
    private void color(ToggleButton view, boolean on) {
        view.setTextColor(on ? SentryTheme.onAccent(GOLD) : TEXT);
        view.setBackgroundTintList(ColorStateList.valueOf(on ? GOLD : SURFACE2));
    }
    /**
     * Sends "settings.apply" through the application's runtime; only the motion-related listeners
     * call it.
     */
    private void apply() { ((SentryApp) getApplication()).runtime().command("settings.apply"); }
}
