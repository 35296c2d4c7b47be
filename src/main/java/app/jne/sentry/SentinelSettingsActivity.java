/*
 * Sets the sentinel's event window and minimum charge: the seconds kept before and after an event
 * (the ranges SentryPreEventBuffer clamps to) and the charge below which the sentinel pauses (10 to
 * 90 %, the range CapturePolicy.decide accepts). Each slider writes its "sentry" preference as it
 * moves and tells the runtime with "settings.apply" when the drag ends.
 */
package app.jne.sentry;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SentinelSettingsActivity extends SentryActivity {
    private SentryUi ui;
    private LinearLayout root;
    private SharedPreferences prefs;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new SentryUi(this);
        prefs = getSharedPreferences("sentry", MODE_PRIVATE);
        ScrollView scroll = new ScrollView(this);
        root = ui.column(24);
        root.setBackgroundColor(BG);
        scroll.addView(root);
        setContentView(scroll);
        root.addView(ui.button("Voltar", false, this::finish));
        ui.gap(root, 12);
        root.addView(ui.text("Janela dos eventos e bateria", 24, true));
        root.addView(ui.text("Cada evento guarda um vídeo com os segundos antes e depois dele.", 16, false));
        slider("Segundos antes do evento", " s", "sentinel_pre_s", AgentRuntime.PRE_S, 0, 60);
        slider("Segundos depois do evento", " s", "sentinel_post_s", AgentRuntime.POST_S, 5, 300);
        slider("Bateria mínima para vigiar", "%", "sentinel_min_soc", AgentRuntime.MIN_SOC, 10, 90);
        root.addView(ui.text("Abaixo da bateria mínima a Sentinela pausa para preservar a bateria do carro.", 14, false));
    }

    private void slider(String title, String unit, String key, int fallback, int min, int max) {
        ui.gap(root, 16);
        TextView label = ui.text("", 18, true);
        root.addView(label);
        SeekBar bar = new SeekBar(this);
        bar.setMax(max - min);
        bar.setMinimumHeight(ui.dp(56));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(title + ": " + (progress + min) + unit);
                if (fromUser) prefs.edit().putInt(key, progress + min).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                ((SentryApp) getApplication()).runtime().command("settings.apply");
            }
        });
        bar.setProgress(Math.max(min, Math.min(max, prefs.getInt(key, fallback))) - min);
        label.setText(title + ": " + (bar.getProgress() + min) + unit);
        root.addView(bar);
    }
}
