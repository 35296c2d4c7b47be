/*
 * Runs stored automation programs through AutomationFlowEngine and keeps a durable run record. The
 * constructor restores history, cooldowns and any runs left active by an earlier process, turning
 * those into INTERRUPTED history rather than resuming them. The engine reports every state change
 * to record, which appends to a 200-entry history, tracks non-terminal runs in pending, and writes
 * history, pending and cooldowns together in one commit. Public methods are synchronized, refuse
 * engine work if restoration failed, and re-decode programs only when the stored document text
 * changes.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Execution lifecycle façade: bounded history, interrupted-run recording, and no repeated interrupted side effects. */
public final class AutomationFlowCoordinator {
    public static final String HISTORY_KEY = "automation_flow_history";
    public static final String COOLDOWN_KEY = "automation_flow_cooldowns";
    public static final String PENDING_KEY = "automation_flow_pending";

    private final SharedPreferences prefs;
    private final AutomationFlowEngine engine;
    /**
     * Oldest first, capped at 200 by dropping from the front.
     */
    private final List<AutomationFlowEngine.Entry> history = new ArrayList<>();
    /**
     * Keyed by runId in insertion order; holds the latest non-terminal entry of each active run.
     */
    private final Map<String, AutomationFlowEngine.Entry> pending = new LinkedHashMap<>();
    /**
     * Shown by status; tick sets and clears it, and a constructor failure sets it too.
     */
    private volatile String error = "";
    private String initializationError = "";
    /**
     * Starts null, so the first configured call always decodes, even for an empty document.
     */
    private String configuredDocument;
    private List<AutomationProgram.Program> configuredPrograms = Collections.emptyList();

    public AutomationFlowCoordinator(Context context, AutomationFlowEngine.Actions actions) {
        this.prefs = context.getApplicationContext().getSharedPreferences("sentry", Context.MODE_PRIVATE);
        // Every state change the engine reports flows into record.
        this.engine = new AutomationFlowEngine(actions, this::record);
        try {
            JSONArray stored = new JSONArray(prefs.getString(HISTORY_KEY, "[]"));
            // Limits of 200 history entries, 64 cooldowns and 16 pending runs; exceeding any
            // aborts the whole restore into initializationError.
            if (stored.length() > 200) throw new IllegalArgumentException("history_bounds");
            for (int index = 0; index < stored.length(); index++) history.add(entry(stored.getJSONObject(index)));
            JSONObject cooldowns = new JSONObject(prefs.getString(COOLDOWN_KEY, "{}"));
            Map<String, Long> restored = new LinkedHashMap<>();
            if (cooldowns.length() > 64)
                throw new IllegalArgumentException("cooldown_bounds");
            for (Iterator<String> ids = cooldowns.keys(); ids.hasNext();) {
                String id = ids.next(); restored.put(id, cooldowns.getLong(id));
            }
            // Restored before any tick, so cooldowns survive a process restart.
            engine.restoreCooldowns(restored);
            // Runs left pending by a previous process are recorded as interrupted and never replayed.
            JSONArray interrupted = new JSONArray(prefs.getString(PENDING_KEY, "[]"));
            if (interrupted.length() > 16) throw new IllegalArgumentException("pending_bounds");
            for (int index = 0; index < interrupted.length(); index++) {
                AutomationFlowEngine.Entry run = entry(interrupted.getJSONObject(index));
                // Keeps the stored step but stamps the current time.
                append(new AutomationFlowEngine.Entry(run.runId(), run.programId(), run.programName(),
                        "INTERRUPTED", run.step(), "process_restarted_no_replay", System.currentTimeMillis()));
            }
            // pending is still empty here, so this write clears PENDING_KEY and the same runs are
            // not reported as interrupted again on the next start.
            if (interrupted.length() > 0) persist();
        } catch (Exception corrupt) {
            // Any failure, including a failed commit in persist, leaves the coordinator refusing
            // engine calls; entries already loaded stay in memory for status and history.
            initializationError = error = "Histórico de execução indisponível: " + corrupt.getClass().getSimpleName();
        }
    }

    public synchronized void tick(AutomationProgram.Snapshot snapshot) {
        requireReady();
        // Only a successful tick clears the error; a failure stores its message and is rethrown.
        // event and run leave the error untouched.
        try { engine.tick(configured(), snapshot); error = ""; } catch (RuntimeException failure) { error = message(failure); throw failure; }
    }

    public synchronized void event(AutomationProgram.Event type, String key, AutomationProgram.Snapshot snapshot) {
        requireReady();
        engine.event(configured(), type, key, snapshot);
    }

    public synchronized boolean run(String programId, AutomationProgram.Snapshot snapshot) {
        requireReady();
        return engine.manual(configured(), programId, snapshot);
    }

    public synchronized void cancel(String runId) {
        requireReady();
        engine.cancel(runId, System.currentTimeMillis(), "owner_cancelled");
    }

    /**
     * After a failed initialization stop does nothing instead of throwing.
     */
    public synchronized void stop() { if (initializationError.isEmpty()) engine.stop(System.currentTimeMillis()); }

    /**
     * Works even after a failed initialization; if decoding the programs throws, the result
     * carries only the error field.
     */
    public synchronized JSONObject status() {
        JSONObject out = new JSONObject();
        try {
            List<AutomationProgram.Program> programs = configured();
            int enabled = 0; for (AutomationProgram.Program program : programs) if (program.enabled()) enabled++;
            out.put("count", programs.size()).put("enabled", enabled).put("running", pending.size()).put("error", error);
            if (!history.isEmpty()) {
                AutomationFlowEngine.Entry last = history.get(history.size() - 1);
                out.put("lastProgram", last.programName()).put("lastState", last.state()).put("lastAt", last.at());
            }
        } catch (Exception invalid) { try { out.put("error", message(invalid)); } catch (JSONException impossible) {} }
        return out;
    }

    public synchronized JSONArray history() {
        JSONArray array = new JSONArray();
        // Newest first.
        for (int index = history.size() - 1; index >= 0; index--) array.put(json(history.get(index)));
        return array;
    }

    private List<AutomationProgram.Program> configured() {
        String current = prefs.getString(AutomationFlowConfig.KEY, "");
        String document = current == null ? "" : current;
        // Decoding runs only when the stored text differs; if decode throws, the cached document
        // stays unchanged and the next call retries.
        if (!document.equals(configuredDocument))
            { configuredPrograms = List.copyOf(document.isBlank() ? List.of()
                : AutomationFlowConfig.decode(document)); configuredDocument = document; }
        return configuredPrograms;
    }

    private void record(AutomationFlowEngine.Entry run) {
        append(run);
        boolean terminal = terminal(run.state());
        // A terminal state ends tracking; any other state replaces the run's previous pending
        // entry.
        if (terminal) pending.remove(run.runId());
        else pending.put(run.runId(), run);
        // Every state change is written at once; a failed commit throws IllegalStateException out
        // of this callback into the engine's call.
        persist();
    }

    private void append(AutomationFlowEngine.Entry run) {
        history.add(run); while (history.size() > 200) history.remove(0);
    }

    private void persist() {
        // All three snapshots are built in memory and written in one edit, so storage never holds
        // history from one moment and pending runs from another.
        JSONArray stored = new JSONArray(), active = new JSONArray(); JSONObject cooldowns = new JSONObject();
        for (AutomationFlowEngine.Entry run : history) stored.put(json(run));
        for (AutomationFlowEngine.Entry run : pending.values()) active.put(json(run));
        try { for (Map.Entry<String, Long> entry : engine.cooldowns().entrySet())
            cooldowns.put(entry.getKey(), entry.getValue()); }
        catch (JSONException failure) { throw new IllegalStateException("Não foi possível preparar o histórico.", failure); }
        if (!prefs.edit().putString(HISTORY_KEY, stored.toString()).putString(PENDING_KEY, active.toString())
                .putString(COOLDOWN_KEY, cooldowns.toString()).commit())
            throw new IllegalStateException("Sem persistência de execução; automações pausadas para evitar repetição.");
    }

    private void requireReady() { if (!initializationError.isEmpty()) throw new IllegalStateException(initializationError); }

    /**
     * Any other state string keeps a run in pending.
     */
    private static boolean terminal(String state) {
        return state.equals("SUCCEEDED") || state.equals("FAILED") || state.equals("UNAVAILABLE")
                || state.equals("SKIPPED") || state.equals("CANCELLED") || state.equals("TIMED_OUT");
    }

    private static JSONObject json(AutomationFlowEngine.Entry run) {
        try { return new JSONObject().put("runId", run.runId()).put("programId", run.programId())
                .put("programName", run.programName()).put("state", run.state()).put("step", run.step())
                .put("detail", run.detail()).put("at", run.at()); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }
    private static AutomationFlowEngine.Entry entry(JSONObject item) throws JSONException {
        // A missing field throws JSONException, which in the constructor aborts the whole restore.
        return new AutomationFlowEngine.Entry(item.getString("runId"), item.getString("programId"),
                item.getString("programName"), item.getString("state"), item.getInt("step"),
                item.getString("detail"), item.getLong("at"));
    }
    /**
     * Falls back to the exception's class name when it has no message.
     */
    private static String message(Exception failure) { return failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage(); }
}
