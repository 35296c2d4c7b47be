/*
 * Lets the user list, create, edit, toggle, delete and manually run automation rules, each pairing
 * one condition with one action. The rule list is loaded from AutomationConfig into a snapshot on
 * every resume and after every change. Each change copies that snapshot, edits the copy, saves it
 * through persist and then reloads, so the screen always shows what was stored. Form builds all
 * condition-specific inputs up front and shows only the group for the selected condition. On save,
 * Form.rule validates the inputs and turns them into an AutomationRules.Rule, and any validation
 * error is shown inside the dialog.
 */
package app.jne.sentry;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Editor for Sentry automation rules. */
public final class AutomationActivity extends SentryActivity {
  /**
   * Array order must match AutomationRules.Condition ordinals, because spinner positions are
   * turned into enum values with Condition.values()[position], and describe reads this array by
   * ordinal.
   */
  private static final String[] CONDITION_LABELS = {
    "Carro ligado (ACC)",
    "Carro desligado (ACC)",
    "Marcha selecionada",
    "Estado da recarga",
    "Velocidade acima de",
    "Velocidade abaixo de",
    "Horário programado",
    "Entrar em uma área",
    "Sair de uma área"
  };
  /**
   * Indexed by AutomationRules.Action ordinal in both directions, the same way as
   * CONDITION_LABELS, so the two orders must stay aligned.
   */
  private static final String[] ACTION_LABELS = {
    "Armar Sentinela",
    "Desarmar Sentinela",
    "Iniciar Dashcam",
    "Parar Dashcam",
    "Registrar e proteger evento"
  };

  private AgentRuntime runtime;
  /**
   * Last loaded snapshot, never edited in place; every mutation builds a new list from it and goes
   * through persist, which replaces it through reload.
   */
  private List<AutomationRules.Rule> rules = new ArrayList<>();
  private LinearLayout list;
  /**
   * Kept so reload can disable it once 64 rules exist or loading fails.
   */
  private Button add;
  private Typeface body;
  private Typeface heading;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    runtime = ((SentryApp) getApplication()).runtime();
    // If either bundled font cannot be loaded, both fall back to the system sans-serif so body and
    // heading stay a matching pair.
    try {
      body = Typeface.createFromAsset(getAssets(), "fonts/Inter.ttf");
      heading = Typeface.createFromAsset(getAssets(), "fonts/Sora.ttf");
    } catch (RuntimeException unavailable) {
      body = Typeface.create("sans-serif", Typeface.NORMAL);
      heading = Typeface.create("sans-serif", Typeface.BOLD);
    }

    LinearLayout root = column();
    root.setPadding(px(22), px(18), px(22), px(16));
    root.setBackgroundColor(BG);
    setContentView(root);

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    button(top, "Voltar", this::finish, false);
    TextView title = text("Automações", 26, TEXT, true);
    top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    add = button(top, "Nova automação", () -> edit(null), true);
    root.addView(top);
    root.addView(text("Escolha uma condição e o que o Sentry deve fazer. Cada regra executa uma vez quando a condição é atendida; dados indisponíveis aguardam uma leitura válida.", 15, MUTED, false));
    button(root, "Fluxos avançados e histórico", () -> new AutomationFlowEditor(this, runtime).open(), false);
    ScrollView scroll = new ScrollView(this);
    list = column();
    scroll.addView(list);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloading here rather than only in onCreate also picks up changes saved while another
    // screen, such as the advanced flow editor, was open.
    reload();
  }

  private void reload() {
    try {
      rules = AutomationConfig.load(this);
      // A new rule is allowed only below 64 rules; edit checks the same limit again in case the
      // button is triggered anyway.
      add.setEnabled(rules.size() < AutomationRules.MAX_RULES);
      render();
    } catch (RuntimeException error) {
      list.removeAllViews();
      list.addView(text(message(error), 17, ERROR, false));
      add.setEnabled(false);
    }
  }

  private void render() {
    list.removeAllViews();
    // The empty-state text is added before the loop, which then adds no cards.
    if (rules.isEmpty()) {
      list.addView(text("Nenhuma automação cadastrada. Toque em Nova automação para começar.", 18, MUTED, false));
    }
    for (AutomationRules.Rule rule : rules) {
      LinearLayout card = column();
      card.setPadding(px(18), px(14), px(18), px(16));
      card.setBackground(shape(CARD));
      LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      cardParams.setMargins(0, px(12), 0, 0);
      list.addView(card, cardParams);

      LinearLayout titleRow = new LinearLayout(this);
      titleRow.setGravity(Gravity.CENTER_VERTICAL);
      titleRow.addView(text(rule.name, 20, TEXT, true),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      Switch enabled = new Switch(this);
      enabled.setText("Ativa  ");
      enabled.setTextColor(TEXT);
      enabled.setTextSize(16);
      enabled.setTypeface(body);
      enabled.setMinHeight(px(56));
      // The state is set before the listener is attached, so filling in the switch does not
      // trigger a save.
      enabled.setChecked(rule.enabled);
      enabled.setOnCheckedChangeListener((buttonView, checked) -> {
        List<AutomationRules.Rule> next = new ArrayList<>(rules);
        // Looks the rule up by id in the current snapshot rather than trusting a captured
        // position, since rules may have been reloaded since this card was drawn; if the rule is
        // gone, the toggle is ignored.
        int index = indexOf(rule.id);
        if (index >= 0) {
          next.set(index, AutomationConfig.withEnabled(rule, checked));
          persist(next);
        }
      });
      titleRow.addView(enabled);
      card.addView(titleRow);
      card.addView(text(describe(rule) + " → " + ACTION_LABELS[rule.action.ordinal()], 16, MUTED, false));
      // Integer division truncates, so a cooldown of 1500 ms is shown as 1 s.
      card.addView(text("Intervalo mínimo: " + (rule.cooldownMs / 1000) + " s", 13, MUTED, false));

      LinearLayout buttons = new LinearLayout(this);
      button(buttons, "Editar", () -> edit(rule), false);
      button(buttons, "Executar agora", () -> execute(rule), true);
      button(buttons, "Excluir", () -> remove(rule), false);
      card.addView(buttons);
    }
  }

  private void execute(AutomationRules.Rule rule) {
    new AlertDialog.Builder(this)
      .setTitle("Executar agora?")
      .setMessage(rule.name + "\n" + ACTION_LABELS[rule.action.ordinal()]
        + "\nA condição da regra não será exigida nesta execução manual.")
      .setNegativeButton("Cancelar", null)
      .setPositiveButton("Executar", (dialog, which) -> {
        // Sends the action's command straight to the runtime; the rule's condition is not
        // evaluated on this path.
        runtime.command(rule.action.command);
        Toast.makeText(this, "Comando enviado ao Sentry.", Toast.LENGTH_SHORT).show();
      })
      .show();
  }

  private void remove(AutomationRules.Rule rule) {
    new AlertDialog.Builder(this)
      .setTitle("Excluir automação?")
      .setMessage(rule.name)
      .setNegativeButton("Cancelar", null)
      .setPositiveButton("Excluir", (dialog, which) -> {
        List<AutomationRules.Rule> next = new ArrayList<>(rules);
        // Matches by id, so if the rule was already removed, the unchanged list is simply saved
        // again.
        next.removeIf(r -> r.id.equals(rule.id));
        persist(next);
      })
      .show();
  }

  /**
   * Returns whether the save succeeded, so edit can keep its dialog open on failure. Both branches
   * reload, so after a failed save the screen falls back to what is actually stored.
   */
  private boolean persist(List<AutomationRules.Rule> next) {
    try {
      AutomationConfig.save(this, next);
      reload();
      return true;
    } catch (RuntimeException error) {
      Toast.makeText(this, message(error), Toast.LENGTH_LONG).show();
      reload();
      return false;
    }
  }

  private int indexOf(String id) {
    for (int n = 0; n < rules.size(); n++) {
      if (rules.get(n).id.equals(id)) return n;
    }
    return -1;
  }

  private void edit(AutomationRules.Rule original) {
    // Editing an existing rule is still allowed at the limit; only adding is blocked.
    if (original == null && rules.size() >= AutomationRules.MAX_RULES) return;
    Form form = new Form(original);
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle(original == null ? "Nova automação" : "Editar automação")
      .setView(form.scroll)
      .setNegativeButton("Cancelar", null)
      .setPositiveButton("Salvar", null)
      .create();
    // getButton returns the positive button only after the dialog is shown, so show must come
    // before the click handler is replaced.
    dialog.show();
    // Replaces the default handler so the dialog stays open on invalid input.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      try {
        AutomationRules.Rule rule = form.rule();
        List<AutomationRules.Rule> next = new ArrayList<>(rules);
        // A new rule carries a fresh random id that is not found, so it is appended; an edited
        // rule keeps its id and replaces the entry in place.
        int index = indexOf(rule.id);
        if (index >= 0) next.set(index, rule);
        else next.add(rule);
        if (persist(next)) dialog.dismiss();
      } catch (RuntimeException invalid) {
        form.error.setText(message(invalid));
      }
    });
    if (dialog.getWindow() != null) {
      // Fills the screen minus a 16 dp margin on each side, capped at 760 dp; at density 2 on a
      // 1080 px wide screen that is min(1080 - 64, 1520) = 1016 px.
      int dialogWidth = Math.min(getResources().getDisplayMetrics().widthPixels - px(32), px(760));
      dialog.getWindow().setLayout(
        dialogWidth,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  private EditText editField(LinearLayout parent, String label, String value, boolean numeric, boolean signed) {
    parent.addView(text(label, 15, MUTED, false));
    EditText field = new EditText(this);
    field.setTextColor(TEXT);
    field.setHintTextColor(MUTED);
    field.setTypeface(body);
    field.setTextSize(18);
    field.setSingleLine(true);
    // Numeric fields accept decimals, and only fields marked signed accept a minus sign; latitude
    // and longitude use it, while speed, radius and cooldown do not.
    field.setInputType(numeric
      ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
        | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0)
      : InputType.TYPE_CLASS_TEXT);
    field.setText(value);
    field.setMinHeight(px(56));
    parent.addView(field, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return field;
  }

  private Spinner spinnerField(LinearLayout parent, String label, String[] values) {
    parent.addView(text(label, 15, MUTED, false));
    Spinner spinner = new Spinner(this);
    // Both the closed view and the dropdown rows are restyled, because the platform layouts would
    // otherwise use their default colours and font.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(TEXT);
        view.setTextSize(18);
        view.setTypeface(body);
        view.setMinHeight(px(56));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
      }

      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTextColor(TEXT);
        view.setTextSize(18);
        view.setTypeface(body);
        view.setMinHeight(px(56));
        view.setBackgroundColor(CARD);
        return view;
      }
    };
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    parent.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(58)));
    return spinner;
  }

  private LinearLayout group(LinearLayout parent) {
    LinearLayout child = column();
    parent.addView(child);
    return child;
  }

  LinearLayout column() {
    LinearLayout view = new LinearLayout(this);
    view.setOrientation(LinearLayout.VERTICAL);
    return view;
  }

  /**
   * Converts density-independent units to pixels and rounds; at density 2.75, px(56) gives 154.
   */
  int px(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  TextView text(String value, int size, int color, boolean strong) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setTypeface(strong ? heading : body);
    view.setPadding(0, px(5), px(8), px(5));
    return view;
  }

  Button button(LinearLayout parent, String label, Runnable action, boolean primary) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setTypeface(body, Typeface.BOLD);
    button.setTextColor(primary ? SentryTheme.onAccent(GOLD) : TEXT);
    button.setBackground(shape(primary ? GOLD : SURFACE2));
    button.setPadding(px(14), 0, px(14), 0);
    button.setOnClickListener(view -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(56));
    params.setMargins(0, px(8), px(10), px(4));
    parent.addView(button, params);
    return button;
  }

  GradientDrawable shape(int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(px(14));
    return drawable;
  }

  private static boolean isGeofence(AutomationRules.Condition condition) {
    return condition == AutomationRules.Condition.GEOFENCE_ENTER
      || condition == AutomationRules.Condition.GEOFENCE_EXIT;
  }

  private static String number(double value) {
    // Prints six decimals, then strips trailing zeros and a trailing dot: 50.0 becomes
    // "50.000000", then "50.", then "50", while 12.5 becomes "12.5". The dot stops the zero
    // stripping, so 100 stays "100".
    return String.format(Locale.ROOT, "%.6f", value)
      .replaceAll("0+$", "")
      .replaceAll("\\.$", "");
  }

  private static String clock(int minute) {
    // Minutes since midnight to HH:MM; 1320 gives "22:00" and 425 gives "07:05".
    return String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60);
  }

  private static int minute(EditText field) {
    String input = field.getText().toString().trim();
    // Allows one- or two-digit hours, so "7:05" is accepted and gives 425; the range check below
    // rejects inputs such as "24:00" or "12:60".
    if (!input.matches("\\d{1,2}:\\d{2}")) {
      throw new IllegalArgumentException("Use o horário no formato HH:MM.");
    }
    String[] parts = input.split(":");
    int hour = Integer.parseInt(parts[0]);
    int minute = Integer.parseInt(parts[1]);
    if (hour > 23 || minute > 59) throw new IllegalArgumentException("Use um horário válido entre 00:00 e 23:59.");
    return hour * 60 + minute;
  }

  private static double decimal(EditText field, String label) {
    try {
      // Accepts a comma as the decimal separator, so "12,5" parses as 12.5. Empty input fails
      // parsing and produces the labelled message.
      String input = field.getText().toString().trim().replace(',', '.');
      double value = Double.parseDouble(input);
      // Double.parseDouble accepts the text "NaN" and "Infinity", so those values are rejected
      // here explicitly.
      if (!Double.isFinite(value)) throw new NumberFormatException();
      return value;
    } catch (NumberFormatException ignored) {
      throw new IllegalArgumentException("Informe um valor válido para " + label + ".");
    }
  }

  static String message(RuntimeException error) {
    // Exceptions without a message get a generic retry text, so the UI never shows "null".
    return error.getMessage() == null
      ? "Não foi possível concluir. Confira os valores e tente novamente."
      : error.getMessage();
  }

  private static String describe(AutomationRules.Rule rule) {
    switch (rule.condition) {
      case GEAR: return "Marcha " + rule.gear;
      case CHARGING: return rule.charging ? "Começar a recarregar" : "Parar de recarregar";
      case SPEED_ABOVE: return "Velocidade acima de " + number(rule.threshold) + " km/h";
      case SPEED_BELOW: return "Velocidade abaixo de " + number(rule.threshold) + " km/h";
      case TIME_WINDOW:
        return "Horário " + clock(rule.startMinute) + "–" + clock(rule.endMinute);
      case GEOFENCE_ENTER:
      case GEOFENCE_EXIT:
        return (rule.condition == AutomationRules.Condition.GEOFENCE_ENTER
          ? "Entrar na área" : "Sair da área")
          + " (raio " + number(rule.radiusMeters) + " m)";
      // Reached for the ACC conditions, which have no parameters, so the plain label is enough.
      default: return CONDITION_LABELS[rule.condition.ordinal()];
    }
  }

  /**
   * All inputs exist for the dialog's whole life, whatever condition is selected; rule reads only
   * those that belong to the chosen condition, so values left in hidden groups are ignored.
   */
  private final class Form {
    final AutomationRules.Rule original;
    final ScrollView scroll;
    final EditText name;
    final Spinner condition;
    final Spinner action;
    final LinearLayout speedGroup;
    final EditText speed;
    final LinearLayout gearGroup;
    final Spinner gear;
    final LinearLayout chargingGroup;
    final Spinner charging;
    final LinearLayout timeGroup;
    final EditText startTime;
    final EditText endTime;
    final LinearLayout locationGroup;
    final EditText latitude;
    final EditText longitude;
    final EditText radius;
    final EditText cooldown;
    final TextView error;

    Form(AutomationRules.Rule original) {
      this.original = original;
      LinearLayout fields = column();
      fields.setPadding(px(20), px(8), px(20), px(16));
      scroll = new ScrollView(AutomationActivity.this);
      scroll.setFillViewport(true);
      scroll.addView(fields);

      name = editField(fields, "Nome", original == null ? "" : original.name, false, false);

      condition = spinnerField(fields, "Quando", CONDITION_LABELS);
      action = spinnerField(fields, "Fazer", ACTION_LABELS);
      speedGroup = group(fields);
      speed = editField(speedGroup, "Velocidade (km/h)",
        original == null ? "50" : number(original.threshold), true, false);

      gearGroup = group(fields);
      // Gear letters are passed through as the rule's gear string. The same list is repeated in
      // the constructor to restore the selection, so both copies must stay in the same order.
      gear = spinnerField(gearGroup, "Marcha", new String[] {"P", "R", "N", "D", "M", "S"});
      chargingGroup = group(fields);
      // Position 0 means charging; rule and the constructor both rely on that mapping.
      charging = spinnerField(chargingGroup, "Recarga", new String[] {"Carregando", "Não está carregando"});

      timeGroup = group(fields);
      startTime = editField(timeGroup, "Início (HH:MM)",
        original != null && original.condition == AutomationRules.Condition.TIME_WINDOW
          ? clock(original.startMinute) : "22:00",
        false, false);
      endTime = editField(timeGroup, "Fim (HH:MM)",
        original != null && original.condition == AutomationRules.Condition.TIME_WINDOW
          ? clock(original.endMinute) : "06:00",
        false, false);
      timeGroup.addView(text("O fim não está incluído. Horários iguais valem o dia todo; é permitido cruzar a meia-noite.", 13, MUTED, false));

      locationGroup = group(fields);
      latitude = editField(locationGroup, "Latitude",
        original != null && isGeofence(original.condition) ? number(original.latitude) : "",
        true, true);
      longitude = editField(locationGroup, "Longitude",
        original != null && isGeofence(original.condition) ? number(original.longitude) : "",
        true, true);
      radius = editField(locationGroup, "Raio (metros)",
        original != null && isGeofence(original.condition) ? number(original.radiusMeters) : "100",
        true, false);
      LinearLayout locationButton = new LinearLayout(AutomationActivity.this);
      button(locationButton, "Usar posição atual", this::useLocation, false);
      locationGroup.addView(locationButton);
      locationGroup.addView(text("A entrada ou saída exige duas posições válidas. Uma posição antiga ou a primeira leitura não dispara a regra.", 13, MUTED, false));

      cooldown = editField(fields, "Intervalo mínimo entre execuções (segundos)",
        original == null ? "60" : number(original.cooldownMs / 1000.0), true, false);
      fields.addView(text("Este intervalo evita repetições rápidas. A regra aguarda uma nova mudança da condição para executar novamente.", 13, MUTED, false));
      error = text("", 15, ERROR, false);
      fields.addView(error);

      // Selections are restored before the condition listener is attached, and visibility is then
      // called directly, so the correct groups are shown from the start without waiting for a
      // selection callback.
      if (original != null) {
        condition.setSelection(original.condition.ordinal());
        action.setSelection(original.action.ordinal());
        // If the stored gear matches none of these letters, the spinner stays on its first entry.
        String[] gears = {"P", "R", "N", "D", "M", "S"};
        for (int n = 0; n < gears.length; n++) {
          if (gears[n].equals(original.gear)) gear.setSelection(n);
        }
        charging.setSelection(original.charging ? 0 : 1);
      }
      condition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          visibility();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          visibility();
        }
      });
      visibility();
    }

    void visibility() {
      // Spinner position maps straight to a Condition ordinal, which is why CONDITION_LABELS must
      // follow the enum order.
      AutomationRules.Condition c = AutomationRules.Condition.values()[condition.getSelectedItemPosition()];
      speedGroup.setVisibility(c == AutomationRules.Condition.SPEED_ABOVE
        || c == AutomationRules.Condition.SPEED_BELOW ? View.VISIBLE : View.GONE);
      gearGroup.setVisibility(c == AutomationRules.Condition.GEAR ? View.VISIBLE : View.GONE);
      chargingGroup.setVisibility(c == AutomationRules.Condition.CHARGING ? View.VISIBLE : View.GONE);
      timeGroup.setVisibility(c == AutomationRules.Condition.TIME_WINDOW ? View.VISIBLE : View.GONE);
      locationGroup.setVisibility(isGeofence(c) ? View.VISIBLE : View.GONE);
    }

    void useLocation() {
      Location fix = runtime.signals.lastFix();
      // Age in milliseconds on the elapsed-realtime clock, which is not affected by wall-clock
      // changes; with no fix the age is set to Long.MAX_VALUE.
      long age = fix == null
        ? Long.MAX_VALUE
        : (SystemClock.elapsedRealtimeNanos() - fix.getElapsedRealtimeNanos()) / 1_000_000L;
      // Rejects a missing fix, a fix timestamped in the future (negative age), one older than 30
      // s, or one with non-finite coordinates; a fix 12 000 ms old is accepted. The radius field
      // is left unchanged.
      if (fix == null || age < 0 || age > AutomationRules.GPS_MAX_AGE_MS
          || !Double.isFinite(fix.getLatitude()) || !Double.isFinite(fix.getLongitude())) {
        error.setText("Sem posição GPS recente. Aguarde o sinal ou preencha as coordenadas.");
        return;
      }
      latitude.setText(number(fix.getLatitude()));
      longitude.setText(number(fix.getLongitude()));
      // Clears any earlier error, such as one from a failed save, once valid coordinates have been
      // filled in.
      error.setText("");
    }

    AutomationRules.Rule rule() {
      String label = name.getText().toString().trim();
      // The name is trimmed first, so a name of only spaces counts as empty.
      if (label.isEmpty() || label.length() > 180) {
        throw new IllegalArgumentException("Informe um nome com até 180 caracteres.");
      }
      // Name and cooldown are checked before any condition-specific field, so their errors appear
      // first.
      double cooldownSeconds = decimal(cooldown, "intervalo mínimo");
      if (cooldownSeconds < 0 || cooldownSeconds > 86_400) {
        throw new IllegalArgumentException("O intervalo deve ficar entre 0 e 86400 segundos.");
      }
      // Converts to milliseconds with rounding; 1.5 s becomes 1500 ms, and the maximum of 86 400 s
      // becomes 86 400 000 ms.
      long cooldownMs = Math.round(cooldownSeconds * 1000);
      String id = original == null ? UUID.randomUUID().toString() : original.id;
      // New rules start enabled, and editing keeps the rule's current enabled state, which is
      // changed only through the card's switch.
      boolean enabled = original == null || original.enabled;
      AutomationRules.Condition c = AutomationRules.Condition.values()[condition.getSelectedItemPosition()];
      AutomationRules.Action a = AutomationRules.Action.values()[action.getSelectedItemPosition()];
      switch (c) {
        case ACC_ON:
        case ACC_OFF:
          return AutomationRules.Rule.acc(id, label, enabled,
            c == AutomationRules.Condition.ACC_ON, a, cooldownMs);
        case GEAR:
          return AutomationRules.Rule.gear(id, label, enabled, gear.getSelectedItem().toString(), a, cooldownMs);
        case CHARGING:
          return AutomationRules.Rule.charging(id, label, enabled,
            charging.getSelectedItemPosition() == 0, a, cooldownMs);
        case SPEED_ABOVE:
        case SPEED_BELOW:
          // Speed is parsed only for the two speed conditions, so a bad value in the hidden speed
          // field does not block other rules.
          double value = decimal(speed, "velocidade");
          if (value < 0 || value > 350) {
            throw new IllegalArgumentException("A velocidade deve ficar entre 0 e 350 km/h.");
          }
          return AutomationRules.Rule.speed(id, label, enabled,
            c == AutomationRules.Condition.SPEED_ABOVE, value, a, cooldownMs);
        case TIME_WINDOW:
          return AutomationRules.Rule.timeWindow(id, label, enabled,
            minute(startTime), minute(endTime), a, cooldownMs);
        case GEOFENCE_ENTER:
        case GEOFENCE_EXIT:
          double lat = decimal(latitude, "latitude");
          double lon = decimal(longitude, "longitude");
          double meters = decimal(radius, "raio");
          // Coordinates are checked only after all three fields have parsed, so a parse error wins
          // over a range error.
          if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
            throw new IllegalArgumentException("Confira a latitude (-90 a 90) e a longitude (-180 a 180).");
          }
          if (meters < 1 || meters > 100_000) {
            throw new IllegalArgumentException("O raio deve ficar entre 1 e 100000 metros.");
          }
          return AutomationRules.Rule.geofence(id, label, enabled,
            c == AutomationRules.Condition.GEOFENCE_ENTER, lat, lon, meters, a, cooldownMs);
        default:
          throw new IllegalArgumentException("Selecione uma condição.");
      }
    }
  }
}
