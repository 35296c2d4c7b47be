/*
 * Lists the journal's trips or charges, opens a detail dialog for any row, exports one entry as
 * JSON to a file the user picks, and edits the optional battery-capacity preference. Journal reads
 * and file writes run on one background worker, and the results are posted back to the main-thread
 * Handler. Only that Handler touches the views and the loading, showCharges and exportJson fields.
 * While the screen is resumed, a runnable that re-posts itself reloads the list every five
 * seconds. Export runs in three steps: build the JSON on the worker, hold it in exportJson while
 * the system file picker is open, then write it when the result returns.
 */
package app.jne.sentry;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TripActivity extends SentryActivity {
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs journal reads and document writes one at a time, in the order they were
   * submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private LinearLayout list;
  private TextView state;
  /**
   * loading stops a second read from starting while one is queued or running; resumed decides
   * whether refresh keeps re-posting itself.
   */
  private boolean loading, resumed;
  /**
   * Holds the serialized export while the file picker is open; onActivityResult consumes it and
   * clears it.
   */
  private String exportJson;
  private boolean showCharges;
  /**
   * onResume runs it once at once; after that it re-posts every 5000 ms until resumed turns false.
   */
  private final Runnable refresh = new Runnable() { public void run() { if (resumed) { load(); main.postDelayed(this, 5000); } } };

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    root.setPadding(dp(20), dp(16), dp(20), dp(12));
    setContentView(root);
    root.addView(text("Viagens e recargas", 25, GOLD));
    root.addView(text("Histórico salvo nesta central", 15, MUTED));

    Button capacity = new Button(this);
    capacity.setText("Capacidade da bateria · opcional");
    capacity.setAllCaps(false);
    capacity.setMinHeight(dp(48));
    capacity.setOnClickListener(v -> editCapacity());
    root.addView(capacity);

    LinearLayout tabs = new LinearLayout(this);
    // The flag is set before load, so a load skipped as busy is caught later by the tab check in
    // the posted result.
    button(tabs, "Viagens", () -> { showCharges = false; load(); });
    button(tabs, "Recargas", () -> { showCharges = true; load(); });
    button(tabs, "Atualizar", this::load);
    button(tabs, "Voltar", this::finish);
    root.addView(tabs);
    state = text("Carregando histórico…", 15, MUTED);
    root.addView(state);

    ScrollView scroll = new ScrollView(this);
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(list);
    // A height of 0 with weight 1 lets the scroll view fill whatever height the header rows leave.
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
  }

  private TripJournal journal() {
    return ((SentryApp) getApplication()).runtime().journal;
  }

  private void editCapacity() {
    EditText input = new EditText(this);
    input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
    input.setSingleLine(true);
    input.setHint("Capacidade útil em kWh");
    // Pre-fills the stored string, or an empty field when nothing is saved.
    input.setText(getSharedPreferences("sentry", MODE_PRIVATE).getString("battery_capacity_kwh", ""));
    input.setPadding(dp(20), dp(12), dp(20), dp(12));
    // The positive button gets a null listener here and its real handler in the show listener, so
    // invalid input keeps the dialog open instead of dismissing it.
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle("Capacidade útil da bateria")
      .setMessage("Usada somente para estimar a energia pela variação de SOC. Deixe vazio se não souber. A alteração vale para novas viagens e recargas.")
      .setView(input)
      .setPositiveButton("Salvar", null)
      .setNegativeButton("Cancelar", null)
      .create();
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      // A comma is accepted as the decimal separator, e.g. "60,5" becomes 60.5.
      String raw = input.getText().toString().trim().replace(',', '.');
      if (raw.isEmpty()) {
        // An empty field removes the key instead of storing an empty value.
        getSharedPreferences("sentry", MODE_PRIVATE).edit().remove("battery_capacity_kwh").apply();
        dialog.dismiss();
        return;
      }
      try {
        double value = Double.parseDouble(raw);
        // Accepts 1 to 250 inclusive; NaN, "Infinity" and out-of-range values fall into the same
        // error path as unparsable text. For example "0.5" is rejected, while "75" is stored as
        // "75.0".
        if (!Double.isFinite(value) || value < 1 || value > 250) throw new NumberFormatException();
        getSharedPreferences("sentry", MODE_PRIVATE).edit().putString("battery_capacity_kwh", Double.toString(value)).apply();
        dialog.dismiss();
      } catch (NumberFormatException ignored) {
        input.setError("Informe de 1 a 250 kWh ou deixe vazio.");
      }
    }));
    dialog.show();
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // Loads now and schedules the next periodic reload.
    refresh.run();
  }

  @Override protected void onPause() {
    resumed = false;
    // Drops the pending repost so no reload fires while paused.
    main.removeCallbacks(refresh);
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Posted callbacks check isDestroyed, so work that finishes after this point does not touch
    // the views.
    worker.shutdown();
    super.onDestroy();
  }

  private void load() {
    // A call that arrives mid-load is dropped rather than queued.
    if (loading || isFinishing() || isDestroyed()) return;
    loading = true;
    // Snapshots the tab so the result is rendered by what was actually queried.
    boolean charges = showCharges;
    worker.execute(() -> {
      try {
        // Reads at most 100 entries.
        JSONArray values = charges ? journal().charges(100) : journal().trips(100);
        JSONObject status = journal().status();
        main.post(() -> {
          // Cleared before the stale-tab check so the recursive load below is not blocked by the
          // guard.
          loading = false;
          if (isFinishing() || isDestroyed()) return;
          // The user switched tabs while this read ran; discard it and read the other list.
          if (charges != showCharges) {
            load();
            return;
          }
          list.removeAllViews();
          // On the trip tab, only a tripState of ACTIVE counts as a trip in progress.
          state.setText(charges ? chargeStatus(status) : "ACTIVE".equals(status.optString("tripState")) ? "Viagem em andamento" : "Nenhuma viagem em andamento");
          if (values.length() == 0) {
            list.addView(text(charges
              ? "Nenhuma recarga registrada. O histórico começa quando o carro informa que está carregando."
              : "Nenhuma viagem registrada. O histórico começa com o carro ligado, em D ou R e em movimento.", 17, MUTED));
          }
          for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (item == null) continue;
            Button row = new Button(this);
            row.setAllCaps(false);
            row.setTextColor(TEXT);
            row.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
            row.setText((charges ? "Recarga · " : "Viagem · ") + date(item.optLong("start_ms")) + " · " + label(item.optString("state")) + "\n"
              + duration(item.optLong("duration_ms"))
              + (charges ? " · SOC " + number(item, "soc_start", "%") + " → " + number(item, "soc_end", "%")
              : " · " + number(item, "distance_km", " km")));
            row.setMinHeight(dp(80));
            row.setPadding(dp(14), dp(8), dp(14), dp(8));
            // The captured item is shown as is; details does not read the journal again.
            row.setOnClickListener(v -> details(item, charges));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          }
        });
      } catch (Exception ex) {
        main.post(() -> {
          loading = false;
          if (!isDestroyed()) state.setText("Não foi possível ler o histórico: " + ex.getClass().getSimpleName());
        });
      }
    });
  }

  private String chargeStatus(JSONObject status) {
    String state = status.optString("chargeState");
    // ACTIVE and CHARGING both count as ongoing; any other value, including a missing one, means
    // no charge in progress.
    if ("ACTIVE".equals(state) || "CHARGING".equals(state)) return "Recarga em andamento";
    if ("UNKNOWN".equals(state)) return "Estado de recarga indisponível nesta leitura";
    return "Nenhuma recarga em andamento";
  }

  private void details(JSONObject tripJson, boolean charge) {
    StringBuilder detail = new StringBuilder();
    detail.append("Estado: ").append(label(tripJson.optString("state")))
      .append("\nInício: ").append(date(tripJson.optLong("start_ms")))
      .append("\nFim: ").append(tripJson.isNull("end_ms") ? "Em andamento" : date(tripJson.optLong("end_ms")))
      .append("\nDuração: ").append(duration(tripJson.optLong("duration_ms")));
    // Only trips have movement, distance, GPS and speed fields.
    if (!charge) detail
      .append("\nTempo em movimento observado: ").append(duration(tripJson.optLong("moving_ms")))
      .append("\nDistância: ").append(number(tripJson, "distance_km", " km"))
      .append("\nFonte da distância: ").append(distanceLabel(tripJson.optString("distance_source")))
      .append("\nOdômetro: ").append(number(tripJson, "odometer_km", " km"))
      .append("\nGPS: ").append(number(tripJson, "gps_km", " km"))
      .append("\nPontos GPS: ").append(tripJson.optInt("point_count"))
      .append("\nVelocidade máxima: ").append(number(tripJson, "max_speed_kmh", " km/h"));
    detail.append("\nSOC: ").append(number(tripJson, "soc_start", "%")).append(" → ").append(number(tripJson, "soc_end", "%"))
      .append("\nVariação de SOC: ").append(number(tripJson, "soc_delta_pct", " pontos percentuais"));
    // A missing energy_kwh counts as null here. The reason NO_CONFIGURED_CAPACITY selects the
    // capacity message; any other reason, or none, selects the SOC message.
    if (!tripJson.isNull("energy_kwh")) {
      detail.append("\nEnergia estimada pelo SOC: ").append(number(tripJson, "energy_kwh", " kWh"));
    } else {
      detail.append("\nEnergia indisponível: ").append("NO_CONFIGURED_CAPACITY".equals(tripJson.optString("energy_reason"))
        ? "capacidade da bateria não configurada"
        : "não há leituras de SOC suficientes na direção esperada");
    }
    TextView body = text(detail.toString(), 17, TEXT);
    body.setPadding(dp(20), dp(12), dp(20), dp(12));
    body.setTextIsSelectable(true);
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(BG);
    scroll.addView(body);
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
      .setTitle(charge ? "Detalhes da recarga" : "Detalhes da viagem").setView(scroll)
      .setPositiveButton("Fechar", null)
      .setNeutralButton("Exportar JSON", (d, w) -> prepareExport(tripJson, charge));
    // Only trips get the route button, which passes the entry's id as the "tripId" extra.
    if (!charge) builder.setNegativeButton("Ver trajeto GPS", (d, w) -> startActivity(new Intent(this, TripMapActivity.class)
      .putExtra("tripId", tripJson.optString("id"))));
    builder.show();
  }

  private void prepareExport(JSONObject tripJson, boolean charge) {
    Toast.makeText(this, "Preparando arquivo…", Toast.LENGTH_SHORT).show();
    worker.execute(() -> {
      try {
        JSONObject export = new JSONObject().put("format", "jne.sentry.history/1")
          .put("exportedAt", System.currentTimeMillis()).put(charge ? "charge" : "trip", tripJson);
        // Trip exports also include up to 20000 GPS points read from the journal on the worker.
        if (!charge) export.put("points", journal().points(tripJson.optString("id"), 20000));
        String json = export.toString(2);
        main.post(() -> {
          if (isDestroyed()) return;
          // Stored before the picker opens, because the text is only written once the result
          // arrives.
          exportJson = json;
          Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/json")
            .putExtra(Intent.EXTRA_TITLE, "JNE-Sentry-" + (charge ? "recarga-" : "viagem-") + tripJson.optLong("start_ms") + ".json");
          // The catch covers systems with no activity that handles ACTION_CREATE_DOCUMENT.
          try { startActivityForResult(request, 601); }
          catch (Exception ignored) { Toast.makeText(this, "Esta central não oferece um seletor de arquivos.", Toast.LENGTH_LONG).show(); }
        });
      } catch (Exception ignored) { main.post(() -> Toast.makeText(this, "Não foi possível preparar a exportação.", Toast.LENGTH_LONG).show()); }
    });
  }

  @Override protected void onActivityResult(int code, int resultCode, Intent data) {
    super.onActivityResult(code, resultCode, data);
    if (code != 601) return;
    // Taken and cleared first, so a later result cannot write the same or stale data again.
    String json = exportJson;
    exportJson = null;
    // Cancelling, a missing URI or no pending JSON writes nothing and shows no message.
    if (resultCode != RESULT_OK || data == null || data.getData() == null || json == null) return;
    Uri uri = data.getData();
    worker.execute(() -> {
      String message;
      // Mode "w" opens the document for writing; try-with-resources closes the stream even when
      // the write fails.
      try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
        // A null stream from the resolver is treated like any other write failure.
        if (output == null) throw new IOException("document_unavailable");
        output.write(json.getBytes(StandardCharsets.UTF_8));
        output.flush();
        message = "Histórico exportado.";
      } catch (Exception ex) { message = "Não foi possível salvar o arquivo."; }
      final String shown = message;
      main.post(() -> Toast.makeText(this, shown, Toast.LENGTH_LONG).show());
    });
  }

  private TextView text(String value, int size, int color) {
    TextView view = new TextView(this);
    view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(5), 0, dp(8)); return view;
  }

  private void button(LinearLayout row, String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label); button.setAllCaps(false); button.setMinHeight(dp(52));
    button.setOnClickListener(v -> action.run());
    row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  }

  /**
   * Converts dp to pixels, e.g. a density of 2.0 turns dp(20) into 40.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private static String date(long value) {
    // Zero or negative timestamps show a dash; a new formatter is built on each call and uses the
    // default locale and time zone.
    return value <= 0 ? "—" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(value));
  }
  private static String duration(long millis) {
    // Negative input clamps to 0; e.g. 3723500 ms is 3723 s, shown as "1h 02min 03s".
    long total = Math.max(0, millis) / 1000; return String.format(Locale.getDefault(), "%dh %02dmin %02ds", total / 3600, total / 60 % 60, total % 60);
  }
  private static String number(JSONObject value, String key, String suffix) {
    // Null or absent keys show a dash; otherwise two decimals with the locale's separator, e.g.
    // 12.3 with " km" becomes "12.30 km" or "12,30 km".
    return value.isNull(key) || !value.has(key) ? "—" : String.format(Locale.getDefault(), "%.2f", value.optDouble(key)) + suffix;
  }
  private static String label(String value) {
    // Any unrecognized or empty state maps to the unavailable label.
    return "ACTIVE".equals(value) ? "Em andamento" : "COMPLETED".equals(value) ? "Concluída" : "INTERRUPTED".equals(value) ? "Interrompida" : "Indisponível";
  }
  private static String distanceLabel(String source) {
    // Only ODOMETER and GPS are recognized; anything else reads as unavailable.
    return "ODOMETER".equals(source) ? "Odômetro" : "GPS".equals(source) ? "GPS" : "Indisponível";
  }
}
