/*
 * Builds a size-limited JSON report of settings, automation rules and incremental history rows for
 * remote sync, and applies remote settings or automation changes that name the revision they
 * expect. report reads per-kind cursors from a private SharedPreferences file and pulls new rows
 * and dirty rows from SentryStore. It holds the advanced cursors and highest dirty sequences in
 * memory until accepted commits them, and only while the stored epoch still matches the one report
 * saw. Callers therefore call report, deliver the result, then call accepted, using hasMore to
 * decide whether another round is due. Revisions are lowercase hex SHA-256 digests of serialized
 * content.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Creates v1 per-aggregate history reports and applies configurations only in an idle car. */
public final class RemoteWorkspace {
  /**
   * Fixed order of history kinds; each name is also the suffix of a workspace_after_ cursor key.
   */
  private static final String[] KINDS = {"events", "media", "trips", "charges"};
  private final Context context;
  private final SentryStore store;
  /**
   * Holds the epoch, the epoch the cursors belong to, the per-kind after cursors and the media
   * metadata version.
   */
  private final SharedPreferences cursor;
  /**
   * Set by report when any store query returned exactly 10 rows, a full page, which suggests more
   * rows remain.
   */
  private boolean more;
  /**
   * Epoch seen by the last report; accepted compares it with the stored epoch so a report made
   * before an epoch change cannot commit cursors.
   */
  private String pendingEpoch = "";
  /**
   * Highest sync_row per kind from the last report, waiting for accepted.
   */
  private final Map<String, Long> rows = new HashMap<>();
  /**
   * Highest sync_seq among dirty rows per kind from the last report, handed to store.syncAccepted
   * on acceptance.
   */
  private final Map<String, Long> sequences = new HashMap<>();

  RemoteWorkspace(Context context, SentryStore store) {
    this.context = context;
    this.store = store;
    this.cursor = context.getSharedPreferences("sentry-remote", Context.MODE_PRIVATE);
    // One-time migration: resets the media cursor when the metadata version is older than 2.
    if (cursor.getInt("media_metadata_version", 0) < 2) {
      // commit writes synchronously, so the reset is stored before any report reads the media
      // cursor.
      cursor.edit().putInt("media_metadata_version", 2).putLong("workspace_after_media", 0).commit();
    }
  }

  public synchronized boolean hasMore() { return more; }

  public synchronized JSONObject report() throws Exception {
    String epoch = cursor.getString("workspace_epoch", "initial");
    // When the epoch differs from the one the cursors were written under, every kind's cursor is
    // dropped, so this report reads each kind from 0.
    if (!epoch.equals(cursor.getString("workspace_cursor_epoch", ""))) {
      SharedPreferences.Editor reset = cursor.edit().putString("workspace_cursor_epoch", epoch);
      for (String kind : KINDS) reset.remove("workspace_after_" + kind);
      reset.commit();
    }
    pendingEpoch = epoch;
    JSONObject history = new JSONObject();
    // Pending values from an earlier report that was never accepted are discarded; only the latest
    // report can be accepted.
    rows.clear();
    sequences.clear();
    more = false;
    for (String kind : KINDS) {
      LinkedHashMap<String, JSONObject> batch = new LinkedHashMap<>();
      long after = cursor.getLong("workspace_after_" + kind, 0);
      long dirtySeq = 0;
      JSONArray array = store.syncRows(kind, after, false);
      more |= array.length() == 10;
      for (int i = 0; i < array.length(); i++) {
        JSONObject row = array.getJSONObject(i);
        // The cursor moves to the largest sync_row seen, and a row without one counts as 0, so it
        // never moves back: from 40, rows 41 through 50 leave it at 50.
        after = Math.max(after, row.optLong("sync_row"));
        JSONObject projection = project(kind, row);
        batch.put(projection.getString("id"), projection);
      }
      // Dirty rows are read from the start regardless of the cursor; since they go into the same
      // id-keyed LinkedHashMap, a dirty projection replaces a new-row projection with the same id
      // but keeps its first position.
      JSONArray dirty = store.syncRows(kind, 0, true);
      more |= dirty.length() == 10;
      for (int i = 0; i < dirty.length(); i++) {
        JSONObject row = dirty.getJSONObject(i);
        // Stays 0 when a kind has no dirty rows.
        dirtySeq = Math.max(dirtySeq, row.optLong("sync_seq"));
        JSONObject projection = project(kind, row);
        batch.put(projection.getString("id"), projection);
      }
      JSONArray values = new JSONArray();
      for (JSONObject value : batch.values()) values.put(value);
      history.put(kind, values);
      rows.put(kind, after);
      sequences.put(kind, dirtySeq);
    }
    // Automations are encoded once and reused for both the revision and the embedded object, so
    // the revision matches the text sent.
    String automations = AutomationConfig.encode(AutomationConfig.load(context));
    JSONObject settingsSnapshot = SettingsBackup.snapshot(context);
    JSONObject result = new JSONObject()
        .put("version", 1)
        .put("observedAt", System.currentTimeMillis())
        .put("settingsRevision", revision(settingsSnapshot.toString()))
        .put("automationsRevision", revision(automations))
        .put("settings", settingsSnapshot.getJSONObject("settings"))
        .put("automations", new JSONObject(automations))
        .put("history", history);
    // The limit is 131,072 bytes of UTF-8 for the whole report; the cursors only change when
    // accepted runs.
    if (result.toString().getBytes(StandardCharsets.UTF_8).length > 128 * 1024) {
      throw new IllegalArgumentException("Workspace too large");
    }
    return result;
  }

  /** Commits the cursors and dirty-row sequences of the last report if the epoch is unchanged. */
  public synchronized void accepted() {
    // If the epoch changed after report, nothing is committed and the rows are read again next
    // time.
    if (!pendingEpoch.equals(cursor.getString("workspace_epoch", "initial"))) return;
    SharedPreferences.Editor editor = cursor.edit();
    for (String kind : KINDS) {
      editor.putLong("workspace_after_" + kind, rows.getOrDefault(kind, 0L));
      // Each kind's dirty rows are acknowledged in the store before the cursor preferences are
      // written in one commit.
      store.syncAccepted(kind, sequences.getOrDefault(kind, 0L));
    }
    editor.commit();
  }

  /**
   * Returns a status string for unavailable, malformed or unsupported commands, while unknown or
   * missing fields, revision conflicts and parse errors throw instead.
   */
  public String apply(String type, JSONObject payload, boolean stopped) throws Exception {
    if (!stopped) return "UNAVAILABLE";
    if (payload == null || payload.optInt("version") != 1
        || payload.toString().getBytes(StandardCharsets.UTF_8).length > 28 * 1024) return "FAILED";
    String expected = payload.optString("expectedRevision", "");
    // The expected revision must have the shape revision produces: 64 lowercase hex characters.
    if (!expected.matches("[a-f0-9]{64}")) return "FAILED";
    if ("SENTRY_SETTINGS_APPLY".equals(type)) {
      exact(payload, "version", "expectedRevision", "settings");
      SettingsBackup.apply(context, new JSONObject().put("format", "jne-sentry-settings").put("version", 1)
          .put("settings", payload.getJSONObject("settings")), expected);
      return "SUCCEEDED";
    }
    if ("SENTRY_AUTOMATIONS_APPLY".equals(type)) {
      exact(payload, "version", "expectedRevision", "automations");
      // Locking on SettingsBackup.class makes the read, compare and save one step for all code
      // that locks the same class object, so two applies cannot both pass the check against the
      // same state.
      synchronized (SettingsBackup.class) {
        String current = AutomationConfig.encode(AutomationConfig.load(context));
        // The check hashes the encoded text, so any change to the stored rules since the sender's
        // report gives a conflict.
        if (!revision(current).equals(expected)) throw new IOException("automation_revision_conflict");
        List<AutomationRules.Rule> parsed =
            AutomationConfig.decode(payload.getJSONObject("automations").toString());
        AutomationConfig.save(context, parsed);
      }
      return "SUCCEEDED";
    }
    return "UNSUPPORTED";
  }

  /**
   * Unknown keys are rejected first, then the count is checked: with names version,
   * expectedRevision and settings, a payload holding only the first two passes the key check but
   * fails with Missing command field. Set.of rejects duplicate names.
   */
  static void exact(JSONObject object, String... names) {
    Set<String> allowed = Set.of(names);
    Iterator<String> iterator = object.keys();
    while (iterator.hasNext()) if (!allowed.contains(iterator.next()))
      throw new IllegalArgumentException("Unknown command field");
    if (object.length() != names.length) throw new IllegalArgumentException("Missing command field");
  }

  /**
   * The 32 digest bytes are each written as two hex digits, giving 64 characters; b & 255 takes
   * each byte as its unsigned value 0 to 255.
   */
  public static String revision(String value) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 255));
      return out.toString();
    } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
  }

  private static void field(JSONObject output, String name, JSONObject input, String column)
      throws JSONException {
    // Absent columns become explicit JSONObject.NULL, so every projected key is present in the
    // output.
    output.put(name, input.opt(column) == null ? JSONObject.NULL : input.opt(column));
  }

  /**
   * Maps a store row to a camelCase object; a missing id or timestamp column throws JSONException.
   */
  static JSONObject project(String kind, JSONObject row) throws JSONException {
    JSONObject value = new JSONObject().put("id", row.getString("id"))
        .put("at", row.getLong(("events".equals(kind) ? "ts" : "start_ms")));
    if ("events".equals(kind)) {
      field(value, "type", row, "type");
      String source = row.optString("source", "");
      // A source that is not 1 to 96 letters, digits or ._:- is replaced by source. plus the first
      // 24 hex digits of its hash; an empty source is replaced the same way.
      if (!source.matches("[a-zA-Z0-9._:-]{1,96}")) {
        source = "source." + revision(source).substring(0, 24);
      }
      value.put("source", source);
      field(value, "videoStatus", row, "video_status");
    } else if ("media".equals(kind)) {
      field(value, "endAt", row, "end_ms");
      field(value, "state", row, "state");
      field(value, "bytes", row, "bytes");
      field(value, "camera", row, "camera");
      // True only when the column is exactly 1; a missing column gives false.
      value.put("protected", row.optInt("protected") == 1);
      // Any path containing /Sentinela/ is reported as SENTINEL; every other path, including a
      // missing one, as DASHCAM.
      value.put("recordingType", row.optString("path").contains("/Sentinela/") ? "SENTINEL" : "DASHCAM");
    } else {
      // Trips and charges share these columns, and only trips add distance.
      for (String[] pair : new String[][] {{"endAt", "end_ms"}, {"state", "state"}, {"durationMs", "duration_ms"},
          {"socStart", "soc_start"}, {"socEnd", "soc_end"}, {"energyKwh", "energy_kwh"},
          {"energyReason", "energy_reason"}}) field(value, pair[0], row, pair[1]);
      if ("trips".equals(kind)) {
        field(value, "distanceKm", row, "distance_km");
        field(value, "distanceSource", row, "distance_source");
      }
    }
    return value;
  }
}
