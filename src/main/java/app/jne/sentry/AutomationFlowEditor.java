/*
 * Full-screen editor of the automation flows, opened from AutomationActivity and built with its
 * helpers. Lists the programs of AutomationFlowConfig; each is edited as its JSON object in the
 * stored document's format, and the whole set is saved only after AutomationFlowConfig decodes and
 * validates it, so a refused flow leaves the stored document as it was. Status and history are
 * read off the main thread, since those calls wait for the agent's tick.
 */
package app.jne.sentry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Editor of automation flows with their status and history. */
final class AutomationFlowEditor {
  /**
   * Supplies every view helper (column, text, button, px, shape) and color used here, and is the
   * context for the dialogs, toasts and AutomationFlowConfig calls.
   */
  private final AutomationActivity ui;
  private final AgentRuntime runtime;
  /**
   * The set last loaded by reload; card and edit indexes point into it, so a saved change must be
   * followed by reload to keep those indexes matching the cards on screen.
   */
  private List<AutomationProgram.Program> programs = new ArrayList<>();
  /**
   * The views from list down to history are assigned only in open(), so reload, refresh and later
   * must not run before open has built them.
   */
  private LinearLayout list;
  private Button add;
  private TextView status;
  private TextView history;

  AutomationFlowEditor(AutomationActivity ui, AgentRuntime runtime) {
    this.ui = ui;
    this.runtime = runtime;
  }

  /**
   * Builds the full-screen dialog and assigns add, status, list and history before reload, which
   * reads list and add and then starts the first status refresh.
   */
  void open() {
    Dialog dialog = new Dialog(ui, android.R.style.Theme_Material_NoActionBar_Fullscreen);
    LinearLayout root = ui.column();
    root.setPadding(ui.px(22), ui.px(18), ui.px(22), ui.px(16));
    root.setBackgroundColor(ui.BG);
    LinearLayout top = new LinearLayout(ui);
    top.setGravity(Gravity.CENTER_VERTICAL);
    ui.button(top, "Voltar", dialog::dismiss, false);
    top.addView(ui.text("Fluxos avançados", 26, ui.TEXT, true),
      new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ui.button(top, "Atualizar", this::refresh, false);
    // Passing -1 makes edit start a new flow; reload disables this button at MAX_PROGRAMS or when
    // the stored document fails to load.
    add = ui.button(top, "Novo fluxo", () -> edit(-1), true);
    root.addView(top);
    root.addView(ui.text("Cada fluxo tem um gatilho (condição, evento ou manual), uma condição de guarda, passos e um intervalo mínimo. Edite-o no formato JSON salvo.", 15, ui.MUTED, false));
    ScrollView scroll = new ScrollView(ui);
    LinearLayout content = ui.column();
    status = ui.text("", 16, ui.TEXT, false);
    content.addView(status);
    list = ui.column();
    content.addView(list);
    content.addView(ui.text("Histórico", 20, ui.TEXT, true));
    history = ui.text("", 14, ui.MUTED, false);
    content.addView(history);
    scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    dialog.setContentView(root);
    dialog.show();
    reload();
  }

  /**
   * Rebuilds the list from the stored document on every call; a load failure shows the reason
   * instead of cards and disables add, so no new flow is appended to a set that could not be read.
   */
  private void reload() {
    list.removeAllViews();
    try {
      programs = AutomationFlowConfig.load(ui);
      add.setEnabled(programs.size() < AutomationProgram.MAX_PROGRAMS);
      if (programs.isEmpty()) list.addView(ui.text("Nenhum fluxo cadastrado. Toque em Novo fluxo para começar.", 18, ui.MUTED, false));
      // Each card keeps its position n, which stays valid only until the next reload replaces
      // programs and the cards.
      for (int n = 0; n < programs.size(); n++) card(n, programs.get(n));
    } catch (RuntimeException error) {
      list.addView(ui.text(reason(error), 17, ui.ERROR, false));
      add.setEnabled(false);
    }
    // Status is re-read after every reload, so a save or refusal is followed by fresh counters.
    refresh();
  }

  private void card(int index, AutomationProgram.Program program) {
    LinearLayout card = ui.column();
    card.setPadding(ui.px(18), ui.px(14), ui.px(18), ui.px(16));
    card.setBackground(ui.shape(ui.CARD));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, ui.px(12), 0, 0);
    list.addView(card, params);
    LinearLayout titleRow = new LinearLayout(ui);
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    titleRow.addView(ui.text(program.name(), 20, ui.TEXT, true),
      new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Switch enabled = new Switch(ui);
    enabled.setText("Ativo  ");
    enabled.setTextColor(ui.TEXT);
    enabled.setTextSize(16);
    enabled.setMinHeight(ui.px(56));
    enabled.setChecked(program.enabled());
    // Copies the list, puts the toggled copy of this program at the card's index and saves the
    // whole set; a refused save still reloads, so the switch goes back to the stored value.
    enabled.setOnCheckedChangeListener((view, checked) -> {
      List<AutomationProgram.Program> next = new ArrayList<>(programs);
      next.set(index, program.enabled(checked));
      persist(next);
    });
    titleRow.addView(enabled);
    card.addView(titleRow);
    String trigger = switch (program.trigger()) {
      case CONDITION -> "Quando a condição passa a valer";
      case EVENT -> "No evento " + program.event() + (program.eventKey().isEmpty() ? "" : " (" + program.eventKey() + ")");
      case MANUAL -> "Somente manual";
    };
    // The cooldown is shown in whole seconds by integer division: 60000 ms gives 60 s and 1500 ms
    // gives 1 s.
    card.addView(ui.text(trigger + " · " + program.steps().size() + " passo(s) · intervalo mínimo "
      + program.cooldownMs() / 1000 + " s · id " + program.id(), 15, ui.MUTED, false));
    LinearLayout buttons = new LinearLayout(ui);
    ui.button(buttons, "Editar", () -> edit(index), false);
    ui.button(buttons, "Executar agora", () -> {
      runtime.runAutomationFlow(program.id());
      later("Pedido de execução enviado ao Sentry.");
    }, true);
    ui.button(buttons, "Cancelar execução", () -> {
      runtime.cancelAutomationFlow(program.id());
      later("Cancelamento enviado ao Sentry.");
    }, false);
    // Deletion asks for confirmation first, then removes this card's index from a copy of the set
    // and saves it through persist like any other change.
    ui.button(buttons, "Excluir", () -> new AlertDialog.Builder(ui)
      .setTitle("Excluir fluxo?")
      .setMessage(program.name())
      .setNegativeButton("Cancelar", null)
      .setPositiveButton("Excluir", (dialog, which) -> {
        List<AutomationProgram.Program> next = new ArrayList<>(programs);
        next.remove(index);
        persist(next);
      })
      .show(), false);
    card.addView(buttons);
  }

  /** The agent's worker runs the request, so status is read again a second later. */
  private void later(String message) {
    Toast.makeText(ui, message, Toast.LENGTH_SHORT).show();
    // The delayed refresh is queued on the status view's thread 1000 ms after the toast.
    status.postDelayed(this::refresh, 1_000);
  }

  /**
   * The runtime calls block until the agent's tick, so they run on a new thread and only the
   * finished strings are posted back to the views.
   */
  private void refresh() {
    new Thread(() -> {
      StringBuilder state = new StringBuilder(), runs = new StringBuilder();
      try {
        JSONObject flows = runtime.automationFlowStatus();
        state.append("Fluxos: ").append(flows.optInt("count")).append(" · ativos: ").append(flows.optInt("enabled"))
          .append(" · em execução: ").append(flows.optInt("running"));
        if (flows.has("lastProgram")) state.append("\nÚltimo: ").append(flows.optString("lastProgram"))
          .append(" — ").append(flows.optString("lastState")).append(" às ").append(DateFormat.format("dd/MM HH:mm:ss", flows.optLong("lastAt")));
        // A refused "run now" leaves its reason in the automation error, not in the flow status.
        for (String error : new String[] {flows.optString("error"), runtime.automationStatus().optString("error")})
          if (!error.isEmpty()) state.append("\nErro: ").append(error);
        JSONArray entries = runtime.automationFlowHistory();
        // At most the first 50 entries are shown, in the order the runtime returns them.
        for (int n = 0; n < Math.min(entries.length(), 50); n++) {
          JSONObject run = entries.getJSONObject(n);
          runs.append(DateFormat.format("dd/MM HH:mm:ss", run.getLong("at"))).append("  ").append(run.getString("programName"))
            .append(" — ").append(run.getString("state")).append(" (").append(run.getString("detail")).append(")\n");
        }
        if (entries.length() == 0) runs.append("Nenhuma execução registrada.");
      } catch (JSONException | RuntimeException error) {
        // Any failure appends the reason after whatever was already gathered; history keeps the
        // entries read before it.
        state.append("\nStatus indisponível: ").append(error.getMessage());
      }
      status.post(() -> {
        // trim removes the leading newline left when state holds only an error line.
        status.setText(state.toString().trim());
        history.setText(runs.toString().trim());
      });
    }).start();
  }

  /**
   * Saves first and reloads on either outcome, so the cards always match the stored document; the
   * result tells edit whether to close its dialog.
   */
  private boolean persist(List<AutomationProgram.Program> next) {
    try {
      AutomationFlowConfig.save(ui, next);
      reload();
      return true;
    } catch (RuntimeException error) {
      Toast.makeText(ui, reason(error), Toast.LENGTH_LONG).show();
      reload();
      return false;
    }
  }

  /**
   * index is a position in programs, or a negative value for a new flow, which is refused once the
   * set already holds MAX_PROGRAMS.
   */
  private void edit(int index) {
    if (index < 0 && programs.size() >= AutomationProgram.MAX_PROGRAMS) return;
    LinearLayout fields = ui.column();
    fields.setPadding(ui.px(20), ui.px(8), ui.px(20), ui.px(16));
    EditText json = new EditText(ui);
    json.setTextColor(ui.TEXT);
    json.setTypeface(Typeface.MONOSPACE);
    json.setTextSize(15);
    json.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    json.setGravity(Gravity.TOP);
    json.setMinLines(10);
    TextView error = ui.text("", 15, ui.ERROR, false);
    try {
      // A new flow starts from a valid manual program with a fresh id.
      json.setText((index < 0
        ? encoded(List.of(new AutomationProgram.Program("fluxo-" + UUID.randomUUID().toString().substring(0, 8),
            "Novo fluxo", true, AutomationProgram.Trigger.MANUAL, null, "", new AutomationProgram.Constant(true),
            List.of(AutomationProgram.Step.action(AutomationRules.Action.EVENT_MANUAL)), 60_000, false))).getJSONObject(0)
        : encoded(programs).getJSONObject(index)).toString(2));
    } catch (JSONException | RuntimeException invalid) {
      // If encoding fails the field stays empty and the reason is shown under it.
      error.setText(invalid.getMessage());
    }
    fields.addView(json, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    fields.addView(error);
    List<String> actions = new ArrayList<>();
    // Collects the command string of every action for the help text below.
    for (AutomationRules.Action action : AutomationRules.Action.values()) actions.add(action.command);
    fields.addView(ui.text("trigger: CONDITION, EVENT ou MANUAL; event: " + Arrays.toString(AutomationProgram.Event.values())
      + "; eventKey vazio aceita qualquer origem. Passos (kind): ACTION (action: " + actions + "), WAIT (waitMs até 300000),"
      + " REQUIRE (condition), CALL (programId). Condições (kind): CONSTANT, COMPARE (field " + Arrays.toString(AutomationProgram.Field.values())
      + ", comparison " + Arrays.toString(AutomationProgram.Comparison.values()) + "), AND, OR, NOT, SCHEDULE, SOLAR, GEOFENCE."
      + " cooldownMs de 0 a 86400000.", 13, ui.MUTED, false));
    ScrollView scroll = new ScrollView(ui);
    scroll.addView(fields);
    // The positive button gets no handler here because a builder handler always dismisses; a
    // listener is attached after show() instead.
    AlertDialog dialog = new AlertDialog.Builder(ui)
      .setTitle(index < 0 ? "Novo fluxo" : "Editar fluxo")
      .setView(scroll)
      .setNegativeButton("Cancelar", null)
      .setPositiveButton("Salvar", null)
      .create();
    dialog.show();
    // Stays open on a refused flow, with the reason in the dialog.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      try {
        // Re-encodes the current set and puts the edited object at index, replacing it, or at
        // length, appending it: with 3 flows a new one lands at position 3.
        JSONArray next = encoded(programs);
        next.put(index < 0 ? next.length() : index, new JSONObject(json.getText().toString()));
        // The edited set is wrapped as a version 1 document and decoded by the same path as the
        // stored one, so the whole set is validated, not only the edited flow.
        List<AutomationProgram.Program> decoded = AutomationFlowConfig.decode(
          new JSONObject().put("version", 1).put("programs", next).toString());
        // persist returns false on a refused save, so the dialog stays open for another try.
        if (persist(decoded)) dialog.dismiss();
      } catch (JSONException syntax) {
        error.setText("JSON inválido: " + syntax.getMessage());
      } catch (RuntimeException invalid) {
        error.setText(reason(invalid));
      }
    });
    // The dialog width is the screen width less 32 dp, capped at 760 dp, so it never reaches the
    // screen edges.
    if (dialog.getWindow() != null) dialog.getWindow().setLayout(
      Math.min(ui.getResources().getDisplayMetrics().widthPixels - ui.px(32), ui.px(760)),
      ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Uses the stored format's encoder and takes back only its programs array, so edited JSON
   * matches what AutomationFlowConfig writes.
   */
  private static JSONArray encoded(List<AutomationProgram.Program> set) throws JSONException {
    return new JSONObject(AutomationFlowConfig.encode(set)).getJSONArray("programs");
  }

  /** The Portuguese message, with the validator's reason when it carries one. */
  private static String reason(RuntimeException error) {
    // Joins the activity's message for the error with the cause's message, on a second line, when
    // a cause exists.
    return AutomationActivity.message(error)
      + (error.getCause() == null ? "" : "\nMotivo: " + error.getCause().getMessage());
  }
}
