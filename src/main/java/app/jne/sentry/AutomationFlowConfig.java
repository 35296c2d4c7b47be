/*
 * Converts the list of automation programs to and from one versioned JSON document stored under a
 * single shared-preferences key. encode validates the programs and writes a {version: 1, programs:
 * [...]} object, while decode parses with size and nesting bounds, rejects unknown fields, checks
 * each value's type, and rebuilds the same records. load and save wrap these with storage, and
 * validateDocument and disabledDocument round-trip a raw document so callers get it checked and
 * re-serialized. Every parse or validation failure leaves as one IllegalArgumentException whose
 * message says the saved configuration was kept.
 */
package app.jne.sentry;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Durable automation program configuration as one opaque JSON document. */
public final class AutomationFlowConfig {
    /**
     * Preference key inside the "sentry" file; AutomationFlowCoordinator reads the same key
     * directly to detect changes.
     */
    public static final String KEY = "automation_programs";
    /** Total storage budget for an untransformed UTF-8 program document. */
    public static final int MAX_BYTES = 64 * 1024;

    private AutomationFlowConfig() {}

    /** Loads saved programs without swallowing corruption. Absence or blank storage is the only empty state. */
    public static List<AutomationProgram.Program> load(Context context) {
        String raw = context.getSharedPreferences("sentry", Context.MODE_PRIVATE).getString(KEY, "");
        // Only a missing or blank value is empty; a stored but corrupt document reaches decode and
        // throws instead of silently looking like no programs.
        return raw == null || raw.isBlank() ? Collections.emptyList() : decode(raw);
    }

    /** Validates and atomically replaces the entire program set. */
    public static void save(Context context, List<AutomationProgram.Program> programs) {
        // Encoding runs before the editor opens, so an invalid set never touches storage; commit
        // is synchronous and its false result becomes an exception.
        String encoded = encode(programs);
        if (!context.getSharedPreferences("sentry", Context.MODE_PRIVATE)
                .edit().putString(KEY, encoded).commit()) throw new IllegalStateException("Não foi possível salvar os fluxos.");
    }

    /**
     * Decoding then re-encoding returns the canonical form of the input, or throws if either
     * direction rejects it.
     */
    public static String validateDocument(String raw) { return encode(decode(raw)); }
    public static String disabledDocument(String raw) {
        List<AutomationProgram.Program> programs = new ArrayList<>();
        // Same round trip, but every program comes back with enabled set to false.
        for (AutomationProgram.Program program : decode(raw)) programs.add(program.enabled(false));
        return encode(programs);
    }

    public static String encode(List<AutomationProgram.Program> programs) {
        // Validation precedes serialization, so encode never produces a document that decode's
        // final validate would refuse.
        AutomationProgram.validate(programs);
        try {
            JSONArray array = new JSONArray();
            for (AutomationProgram.Program program : programs) {
                JSONObject entry = new JSONObject().put("id", program.id()).put("name", program.name())
                        .put("enabled", program.enabled()).put("trigger", program.trigger().name())
                        .put("event", program.event() == null ? JSONObject.NULL : program.event().name())
                        .put("eventKey", program.eventKey()).put("condition", condition(program.condition()))
                        .put("cooldownMs", program.cooldownMs())
                        .put("fireOnInitial", program.fireOnInitial());
                JSONArray steps = new JSONArray();
                for (AutomationProgram.Step step : program.steps()) {
                    JSONObject item = new JSONObject().put("kind", step.kind().name());
                    // Only the field that belongs to the step's kind is written, matching the
                    // per-kind key whitelist in decode.
                    switch (step.kind()) {
                        case ACTION -> item.put("action", step.action().command);
                        case WAIT -> item.put("waitMs", step.waitMs());
                        case REQUIRE -> item.put("condition", condition(step.condition()));
                        case CALL -> item.put("programId", step.programId());
                    }
                    steps.put(item);
                }
                entry.put("steps", steps);
                array.put(entry);
            }
            // Version 1 is the only value decode accepts.
            String output = new JSONObject().put("version", 1).put("programs", array).toString();
            // Individually valid programs can still exceed 64 KiB together; the size check runs on
            // the finished text and refuses it.
            bounds(output); return output;
        } catch (JSONException error) { throw invalid(error); }
    }

    public static List<AutomationProgram.Program> decode(String raw) {
        // The size check comes before any parsing, so oversized or null input is rejected without
        // building a JSON tree.
        bounds(raw);
        try {
            // The text goes through AutomationJson.document with the byte budget and the value 32
            // before parsing; keys then rejects any top-level field besides version and programs.
            JSONObject root = new JSONObject(AutomationJson.document(raw, MAX_BYTES, 32)); keys(root, "version", "programs");
            // integer accepts any whole-valued number, so 1 and 1.0 pass while 1.5 or the string
            // "1" fail.
            if (integer(root, "version") != 1) throw new IllegalArgumentException("Versão de fluxos não suportada.");
            JSONArray array = root.getJSONArray("programs");
            if (array.length() > AutomationProgram.MAX_PROGRAMS) throw new IllegalArgumentException("Muitos fluxos.");
            List<AutomationProgram.Program> out = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                // keys only rejects extra fields; a missing required field fails later when get or
                // getJSONArray throws JSONException.
                keys(item, "id", "name", "enabled", "trigger", "event", "eventKey", "condition", "steps", "cooldownMs", "fireOnInitial");
                JSONArray rawSteps = item.getJSONArray("steps");
                if (rawSteps.length() > AutomationProgram.MAX_STEPS) throw new IllegalArgumentException("Muitos passos.");
                List<AutomationProgram.Step> steps = new ArrayList<>();
                for (int i = 0; i < rawSteps.length(); i++) {
                    JSONObject step = rawSteps.getJSONObject(i);
                    // The kind is read first because the allowed key set depends on it; an unknown
                    // name makes valueOf throw, and the catch wraps it.
                    AutomationProgram.StepKind kind = AutomationProgram.StepKind.valueOf(string(step, "kind"));
                    switch (kind) {
                        case ACTION -> { keys(step, "kind", "action"); steps.add(AutomationProgram.Step.action(
                                AutomationRules.Action.fromCommand(string(step, "action")))); }
                        case WAIT -> { keys(step, "kind", "waitMs"); steps.add(AutomationProgram.Step.waitFor(integer(step, "waitMs"))); }
                        case REQUIRE -> { keys(step, "kind", "condition");
                            // Each condition tree gets a fresh counter, so the 64-node limit
                            // applies per tree, not per document.
                            steps.add(AutomationProgram.Step.require(condition(step.getJSONObject("condition"), 0, new int[] {0}))); }
                        case CALL -> { keys(step, "kind", "programId"); steps.add(AutomationProgram.Step.call(string(step, "programId"))); }
                    }
                }
                out.add(new AutomationProgram.Program(string(item, "id"), string(item, "name"), bool(item, "enabled"),
                        AutomationProgram.Trigger.valueOf(string(item, "trigger")),
                        item.isNull("event") ? null : AutomationProgram.Event.valueOf(string(item, "event")),
                        string(item, "eventKey"), condition(item.getJSONObject("condition"), 0, new int[] {0}), steps,
                        integer(item, "cooldownMs"), bool(item, "fireOnInitial")));
            }
            // The rebuilt list passes through the same validate that encode uses before it is
            // returned.
            AutomationProgram.validate(out); return out;
        } catch (JSONException | IllegalArgumentException error) { throw invalid(error); }
    }

    /**
     * Mirrors the decoder below: groups write their logic name (AND, OR or NOT) as the kind, and
     * any other Condition subtype is refused.
     */
    static JSONObject condition(AutomationProgram.Condition value) throws JSONException {
        if (value instanceof AutomationProgram.Constant constant)
            return new JSONObject().put("kind", "CONSTANT").put("value", constant.value());
        if (value instanceof AutomationProgram.Compare compare)
            return new JSONObject().put("kind", "COMPARE").put("field", compare.field().name())
                    .put("comparison", compare.comparison().name()).put("value", compare.value());
        if (value instanceof AutomationProgram.Group group) {
            JSONArray children = new JSONArray(); for (AutomationProgram.Condition child : group.children()) children.put(condition(child));
            return new JSONObject().put("kind", group.logic().name()).put("children", children);
        }
        if (value instanceof AutomationProgram.Schedule schedule)
            return new JSONObject().put("kind", "SCHEDULE").put("daysMask", schedule.daysMask())
                    .put("startMinute", schedule.startMinute()).put("endMinute", schedule.endMinute())
                    .put("zoneId", schedule.zoneId()).put("dayOfMonth", schedule.dayOfMonth()).put("month", schedule.month());
        if (value instanceof AutomationProgram.Solar solar)
            return new JSONObject().put("kind", "SOLAR").put("event", solar.event().name()).put("offsetMinutes", solar.offsetMinutes())
                    .put("windowMinutes", solar.windowMinutes()).put("zoneId", solar.zoneId())
                    .put("latitude", solar.latitude() == null ? JSONObject.NULL : solar.latitude())
                    .put("longitude", solar.longitude() == null ? JSONObject.NULL : solar.longitude());
        if (value instanceof AutomationProgram.Geofence geofence)
            return new JSONObject().put("kind", "GEOFENCE").put("latitude", geofence.latitude()).put("longitude", geofence.longitude())
                    .put("radiusMeters", geofence.radiusMeters()).put("inside", geofence.inside());
        throw new IllegalArgumentException("Condição desconhecida.");
    }

    /** Decodes a condition tree, bounded to depth 8 and 64 nodes in total. */
    static AutomationProgram.Condition condition(JSONObject item, int depth, int[] nodes) throws JSONException {
        // The root is depth 0 and children add one, so nine levels (0 to 8) are allowed; the
        // shared one-element array counts nodes across the whole recursion, incremented before the
        // test, so node 64 passes and node 65 fails.
        if (depth > AutomationProgram.MAX_DEPTH || ++nodes[0] > AutomationProgram.MAX_NODES)
            throw new IllegalArgumentException("Condição muito complexa.");
        String kind = string(item, "kind");
        switch (kind) {
            case "CONSTANT" -> { keys(item, "kind", "value"); return new AutomationProgram.Constant(bool(item, "value")); }
            case "COMPARE" -> { keys(item, "kind", "field", "comparison", "value");
                return new AutomationProgram.Compare(AutomationProgram.Field.valueOf(string(item, "field")),
                        AutomationProgram.Comparison.valueOf(string(item, "comparison")), item.get("value")); }
            case "AND","OR","NOT" -> { keys(item, "kind", "children"); JSONArray array = item.getJSONArray("children");
                // At most 16 children per group, on top of the tree-wide depth and node limits.
                if (array.length() > 16) throw new IllegalArgumentException("Muitas condições.");
                List<AutomationProgram.Condition> children = new ArrayList<>();
                for (int index = 0; index < array.length(); index++) children.add(condition(array.getJSONObject(index), depth + 1, nodes));
                return new AutomationProgram.Group(AutomationProgram.Logic.valueOf(kind), children); }
            case "SCHEDULE" -> { keys(item, "kind", "daysMask", "startMinute", "endMinute", "zoneId", "dayOfMonth", "month");
                // intValue rejects whole numbers outside the int range instead of letting the cast
                // wrap.
                return new AutomationProgram.Schedule(intValue(item, "daysMask"), intValue(item, "startMinute"), intValue(item, "endMinute"),
                        string(item, "zoneId"), intValue(item, "dayOfMonth"), intValue(item, "month")); }
            case "SOLAR" -> { keys(item, "kind", "event", "offsetMinutes", "windowMinutes", "zoneId", "latitude", "longitude");
                return new AutomationProgram.Solar(SolarCalculator.Event.valueOf(string(item, "event")), intValue(item, "offsetMinutes"),
                        intValue(item, "windowMinutes"), string(item, "zoneId"), item.isNull("latitude") ? null : decimal(item, "latitude"),
                        item.isNull("longitude") ? null : decimal(item, "longitude")); }
            case "GEOFENCE" -> { keys(item, "kind", "latitude", "longitude", "radiusMeters", "inside");
                return new AutomationProgram.Geofence(decimal(item, "latitude"), decimal(item, "longitude"),
                        decimal(item, "radiusMeters"), bool(item, "inside")); }
            default -> throw new IllegalArgumentException("Condição desconhecida.");
        }
    }

    /**
     * Both null and oversized text are reported with the same 64 KiB message.
     */
    private static void bounds(String raw) { if (raw == null || raw.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
        throw new IllegalArgumentException("Documento de fluxos excede 64 KiB."); }
    /**
     * Only a real JSON string passes; a number such as "id": 5 is rejected rather than converted
     * to text.
     */
    private static String string(JSONObject item, String key) throws JSONException { Object value = item.get(key); if (!(value instanceof String text)) throw new IllegalArgumentException("String required: " + key); return text; }
    private static boolean bool(JSONObject item, String key) throws JSONException { Object value = item.get(key); if (!(value instanceof Boolean known)) throw new IllegalArgumentException("Boolean required: " + key); return known; }
    /**
     * The long round-trip test accepts 3.0 as 3 but rejects 3.5, NaN, infinities and values like
     * 1e19 whose longValue is clamped and no longer equals the double.
     */
    private static long integer(JSONObject item, String key) throws JSONException { Object value = item.get(key); if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue()) || number.doubleValue() != number.longValue()) throw new IllegalArgumentException("Integer required: " + key); return number.longValue(); }
    /**
     * Example: 2147483648 passes integer but fails here.
     */
    private static int intValue(JSONObject item, String key) throws JSONException { long value = integer(item, key); if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) throw new IllegalArgumentException("Integer overflow: " + key); return (int) value; }
    /**
     * Accepts integers and fractions alike; only non-numbers and non-finite values are refused.
     */
    private static double decimal(JSONObject item, String key) throws JSONException { Object value = item.get(key); if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) throw new IllegalArgumentException("Number required: " + key); return number.doubleValue(); }
    /**
     * Builds the allowed set on each call and fails on the first unknown key; key order does not
     * matter.
     */
    private static void keys(JSONObject item, String... allowed) { Set<String> set = Set.of(allowed); for (Iterator<String> names = item.keys(); names.hasNext();) if (!set.contains(names.next())) throw new IllegalArgumentException("Campo de fluxo desconhecido."); }
    /**
     * The original failure stays attached as the cause while the message stays generic.
     */
    private static IllegalArgumentException invalid(Exception error) { return new IllegalArgumentException("Fluxos inválidos. A configuração salva foi preservada.", error); }
}
