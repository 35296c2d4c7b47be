/*
 * Pairs the device with a remote service and then keeps it synchronized on one scheduled worker
 * thread. Pairing opens a link session and polls it until a device token is issued; each later
 * sync posts a report with queued command results, applies the reply's license, wake and command
 * data, and reschedules itself while paired. Token, pairing and license state live in private
 * shared preferences, so paired() and licenseState() read them fresh on every call. Peer setup
 * runs on a separate single-thread media executor. Calling resume() with a Commands implementation
 * starts the cycle.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteLink {
    /**
     * Every request URL must begin with this value and a slash, because open() throws for anything
     * else.
     */
    public static final String SITE = "https://horizon-link.example";
    private static final int TIMEOUT_MS = 15000;
    /**
     * 21_600 seconds is six hours, the next-sync delay in local mode once a license state other
     * than UNVERIFIED has been recorded.
     */
    static final int LOCAL_SLEEP_SECONDS = 21_600;
    private final SharedPreferences prefs;
    private final ExecutorService mediaWorker = Executors.newSingleThreadExecutor();
    /**
     * Set before a peer sync is queued and cleared in its finally block, so at most one peer sync
     * is queued or running at a time.
     */
    private final AtomicBoolean mediaBusy = new AtomicBoolean();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Command results waiting to be reported, guarded by the list's own monitor; they are cleared
     * only after an ok sync reply, so a failed sync sends them again.
     */
    private final List<JSONObject> pendingResults = new ArrayList<>();
    private volatile ScheduledFuture<?> polling;
    private volatile ScheduledFuture<?> syncing;
    private volatile Commands commands;
    public volatile String lastError = "";
    public volatile String lastSync = "";
    public volatile String diagnosticStatus = "";
    public volatile String workspaceStatus = "NOT_SYNCED";
    private volatile boolean localMode;
    /**
     * Time of the last entitlement request in epoch milliseconds; 0 lets the next refreshLicense
     * call go through at once.
     */
    private volatile long licenseAttemptAt;
    /**
     * Callback handed to SentryWake: in local mode, if the last license attempt is more than a
     * minute old, the throttle is cleared so the next sync asks again; it then requests an
     * immediate sync.
     */
    private synchronized void wakePeer() {
        if (localMode && System.currentTimeMillis() - licenseAttemptAt > 60_000) {
            licenseAttemptAt = 0;
        }
        peerWakePending = true;
        if (paired()) startSync(0);
    }
    /**
     * Runs after each peer sync; while the peer is still connecting it forces another sync in one
     * second and marks the wake so that sync's own reschedule also uses zero.
     */
    private synchronized void expeditePeerSetup() {
        if (!paired() || !peer.connecting()) return;
        peerWakePending = true;
        startSync(1);
    }
    /**
     * sync() clears peerWakePending at its start, so a wake that arrives while a sync is running
     * turns that sync's computed delay, for example 90, into 0.
     */
    private synchronized void scheduleNextSync(int seconds) {
        if (!paired()) return;
        if (peerWakePending) {
            peerWakePending = false;
            seconds = 0;
        }
        startSync(seconds);
    }
    /**
     * Called from both the sync thread and the media thread, so it is synchronized and the
     * 20-second pulse is scheduled once only; a null reply is ignored.
     */
    private synchronized void configureWake(JSONObject response) {
        if (response == null) return;
        wake.configure(response.optJSONObject("wake"));
        if (wakePulse == null) wakePulse = worker.scheduleWithFixedDelay(wake::pulse, 20, 20, TimeUnit.SECONDS);
    }
    private boolean peerWakePending;
    private final SentryWake wake = new SentryWake(this::wakePeer);
    private ScheduledFuture<?> wakePulse;

    private final SentryPeer peer;
    public volatile long lastSyncAt;
    public volatile String peerStatus = "IDLE";

    public interface Commands {
        JSONObject report();
        String execute(String type);
        /**
         * Implementations that take no payload can keep only the one-argument form.
         */
        default String execute(String type, JSONObject payload) { return execute(type); }
        /**
         * Returning null means there is nothing to upload; a thrown exception sets workspaceStatus
         * to LOCAL_OR_NETWORK_ERROR.
         */
        default JSONObject workspace() throws Exception { return null; }
        default void workspaceAccepted() { }
        /**
         * Returning true caps the next sync delay at five seconds so the remaining workspace data
         * is sent sooner.
         */
        default boolean workspaceHasMore() { return false; }
    }

    RemoteLink(Context context) {
        peer = new SentryPeer(context);
        prefs = context.getSharedPreferences("sentry-remote", Context.MODE_PRIVATE);
    }
    static String version() {
        return "Sentry 0.4.0-beta.32";
    }
    /**
     * Synchronized so that two first callers cannot store different random ids; the id is created
     * once and kept in preferences.
     */
    private synchronized String deviceId() {
        String id = prefs.getString("device_id", null);
        if (id == null) prefs.edit().putString("device_id", id = UUID.randomUUID().toString()).apply();
        return id;
    }
    /**
     * Pairing depends only on whether a device token is stored; poll() sets it and unpair() or a
     * revoked/expired sync reply removes it.
     */
    public boolean paired() { return prefs.getString("device_token", null) != null; }
    public String qrPayload() { return prefs.getString("qr_payload", ""); }
    public boolean localMode() { return localMode; }

    /**
     * Capture is allowed only in the ACTIVE and OFFLINE_GRACE states; an unpaired device always
     * reports UNVERIFIED and so never allows it.
     */
    public boolean licenseAllowsCapture() {
        JSONObject state = licenseState();
        return "ACTIVE".equals(state.optString("state")) || "OFFLINE_GRACE".equals(state.optString("state"));
    }

    public JSONObject licenseState() {
        JSONObject state = new JSONObject();
        try {
            var status = prefs.getString("license_status", "");
            // Stored license fields are ignored while unpaired, even if some were left behind.
            var lifecycle = paired()
                    ? SentryLease.evaluate(status,
                    prefs.getLong("license_checked_at", 0),
                    prefs.getLong("license_valid_until", 0),
                    prefs.getLong("license_grace_until", 0),
                    System.currentTimeMillis())
                    : SentryLease.State.UNVERIFIED;
            state.put("state", lifecycle.name()).put("enforced", true)
                    .put("checkedAt", prefs.getLong("license_checked_at", 0))
                    .put("validUntil", prefs.getLong("license_valid_until", 0))
                    .put("offlineGraceUntil", prefs.getLong("license_grace_until", 0));
        } catch (JSONException ignored) {}
        return state;
    }

    public void checkLicense() {
        // Clearing the throttle makes the queued refreshLicense call run even if an attempt was
        // made within the last fifteen minutes.
        licenseAttemptAt = 0;
        if (paired()) worker.execute(() -> refreshLicense(prefs.getString("device_token", null)));
    }

    private void refreshLicense(String token) {
        var now = System.currentTimeMillis();
        // Throttles to one request per 900_000 ms (fifteen minutes); for an attempt at t, a call
        // at t+600000 returns and one at t+900000 runs, and a negative difference after a clock
        // change also runs.
        if (token == null || now - licenseAttemptAt >= 0 && now - licenseAttemptAt < 900_000) return;
        // Recorded before the request, so failed requests count toward the throttle too.
        licenseAttemptAt = now;
        try {
            var response = post(SITE + "/api/horizon/device/sentry-entitlement", new JSONObject(), token);
            // Unless the reply names exactly this capability and audience, the stored license
            // stays as it was.
            if (response == null || !"sentry.use".equals(response.optString("capability"))
                    || !"VIP".equals(response.optString("audience"))) return;
            var status = response.optString("status");
            if ("active".equals(status)) {
                // A missing or malformed timestamp throws here, and the catch below leaves the
                // stored license unchanged.
                var valid = Instant.parse(response.getString("validUntil")).toEpochMilli();
                var grace = Instant.parse(response.getString("offlineGraceUntil")).toEpochMilli();
                // Only a lease that evaluates to ACTIVE right now is stored, so a reply whose
                // validUntil has already passed is dropped.
                if (SentryLease.evaluate(status, now, valid, grace, now)
                        != SentryLease.State.ACTIVE) return;
                prefs.edit().putString("license_status", status)
                        .putLong("license_checked_at", now)
                        .putLong("license_valid_until", valid)
                        .putLong("license_grace_until", grace).apply();
            } else if ("subscription_required".equals(status) || "revoked".equals(status)) {
                // These statuses clear the dates so evaluation sees no validity window; any other
                // status changes nothing.
                prefs.edit().putString("license_status", status)
                        .putLong("license_checked_at", now).remove("license_valid_until")
                        .remove("license_grace_until").apply();
            }
        } catch (Exception ignored) { }
    }

    public JSONObject state() {
        JSONObject o = new JSONObject();
        try {
            // A lastSyncAt of 0 means no sync has succeeded since start or pairing, which picks
            // the connecting message.
            if (paired()) o.put("status", "PAIRED").put("mode", localMode ? "LOCAL" : "ONLINE").put("reason", lastSyncAt == 0
                    ? "Pareado. Conectando ao Meu Carro…"
                    : localMode
                        ? "Modo local (sem JNE Sentry). O Meu Carro pede a leitura quando você abre · última " + lastSync
                        : "Conectado ao Meu Carro · " + lastSync);
            else if (prefs.getString("link_session_id", null) != null)
                o.put("status", "PAIRING").put("code", prefs.getString("verification_code", "")).put("qr", qrPayload()).put("reason", "No celular: JNE App › Meu Carro › Ler QR da central.");
            else o.put("status", "NOT_PAIRED").put("reason", "Toque em Parear com o Meu Carro.");
            // Workspace and peer status are added in every pairing state.
            o.put("workspace", workspaceStatus).put("peer", peerStatus);
            if (!lastError.isEmpty()) o.put("lastError", lastError);
            if (!diagnosticStatus.isEmpty()) o.put("diagnostic", diagnosticStatus);
        } catch (JSONException ignored) { }
        return o;
    }

    public synchronized void startPairing() { if (!paired()) worker.execute(this::createSession); }

    public synchronized void unpair() {
        // Timers are cancelled and the peer is invalidated first so no scheduled sync or wake runs
        // against the state being removed; closing the peer goes to the media worker, behind any
        // peer sync in progress.
        cancel(polling); polling = null; cancel(syncing); syncing = null; peer.invalidate(); wake.close(); cancel(wakePulse); wakePulse = null; mediaWorker.execute(peer::close);
        // The token is read before it is removed so the unlink request below can still
        // authenticate.
        String oldToken = prefs.getString("device_token", null);
        prefs.edit()
                .putString("workspace_epoch", UUID.randomUUID().toString())
                .remove("license_status").remove("license_checked_at")
                .remove("license_valid_until").remove("license_grace_until")
                .remove("device_token").remove("link_session_id").remove("poll_token")
                .remove("verification_code").remove("qr_payload")
                .remove("token_refreshed_at").apply();
        lastSyncAt = 0;
        lastSync = "";
        if (oldToken != null) worker.execute(() -> {
            try { post(SITE + "/api/horizon/device/unlink", new JSONObject(), oldToken); }
            catch (Exception ignored) { }
        });
    }

    private void createSession() {
        try {
            JSONObject request = new JSONObject().put("deviceId", deviceId()).put("deviceName", "JNE Sentry").put("platform", "android").put("appVersion", version());
            JSONObject response = post(SITE + "/api/horizon/device-link", request, null);
            // Any status other than pending stores no session, so state() keeps reporting
            // NOT_PAIRED.
            if (response == null || !"pending".equals(response.optString("status"))) { lastError = "pareamento_indisponivel"; return; }
            prefs.edit().putString("link_session_id", response.optString("linkSessionId")).putString("poll_token", response.optString("pollToken")).putString("verification_code", response.optString("verificationCode")).putString("qr_payload", response.optString("qrPayload")).apply();
            lastError = "";
            // The poll interval is at least two seconds and defaults to three when the reply gives
            // none.
            schedulePolling(Math.max(2, response.optInt("pollIntervalSeconds", 3)));
        } catch (Exception failure) { lastError = "rede_" + failure.getClass().getSimpleName(); }
    }

    private synchronized void schedulePolling(int seconds) {
        cancel(polling);
        // Fixed delay means a slow poll never overlaps the next one.
        polling = worker.scheduleWithFixedDelay(this::poll, seconds, seconds, TimeUnit.SECONDS);
    }

    private void poll() {
        try {
            String sessionId = prefs.getString("link_session_id", null), pollToken = prefs.getString("poll_token", null);
            // A missing session, as after unpair or a final status, stops polling.
            if (sessionId == null || pollToken == null) { cancel(polling); return; }
            JSONObject response = get(SITE + "/api/horizon/device-link/" + sessionId, pollToken);
            // A missing body keeps polling at the same interval.
            if (response == null) return;
            String status = response.optString("status");
            if ("approved".equals(status)) {
                String token = response.optString("deviceToken", "");
                if (!token.isEmpty()) {
                    // The token time is set to now so maybeRefresh waits a full day, and license
                    // fields from any earlier pairing are cleared.
                    prefs.edit().putString("workspace_epoch", UUID.randomUUID().toString()).remove("license_status").remove("license_checked_at").remove("license_valid_until").remove("license_grace_until").putString("device_token", token).putLong("token_refreshed_at", System.currentTimeMillis()).remove("link_session_id").remove("poll_token").remove("verification_code").remove("qr_payload").apply();
                    startSync(5);
                }
                // Polling stops on approval even when no token came back, leaving the session
                // stored.
                cancel(polling);
            } else if ("expired".equals(status) || "denied".equals(status) || "revoked".equals(status)) {
                prefs.edit().remove("link_session_id").remove("poll_token").remove("verification_code").remove("qr_payload").apply(); lastError = "vinculo_" + status; cancel(polling);
            }
        } catch (Exception failure) { lastError = "rede_" + failure.getClass().getSimpleName(); }
    }

    void resume(Commands value) {
        commands = value;
        // Pairing in progress resumes polling every three seconds; with neither token nor session
        // nothing is scheduled.
        if (paired()) startSync(10); else if (prefs.getString("link_session_id", null) != null) schedulePolling(3);
    }

    /**
     * Replaces any pending sync; cancel(false) does not interrupt a sync that is already running.
     */
    private synchronized void startSync(int seconds) {
        cancel(syncing);
        syncing = worker.schedule(this::sync, seconds, TimeUnit.SECONDS);
    }
    public void syncSoon() { if (paired() && !localMode) startSync(1); }

    private void sync() {
        // The default delay is used whenever the sync returns early.
        int delay = 90;
        synchronized (this) {
            peerWakePending = false;
        }
        try {
            String token = prefs.getString("device_token", null);
            if (token == null) return;
            maybeRefresh();
            // The license check uses the token maybeRefresh may just have replaced.
            refreshLicense(prefs.getString("device_token", token));
            token = prefs.getString("device_token", token);
            Commands current = commands;
            JSONObject report = current == null ? new JSONObject() : current.report();
            report.put("appVersion", version());
            JSONArray results = new JSONArray();
            // The results are copied and not removed here, so a failed post keeps them queued.
            synchronized (pendingResults) { for (JSONObject result : pendingResults) results.put(result); }
            JSONObject response = post(SITE + "/api/horizon/remote/sync", new JSONObject().put("report", report).put("results", results), token);
            if (response == null) { lastError = "sync_sem_resposta"; return; }
            // If unpair or a refresh replaced the token during the request, the reply belongs to
            // an old link and is discarded.
            if (!token.equals(prefs.getString("device_token", null))) return;
            if (!response.optBoolean("ok")) {
                String status = response.optString("status");
                lastError = "sync_" + status;
                if (localMode) delay = 900;
                // Removing the token makes paired() false, so the finally block schedules no
                // further sync.
                if ("revoked".equals(status) || "expired".equals(status)) { peer.close(); wake.close(); prefs.edit().remove("device_token").apply(); lastSync = "vínculo encerrado no JNE App"; return; }
                return;
            }
            synchronized (pendingResults) { pendingResults.clear(); }
            lastError = "";
            lastSyncAt = System.currentTimeMillis();
            lastSync = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(lastSyncAt));
            // Clamped to 1..300 seconds, so 600 becomes 300 and 0 becomes 1.
            delay = Math.max(1, Math.min(300, response.optInt("pollAfterSeconds", 90)));
            configureWake(response);
            // Local mode is recomputed after every successful sync from the stored license.
            localMode = !licenseAllowsCapture();
            if (localMode) {
                // Only delays over five seconds are stretched, to 900 when the license is
                // UNVERIFIED and to six hours otherwise; a short workspace or server delay is
                // kept.
                if (delay > 5) delay = "UNVERIFIED".equals(licenseState().optString("state"))
                        ? 900 : LOCAL_SLEEP_SECONDS;
                workspaceStatus = "LOCAL";
                peerStatus = "LOCAL";
                if (peer.active() || peer.connecting()) mediaWorker.execute(peer::close);
            } else {
                if (current != null) try {
                    JSONObject workspace = current.workspace();
                    if (workspace != null) {
                        JSONObject workspaceResponse = post(SITE + "/api/horizon/sentry/sync", workspace, token);
                        if (workspaceResponse != null && workspaceResponse.optBoolean("ok")) {
                            current.workspaceAccepted();
                            workspaceStatus = "SYNCED";
                            if (current.workspaceHasMore()) delay = Math.min(delay, 5);
                        } else workspaceStatus = "UNAVAILABLE";
                    }
                } catch (Exception failure) { workspaceStatus = "LOCAL_OR_NETWORK_ERROR"; }
                // Caps the delay at one second while connecting, five while active and fifteen
                // otherwise, so a 90-second reply with an idle peer gives 15.
                delay = Math.min(delay, peer.connecting() ? 1 : peer.active() ? 5 : 15);
                if (licenseAllowsCapture() && mediaBusy.compareAndSet(false, true)) {
                    var peerToken = token;
                    mediaWorker.execute(() -> {
                        try {
                            peer.sync(body -> {
                                var peerResponse = post(SITE + "/api/horizon/sentry/peer/sync", body, peerToken);
                                configureWake(peerResponse);
                                return peerResponse;
                            }, () -> peerToken.equals(prefs.getString("device_token", null))
                                    && licenseAllowsCapture());
                            peerStatus = peer.active() ? "CONNECTING_OR_CONNECTED" : "IDLE";
                        } catch (Exception failure) {
                            peerStatus = "SETUP_" + failure.getClass().getSimpleName();
                        } finally {
                            mediaBusy.set(false);
                            // Runs after mediaBusy is cleared, so the sync it triggers can start
                            // another peer sync.
                            expeditePeerSetup();
                        }
                    });
                }
            }
            JSONArray commands = response.optJSONArray("commands");
            if (commands == null) return;
            // Any command shortens the next sync to one second so its result is reported quickly.
            if (commands.length() > 0) delay = 1;
            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.optJSONObject(i);
                if (command == null) continue;
                String id = command.optString("commandId"), type = command.optString("commandType");
                String result;
                try {
                    // The payload may arrive as an object or as JSON text.
                    Object raw = command.opt("payload");
                    // A blank string or any other type gives a null payload; malformed JSON text
                    // throws and the result becomes FAILED.
                    JSONObject payload = raw instanceof JSONObject o ? o
                            : raw instanceof String s && !s.isBlank() ? new JSONObject(s) : null;
                    result = current == null ? "UNAVAILABLE" : current.execute(type, payload);
                } catch (Exception ignored) { result = "FAILED"; }
                synchronized (pendingResults) { pendingResults.add(new JSONObject().put("commandId", id).put("status", result)); }
            }
        } catch (Exception failure) { lastError = "rede_" + failure.getClass().getSimpleName(); delay = localMode ? 900 : 60; }
        finally { scheduleNextSync(delay); }
    }

    private void maybeRefresh() {
        long last = prefs.getLong("token_refreshed_at", 0), now = System.currentTimeMillis();
        // 86_400_000 ms is one day; the timestamp changes only on an ok reply, so failed refreshes
        // are retried on every sync.
        if (now - last < 86_400_000) return;
        String token = prefs.getString("device_token", null);
        if (token == null) return;
        try {
            JSONObject response = post(SITE + "/api/horizon/session/refresh", new JSONObject().put("platform", "android").put("appVersion", version()), token);
            // A reply that arrives after an unpair or a new pairing is dropped, so it can't bring
            // the old token back.
            if (response != null && response.optBoolean("ok") && token.equals(prefs.getString("device_token", null))) {
                SharedPreferences.Editor editor = prefs.edit().putLong("token_refreshed_at", System.currentTimeMillis());
                String refreshed = response.optString("deviceToken", "");
                // An empty token in an ok reply keeps the current token and only moves the refresh
                // time.
                if (!refreshed.isEmpty()) editor.putString("device_token", refreshed);
                editor.apply();
            }
        } catch (Exception ignored) { }
    }

    public void sendDiagnostic(JSONObject report) {
        // The token is read once here, so the upload uses it even if unpairing happens before the
        // worker runs.
        String token = prefs.getString("device_token", null);
        if (token == null) { diagnosticStatus = "Pareie com o Meu Carro para enviar o diagnóstico."; return; }
        diagnosticStatus = "Enviando diagnóstico…";
        worker.execute(() -> {
            try {
                JSONObject response = post(SITE + "/api/horizon/device/diagnostics", report, token);
                diagnosticStatus = response != null && response.optBoolean("ok") ? "Diagnóstico enviado."
                        : "Falha ao enviar diagnóstico (" + (response == null ? "sem resposta" : response.optString("status", response.optString("error", "erro"))) + ").";
            } catch (Exception failure) { diagnosticStatus = "Sem internet para enviar o diagnóstico."; }
        });
    }

    /**
     * cancel(false) lets a running task finish and only stops later runs.
     */
    private static void cancel(ScheduledFuture<?> future) { if (future != null) future.cancel(false); }
    private JSONObject post(String url, JSONObject body, String token) throws Exception {
        HttpURLConnection c = open(url, "POST", token);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The body is always sent as UTF-8 JSON, and the stream is closed before read() asks for
        // the response.
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
        return read(c);
    }
    private JSONObject get(String url, String token) throws Exception { return read(open(url, "GET", token)); }
    private HttpURLConnection open(String url, String method, String token) throws Exception {
        if (!url.startsWith(SITE + "/")) throw new IOException("host não permitido");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setRequestProperty("Accept", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }
    private JSONObject read(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // Error bodies are parsed as well, so non-2xx replies still reach callers, who check the
        // ok and status fields.
        InputStream stream = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
        if (stream == null) return null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit is 256 * 1024 characters; line breaks are dropped, so only line
                // contents count toward it.
                if (text.length() + line.length() > 256 * 1024) throw new IOException("response_too_large");
                text.append(line);
            }
            // An empty body gives null, and text that is not a JSON object throws to the caller.
            return text.isEmpty() ? null : new JSONObject(text.toString());
        } finally { c.disconnect(); }
    }
}
