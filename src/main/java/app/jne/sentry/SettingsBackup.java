/*
 * The settings document: camera, motion, sound, storage, Sentinela and automation settings of the
 * "sentry" preferences, as {"format":"jne-sentry-settings","version":1,"settings":{...}} with a
 * fixed key order, so its text hashes to a stable revision (RemoteWorkspace.revision). Account,
 * pairing, licence, PIN and location keys are never part of it. A document may hold any subset of
 * the keys; each value must have the type of the snapshot's and, if it changes, pass its reader's
 * rule, or the whole document is refused with nothing written. A document never turns recording
 * or sound on and never lowers the storage quota, which would delete recordings; an import also
 * turns automations off.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsBackup {
    private static final String FORMAT = "jne-sentry-settings";
    /**
     * 128 KiB (131072 bytes) is the limit for both the bytes read from a file and the serialized
     * text of any document.
     */
    private static final int MAX_BYTES = 128 * 1024;
    /**
     * For these switches a document may keep the current value or turn it off, but it can never
     * turn it on.
     */
    private static final Set<String> NEVER_ON = Set.of("dashcam_auto", "sentinel_auto", "engine_sound_enabled");
    private static final List<String> AUTOMATIONS = List.of(AutomationConfig.KEY, AutomationFlowConfig.KEY);

    /**
     * Every key is read with a default, so the snapshot always holds the full key set. write uses
     * it as the schema: a key missing from the snapshot, or a value of another type, is refused.
     */
    public static JSONObject snapshot(Context context) throws JSONException {
        SharedPreferences p = prefs(context);
        CaptureSettings capture = CapturePreferences.read(p);
        SentinelPreferences sentinel = SentinelPreferences.load(context);
        JSONObject settings = new JSONObject()
                .put("dashcam_auto", p.getBoolean("dashcam_auto", true))
                .put("dashcam_audio", p.getBoolean("dashcam_audio", true))
                .put("dashcam_segment_s", SettingsPolicy.segmentSeconds(p.getInt("dashcam_segment_s", 60)))
                .put("dashcam_codec", capture.codec()).put("dashcam_resolution", capture.resolution())
                .put("dashcam_fps", capture.fps()).put("dashcam_bitrate_mbps", capture.bitrateMbps())
                .put("dashcam_layout", capture.layout()).put("dashcam_overlay", capture.overlay())
                .put("camera_source", p.getString("camera_source", "AUTO"))
                .put("oem_channel", p.getInt("oem_channel", 0))
                .put("motion_sensitivity", p.getInt("motion_sensitivity", 5))
                .put("impact_events", p.getBoolean("impact_events", true))
                .put("impact_sensitivity", p.getInt("impact_sensitivity", 2));
        // The four camera masks, motion_mask_0 to motion_mask_3, default to an empty string.
        for (int camera = 0; camera < 4; camera++)
            settings.put("motion_mask_" + camera, p.getString("motion_mask_" + camera, ""));
        // The sentinel lists are re-encoded from their parsed records, and the automation configs
        // are re-parsed into objects. They therefore nest as JSON arrays and objects, not as
        // stored strings.
        return new JSONObject().put("format", FORMAT).put("version", 1).put("settings", settings
                .put("engine_sound_enabled", p.getBoolean("engine_sound_enabled", false))
                .put("engine_sound_profile", p.getString("engine_sound_profile", "electric"))
                .put("engine_sound_level_pct", p.getInt("engine_sound_level_pct", 15))
                .put("engine_sound_intensity_pct", p.getInt("engine_sound_intensity_pct", 60))
                .put("engine_sound_bass_pct", p.getInt("engine_sound_bass_pct", 80))
                .put("engine_sound_pops_pct", p.getInt("engine_sound_pops_pct", 40))
                .put("engine_sound_spread_pct", p.getInt("engine_sound_spread_pct", 0))
                .put("engine_sound_supercharger", p.getBoolean("engine_sound_supercharger", true))
                .put("storage_volume", p.getString("storage_volume", "public"))
                .put("storage_custom_dir", p.getString("storage_custom_dir", ""))
                .put("storage_quota_mb", p.getInt("storage_quota_mb", 4096))
                .put("sentinel_auto", p.getBoolean("sentinel_auto", false))
                .put("sentinel_pre_s", p.getInt("sentinel_pre_s", AgentRuntime.PRE_S))
                .put("sentinel_post_s", p.getInt("sentinel_post_s", AgentRuntime.POST_S))
                .put("sentinel_min_soc", p.getInt("sentinel_min_soc", AgentRuntime.MIN_SOC))
                .put(SentinelPreferences.SCHEDULES, SentinelPreferences.encode(sentinel.schedules()))
                .put(SentinelPreferences.SAFE_ZONES, SentinelPreferences.encode(sentinel.safeZones()))
                .put(AutomationConfig.KEY, new JSONObject(AutomationConfig.encode(AutomationConfig.load(context))))
                .put(AutomationFlowConfig.KEY, new JSONObject(AutomationFlowConfig.encode(AutomationFlowConfig.load(context)))));
    }

    /** Writes the document's settings in one commit if the current snapshot has the expected revision. */
    public static void apply(Context context, JSONObject document, String expectedRevision) throws Exception {
        // Locking on the class means the revision check, the writing and the commit cannot
        // interleave with another apply or import in this process.
        synchronized (SettingsBackup.class) {
            JSONObject current = snapshot(context);
            // The expected revision must match the hash of the snapshot taken now; if the settings
            // changed since the caller read them, the call throws settings_revision_conflict.
            if (!RemoteWorkspace.revision(current.toString()).equals(expectedRevision))
                throw new IOException("settings_revision_conflict");
            SharedPreferences.Editor editor = prefs(context).edit();
            write(context, settings(document), current.getJSONObject("settings"), editor);
            // commit writes synchronously and reports failure, so a failed save throws instead of
            // passing silently.
            if (!editor.commit()) throw new IOException("settings_not_saved");
        }
    }

    public static void writeDocument(Context context, Uri uri) throws Exception {
        // The indentation of 2 makes the exported file readable; "wt" truncates, so a shorter
        // export leaves no tail from an older, longer file.
        byte[] text = snapshot(context).toString(2).getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IOException("settings_document_unavailable");
            out.write(text);
        }
    }

    public static JSONObject readDocument(Context context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (in == null) throw new IOException("settings_document_unavailable");
            byte[] buffer = new byte[8192];
            // The size is checked after each 8 KiB chunk, so a large file stops early. Sixteen
            // full chunks are exactly 131072 bytes and pass; a seventeenth throws.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                if (out.size() > MAX_BYTES) throw new IOException("settings_document_too_large");
            }
            // Bytes are decoded as UTF-8, the same encoding writeDocument uses.
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        }
    }

    /** Checks the whole document as an import would, writing nothing; "settings" counts its keys. */
    public static JSONObject inspectDocument(Context context, JSONObject document) throws Exception {
        // The editor gets every value but is never committed or applied, so inspecting runs every
        // import check and writes nothing.
        int count = write(context, settings(document), snapshot(context).getJSONObject("settings"),
                prefs(context).edit());
        return new JSONObject().put("settings", count);
    }

    /** Applies the document against the current revision with every automation turned off. */
    public static JSONObject importDocument(Context context, JSONObject document) throws Exception {
        synchronized (SettingsBackup.class) {
            // The settings are copied through their text so that turning automations off never
            // changes the caller's document.
            JSONObject settings = new JSONObject(settings(document).toString());
            if (settings.opt(AutomationConfig.KEY) instanceof JSONObject rules)
                settings.put(AutomationConfig.KEY, new JSONObject(AutomationConfig.disabledDocument(rules.toString())));
            if (settings.opt(AutomationFlowConfig.KEY) instanceof JSONObject programs)
                settings.put(AutomationFlowConfig.KEY, new JSONObject(AutomationFlowConfig.disabledDocument(programs.toString())));
            // The revision comes from a snapshot taken inside the same lock, and apply takes that
            // lock again (the lock is re-entrant). Only the document's own values can make this
            // import fail.
            apply(context, new JSONObject().put("format", FORMAT).put("version", 1).put("settings", settings),
                    RemoteWorkspace.revision(snapshot(context).toString()));
            // The count covers every key in the imported settings, including ones whose values did
            // not change.
            return new JSONObject().put("settings", settings.length());
        }
    }

    private static JSONObject settings(JSONObject document) throws JSONException {
        RemoteWorkspace.exact(document, "format", "version", "settings");
        // The version must be the Integer 1. A JSON "1.0" parses as a Double and is refused. The
        // size limit applies to the document re-serialized, not to the file it came from.
        if (!FORMAT.equals(document.get("format")) || !Integer.valueOf(1).equals(document.get("version"))
                || document.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IllegalArgumentException("Unsupported settings document");
        return document.getJSONObject("settings");
    }

    /** Checks every value, then puts it in the editor; a refusal throws before anything is committed. */
    private static int write(Context context, JSONObject settings, JSONObject current,
            SharedPreferences.Editor editor) throws JSONException {
        // The merged copy shows what the settings will be once the document is applied, so the
        // capture profile can be checked with both its new and its unchanged fields.
        JSONObject merged = new JSONObject(current.toString());
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Unchanged values skip valid, so a stored value that no longer passes its rule can
            // still round-trip. A number too large for an int parses as a Long, and the type check
            // refuses it.
            Object value = settings.get(key), old = current.opt(key);
            if (old == null || value.getClass() != old.getClass()
                    || !value.equals(old) && !valid(context, key, value))
                throw new IllegalArgumentException("Invalid setting: " + key);
            merged.put(key, value);
        }
        // The capture profile is checked as a whole, as CaptureSettings checks it for its reader.
        new CaptureSettings(merged.getString("dashcam_codec"), merged.getString("dashcam_resolution"),
                merged.getInt("dashcam_fps"), merged.getInt("dashcam_bitrate_mbps"),
                merged.getString("dashcam_layout"), merged.getBoolean("dashcam_overlay"));
        // Nothing goes into the editor until every key and the capture profile have passed.
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = settings.get(key);
            if (value instanceof Boolean on)
                editor.putBoolean(key, on && (!NEVER_ON.contains(key) || current.getBoolean(key)));
            else if (value instanceof Integer number)
                editor.putInt(key, "storage_quota_mb".equals(key) ? Math.max(number, current.getInt(key)) : number);
            else if (value instanceof String text) editor.putString(key, text);
            else editor.putString(key, canonical(key, value.toString()));
        }
        return settings.length();
    }

    private static boolean valid(Context context, String key, Object value) throws JSONException {
        // A mask is either empty or exactly 48 characters, each 0 or 1.
        if (key.startsWith("motion_mask_")) return ((String) value).matches("([01]{48})?");
        if (key.startsWith("engine_sound_") && key.endsWith("_pct"))
            return range(value, 0, "engine_sound_level_pct".equals(key) ? 30 : 100);
        switch (key) {
            // A segment length is valid only if SettingsPolicy leaves it as it is.
            case "dashcam_segment_s": return SettingsPolicy.segmentSeconds((Integer) value) == (Integer) value;
            case "camera_source": return Set.of("AUTO", "OEM", "CAMERA2").contains(value);
            case "oem_channel": return range(value, 0, 4);
            case "motion_sensitivity": return range(value, 1, 10);
            case "impact_sensitivity": return range(value, 1, 3);
            case "engine_sound_profile": return installedSound(context, (String) value);
            case "storage_volume": return !((String) value).isEmpty();
            case "storage_custom_dir":
                return ((String) value).isEmpty() || MediaStorage.allowedCustom(new File((String) value));
            // The quota must be between 256 and 65536 MB; write then keeps it from falling below
            // the current value.
            case "storage_quota_mb": return range(value, 256, 64 * 1024);
            case "sentinel_pre_s": return range(value, 0, 60);
            case "sentinel_post_s": return range(value, 5, 300);
            case "sentinel_min_soc": return range(value, 10, 90);
            default:
                // JSON values are checked by building their canonical text, which throws on bad
                // content. Other keys with no case here have no rule beyond the type check.
                if (value instanceof JSONArray || value instanceof JSONObject) canonical(key, value.toString());
                return true;
        }
    }

    /** The stored text of a JSON setting, in the form its reader writes; invalid content throws. */
    private static String canonical(String key, String raw) throws JSONException {
        if (AutomationConfig.KEY.equals(key)) return AutomationConfig.validateDocument(raw);
        if (AutomationFlowConfig.KEY.equals(key)) return AutomationFlowConfig.validateDocument(raw);
        if (SentinelPreferences.SCHEDULES.equals(key)) return SentinelPreferences.encode(new SentinelPreferences(
                SentinelPreferences.decode(raw, AutomationProgram.Schedule.class), List.of()).schedules()).toString();
        // Only four snapshot keys hold arrays or objects, so any key reaching this line is the
        // safe-zone list. Building the record applies MAX_ITEMS and the inside-only rule.
        return SentinelPreferences.encode(new SentinelPreferences(List.of(),
                SentinelPreferences.decode(raw, AutomationProgram.Geofence.class)).safeZones()).toString();
    }

    private static boolean range(Object value, int min, int max) {
        // This cast holds because write has already matched the value's class with the snapshot's
        // Integer.
        int number = (Integer) value;
        return number >= min && number <= max;
    }

    /** The built-in voices, or an imported one that is still installed and intact here. */
    private static boolean installedSound(Context context, String id) {
        if ("electric".equals(id) || "sport".equals(id)) return true;
        // An imported voice counts only if loadVerifiedProfile reads it without an IOException.
        try { EngineSound.loadVerifiedProfile(context, id); return true; }
        catch (IOException error) { return false; }
    }

    private static SharedPreferences prefs(Context context) {
        // These are the same "sentry" preferences the screens and the runtime read.
        return context.getSharedPreferences("sentry", Context.MODE_PRIVATE);
    }

    private SettingsBackup() { }
}
