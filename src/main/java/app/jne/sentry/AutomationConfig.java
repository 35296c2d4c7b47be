/*
 * Converts lists of automation rules to and from a versioned JSON document, and keeps that
 * document under one key in private shared preferences. encode checks the rules through
 * AutomationRules.validate, writes the common fields plus only the fields that belong to each
 * rule's condition, and enforces the byte cap. decode is the strict inverse: it rejects unknown
 * keys, wrong value types, non-integral integers and unsupported versions, then validates the
 * rebuilt list. load, save, validateDocument and disabledDocument are built on these two, and
 * every parse failure surfaces as IllegalArgumentException.
 */
package app.jne.sentry;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AutomationConfig {
    /**
     * Preference key in the "sentry" preferences file under which the whole document string is
     * stored.
     */
    public static final String KEY = "automation_rules";
    /**
     * Upper bound on the document's UTF-8 size; encode checks it after serializing, and decode
     * passes it to AutomationJson.document.
     */
    public static final int MAX_BYTES = 24576;

    /**
     * Round-trips the input through decode and encode, so the returned text comes from encode
     * rather than being the input as given; any invalid input throws.
     */
    public static String validateDocument(String value) {
        return encode(decode(value));
    }

    /**
     * Copies every rule with enabled set to false and re-encodes; a document with two enabled
     * rules comes back with both disabled and all other fields unchanged.
     */
    public static String disabledDocument(String value) {
        List<AutomationRules.Rule> rules = new ArrayList<>();
        for (AutomationRules.Rule rule : decode(value)) rules.add(withEnabled(rule, false));
        return encode(rules);
    }

    public static List<AutomationRules.Rule> load(Context context) {
        String document = context.getSharedPreferences("sentry", Context.MODE_PRIVATE).getString(KEY, "");
        // A missing or blank preference gives a new empty mutable list; a non-blank but invalid
        // document throws from decode and leaves the stored text untouched.
        return document == null || document.isBlank() ? new ArrayList<>() : decode(document);
    }

    public static void save(Context context, List<AutomationRules.Rule> rules) {
        String document = encode(rules);
        // commit writes synchronously and returns false on failure, which becomes an exception so
        // callers never assume the rules were kept; encode runs first, so invalid rules throw
        // before storage is touched.
        if (!context.getSharedPreferences("sentry", Context.MODE_PRIVATE).edit().putString(KEY, document).commit())
            throw new IllegalStateException("Não foi possível salvar as automações nesta central.");
    }

    public static String encode(List<AutomationRules.Rule> rules) {
        AutomationRules.validate(rules);
        try {
            JSONArray array = new JSONArray();
            for (AutomationRules.Rule rule : rules) {
                JSONObject item = new JSONObject()
                    .put("id", rule.id)
                    .put("name", rule.name)
                    .put("enabled", rule.enabled)
                    .put("condition", rule.condition.name())
                    .put("action", rule.action.command)
                    .put("cooldownMs", rule.cooldownMs);
                // Only the chosen condition's fields are written, and decode's keys checks reject
                // any other field, so this switch and decode's must list the same fields per
                // condition; ACC_ON and ACC_OFF fall to default and carry only the common fields.
                switch (rule.condition) {
                    case CHARGING -> item.put("charging", rule.charging);
                    case GEAR -> item.put("gear", rule.gear);
                    case SPEED_ABOVE, SPEED_BELOW -> item.put("threshold", rule.threshold);
                    case TIME_WINDOW -> item.put("startMinute", rule.startMinute)
                        .put("endMinute", rule.endMinute);
                    case GEOFENCE_ENTER, GEOFENCE_EXIT -> item.put("latitude", rule.latitude)
                        .put("longitude", rule.longitude)
                        .put("radiusMeters", rule.radiusMeters);
                    default -> {
                    }
                }
                array.put(item);
            }
            String document = new JSONObject()
                .put("version", 1)
                .put("rules", array)
                .toString();
            // Size is counted in UTF-8 bytes, not chars, so each accented letter in a name counts
            // as two bytes.
            if (document.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
                throw new IllegalArgumentException("Documento de automações excede 24 KiB.");
            return document;
        } catch (JSONException error) {
            throw new IllegalArgumentException("Não foi possível preparar as automações.", error);
        }
    }

    public static List<AutomationRules.Rule> decode(String document) {
        try {
            // The raw text, the byte cap and 8 go to AutomationJson.document; only the string it
            // returns is parsed.
            String canonical = AutomationJson.document(
                document, MAX_BYTES, 8);
            JSONObject root = new JSONObject(canonical);
            // The root may hold only version and rules, and version must be the integer 1: 1.5,
            // "1" or a missing key all fail.
            keys(root, "version", "rules");
            if (integer(root, "version") != 1L)
                throw new IllegalArgumentException("Versão de automações não suportada.");
            JSONArray array = root.getJSONArray("rules");
            if (array.length() > AutomationRules.MAX_RULES)
                throw new IllegalArgumentException("Limite de automações excedido.");
            List<AutomationRules.Rule> rules = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = string(item, "id");
                String name = string(item, "name");
                boolean enabled = bool(item, "enabled");
                // Common fields are read before the per-condition keys check; a missing field
                // makes get throw JSONException, and an unknown condition name makes valueOf
                // throw, both caught below.
                AutomationRules.Action action = AutomationRules.Action.fromCommand(string(item, "action"));
                AutomationRules.Condition condition = AutomationRules.Condition.valueOf(string(item, "condition"));
                long cooldown = integer(item, "cooldownMs");
                // Each branch checks keys first, so a field from another condition, such as
                // threshold on a CHARGING rule, rejects the whole document.
                AutomationRules.Rule rule = switch (condition) {
                    case CHARGING -> {
                        keys(item, "id", "name", "enabled", "condition", "action", "cooldownMs", "charging");
                        yield AutomationRules.Rule.charging(id, name, enabled, bool(item, "charging"), action, cooldown);
                    }
                    case GEAR -> {
                        keys(item, "id", "name", "enabled", "condition", "action", "cooldownMs", "gear");
                        yield AutomationRules.Rule.gear(id, name, enabled, string(item, "gear"), action, cooldown);
                    }
                    case SPEED_ABOVE, SPEED_BELOW -> {
                        keys(item, "id", "name", "enabled", "condition", "action", "cooldownMs", "threshold");
                        yield AutomationRules.Rule.speed(id, name, enabled,
                            condition == AutomationRules.Condition.SPEED_ABOVE,
                            decimal(item, "threshold"), action, cooldown);
                    }
                    case TIME_WINDOW -> {
                        keys(item, "id", "name", "enabled", "condition", "action",
                            "cooldownMs", "startMinute", "endMinute");
                        yield AutomationRules.Rule.timeWindow(id, name, enabled,
                            intValue(item, "startMinute"), intValue(item, "endMinute"),
                            action, cooldown);
                    }
                    case GEOFENCE_ENTER, GEOFENCE_EXIT -> {
                        keys(item, "id", "name", "enabled", "condition", "action",
                            "cooldownMs", "latitude", "longitude", "radiusMeters");
                        yield AutomationRules.Rule.geofence(
                            id, name, enabled,
                            condition == AutomationRules.Condition.GEOFENCE_ENTER,
                            decimal(item, "latitude"), decimal(item, "longitude"),
                            decimal(item, "radiusMeters"), action, cooldown);
                    }
                    case ACC_ON, ACC_OFF -> {
                        keys(item, "id", "name", "enabled", "condition", "action", "cooldownMs");
                        yield AutomationRules.Rule.acc(
                            id, name, enabled, condition == AutomationRules.Condition.ACC_ON,
                            action, cooldown);
                    }
                    // Reached for any condition constant without a branch above.
                    default -> throw new IllegalArgumentException("Condição de automação desconhecida.");
                };
                rules.add(rule);
            }
            // The same check encode runs is applied to the complete list, so a list decode returns
            // passes encode's validation step.
            AutomationRules.validate(rules);
            return rules;
        } catch (JSONException | IllegalArgumentException error) {
            throw new IllegalArgumentException(
                "Configuração de automações inválida. Os dados salvos foram preservados.", error);
        }
    }

    /**
     * Rebuilds the rule through the factory for its condition with only enabled changed; the
     * direction flags are recomputed from the condition, so a SPEED_BELOW rule stays SPEED_BELOW.
     */
    public static AutomationRules.Rule withEnabled(AutomationRules.Rule rule, boolean enabled) {
        return switch (rule.condition) {
            case CHARGING -> AutomationRules.Rule.charging(
                rule.id, rule.name, enabled, rule.charging, rule.action, rule.cooldownMs);
            case GEAR -> AutomationRules.Rule.gear(
                rule.id, rule.name, enabled, rule.gear, rule.action, rule.cooldownMs);
            case SPEED_ABOVE, SPEED_BELOW -> AutomationRules.Rule.speed(
                rule.id, rule.name, enabled,
                rule.condition == AutomationRules.Condition.SPEED_ABOVE,
                rule.threshold, rule.action, rule.cooldownMs);
            case TIME_WINDOW -> AutomationRules.Rule.timeWindow(rule.id, rule.name, enabled,
                rule.startMinute, rule.endMinute, rule.action, rule.cooldownMs);
            case GEOFENCE_ENTER, GEOFENCE_EXIT -> AutomationRules.Rule.geofence(
                rule.id, rule.name, enabled,
                rule.condition == AutomationRules.Condition.GEOFENCE_ENTER,
                rule.latitude, rule.longitude, rule.radiusMeters,
                rule.action, rule.cooldownMs);
            case ACC_ON, ACC_OFF -> AutomationRules.Rule.acc(
                rule.id, rule.name, enabled,
                rule.condition == AutomationRules.Condition.ACC_ON,
                rule.action, rule.cooldownMs);
            default -> throw new IllegalArgumentException("Condição de automação desconhecida.");
        };
    }

    /**
     * get throws JSONException for a missing key; a present non-string such as a number or
     * JSONObject.NULL is rejected, not coerced.
     */
    private static String string(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof String text))
            throw new IllegalArgumentException("Texto obrigatório: " + name);
        return text;
    }

    /**
     * Only a real JSON boolean is accepted; the string "true" is rejected.
     */
    private static boolean bool(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof Boolean flag))
            throw new IllegalArgumentException("Estado obrigatório: " + name);
        return flag;
    }

    /**
     * Accepts any JSON number but rejects NaN and infinities.
     */
    private static double decimal(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue()))
            throw new IllegalArgumentException("Número obrigatório: " + name);
        return number.doubleValue();
    }

    /**
     * Compares the double value with its truncated long: 3.0 gives 3 and passes, while 2.5
     * truncates to 2, differs, and is rejected.
     */
    private static long integer(JSONObject object, String name) throws JSONException {
        double value = decimal(object, name);
        long whole = ((Number) object.get(name)).longValue();
        if (value != whole) throw new IllegalArgumentException("Número inteiro obrigatório: " + name);
        return whole;
    }

    /**
     * Adds a range check on top of integer: 3000000000 is integral but exceeds Integer.MAX_VALUE
     * and is rejected.
     */
    private static int intValue(JSONObject object, String name) throws JSONException {
        long value = integer(object, name);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Inteiro fora do limite: " + name);
        return (int) value;
    }

    /**
     * Rejects only extra keys and never requires presence; presence is enforced by the later
     * reads. Set.of throws on duplicate names, so callers must pass each name once.
     */
    private static void keys(JSONObject object, String... names) {
        Set<String> allowed = Set.of(names);
        Iterator<String> keys = object.keys();
        while (keys.hasNext())
            if (!allowed.contains(keys.next()))
                throw new IllegalArgumentException("Campo de automação desconhecido.");
    }

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private AutomationConfig() {
    }
}
