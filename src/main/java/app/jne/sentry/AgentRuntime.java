/*
 * Coordinates the in-car guard agent. One single-threaded scheduler runs a 500 ms sensor tick and
 * a 5 s refresh. Together they read vehicle signals and telemetry, let CapturePolicy choose
 * between continuous dashcam recording and the event-only sentinel, and publish a JSON snapshot.
 * Impact, motion, door, alarm, radar, automation and remote triggers all end in event(), which
 * stores a record and marks a before/after time window for preservation. Remote commands are
 * handed to the worker and awaited with a timeout, so most mutable state is touched on that one
 * thread, and volatile fields serve readers on other threads. start() must run before any tick
 * happens; stop() cancels the ticks and tears down cameras, sensors and wake, Wi-Fi and vehicle
 * power locks on the worker.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;

import app.jne.vehicle.byd.BydRuntimeProvider;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Orquestrador do agente: telemetria, gravações, eventos, retenção e relay. */
public final class AgentRuntime {
    /**
     * Computed in long arithmetic: 4 × 1024 × 1024 × 1024 = 4,294,967,296 bytes, which would
     * overflow an int.
     */
    static final long QUOTA_BYTES = 4L * 1024 * 1024 * 1024;
    /**
     * Default for the "sentinel_min_soc" preference. It is compared directly with the value
     * currentSoc() returns; below it the sentinel is disarmed and monitoring becomes LOW_SOC.
     */
    static final int MIN_SOC = 20;
    /**
     * Default seconds kept before an event. With this value and POST_S, an event at time t
     * preserves the span from t − 10 s to t + 30 s.
     */
    static final int PRE_S = 10;
    /**
     * Default seconds kept after an event. It also sets how long monitoring reports EVENT after a
     * trigger, and it scales the motion debounce.
     */
    static final int POST_S = 30;
    /**
     * With zero delay, the SENTINEL_ENABLE readback timeout is max(15 000, 0 + 5 000) = 15 000 ms,
     * and the ARMING countdown text would read 0 s.
     */
    static final long ARM_DELAY_MS = 0;

    /**
     * elapsedRealtime of the last accepted motion trigger, used to drop motion callbacks inside
     * the debounce window.
     */
    private long lastMotion;
    // Sentinela no domínio do evento, não das câmeras: impacto, porta, alarme,
    // radar e movimento gravam mesmo quando o preview não acompanha.
    public final app.jne.sentry.ImpactMonitor impact;
    /**
     * Tri-state previous readings. A door or alarm event needs an explicit earlier FALSE, so the
     * first reading after start never fires. oemAvailable caches the first probe result.
     */
    private Boolean lastDoorOpen, lastAlarm, oemAvailable;
    /**
     * Holds rule-evaluation state across ticks; stop() resets it so rules start fresh on the next
     * start().
     */
    private final AutomationRules.Evaluator automationEvaluator = new AutomationRules.Evaluator();
    /**
     * Rebuilt by updateFlowSnapshot() just before every flow tick, event and manual run, so flows
     * always see the latest readings.
     */
    private volatile AutomationProgram.Snapshot flowSnapshot;
    private AutomationFlowCoordinator flows;
    private AutomationEvents flowEvents;
    /**
     * elapsedRealtime of the last flowEvents.pollApps() call; sensorTick uses it to poll at most
     * once every 5 s.
     */
    private long lastAppPoll;
    private volatile long lastEventAt;    // realTime (System.currentTimeMillis)
    /**
     * Wall-clock time and rule name of the last automation trigger; automationStatus() reports
     * them. automationError is cleared after every successful evaluation.
     */
    private volatile long lastAutomationAt;
    private volatile String lastAutomation = "", automationError = "";
    private RemoteWorkspace workspace;

    public final VehicleSignals signals;
    public final MediaStorage storage;
    /**
     * Wall-clock time when lastValues was last replaced. currentSoc() and remoteDetails() treat
     * values older than 30 s as absent.
     */
    private volatile long lastValuesAt;
    /**
     * Previous ACC reading used for edge detection. It is null after start and stop, so the first
     * tick never emits ACC_ON or ACC_OFF.
     */
    private Boolean flowAcc;

    /**
     * True from startSentinel() until stopSentinel(). It is volatile because flow polls, the
     * remote report and the impact callback read it.
     */
    private volatile boolean sentinelActive;
    /**
     * manualCapture mirrors the "manual_dashcam" preference. automaticCapture records that the
     * current dashcam session was started by policy rather than by a manual request.
     */
    private boolean automaticCapture, manualCapture;
    /**
     * Starts from a Decision computed with everything off and no ACC or SOC, so wantsSentinel()
     * and mode are readable before the first applyCapturePolicy().
     */
    private volatile CapturePolicy.Decision captureDecision = CapturePolicy.decide(
            false, false, false, false, false, null, null);

    // Últimos valores lidos, por id de métrica.
    private volatile Map<String, Double> lastValues = new java.util.HashMap<>();

    /**
     * Rounds the code to the nearest int before matching: 1→P, 2→R, 3→N, 4→D. Any other value
     * returns its number, e.g. 3.6 rounds to 4 and gives "D", while 7.2 gives "7".
     */
    private static String gearLabel(double code) {
        return switch ((int) Math.round(code)) {
            case 1 -> "P";
            case 2 -> "R";
            case 3 -> "N";
            case 4 -> "D";
            default -> String.valueOf((int) Math.round(code));
        };
    }

    /**
     * Read from preferences on every call, so edited limits and window lengths apply on the next
     * tick without a restart.
     */
    private int sentinelMinSoc() { return prefs().getInt("sentinel_min_soc", MIN_SOC); }
    private int preSeconds() { return prefs().getInt("sentinel_pre_s", PRE_S); }
    private int postSeconds() { return prefs().getInt("sentinel_post_s", POST_S); }
    private long armDelay() { return ARM_DELAY_MS; }

    private final Context context;
    /**
     * Only one thread runs the sensor tick, refresh, commands and callbacks, which keeps them in
     * order. A task that blocks here delays every other task.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final VehiclePowerLease vehiclePower;
    /**
     * Maps event id to a {start, end} wall-clock window in ms. Each window is re-preserved
     * whenever a segment closes, so footage written after the event still gets kept. refresh()
     * drops a window 60 s after its end.
     */
    private final java.util.Map<String, long[]> windows = new ConcurrentHashMap<>();
    /**
     * start() checks polling to avoid scheduling twice; stop() cancels both and sets polling to
     * null so start() can run again.
     */
    private ScheduledFuture<?> polling, sensors;
    /**
     * armStarted is the elapsedRealtime when arming began, and 0 while disarmed. wakeRenewedAt
     * records the last 60 s wake-lock acquire.
     */
    private long armStarted, wakeRenewedAt;
    /**
     * Not reference-counted, so one release() frees it no matter how many timed acquires came
     * before.
     */
    private final PowerManager.WakeLock captureWakeLock;
    private final WifiManager.WifiLock remoteWifi;
    /**
     * elapsedRealtime until which shutdown is assumed to be imminent; prepareForShutdown() sets it
     * 10 s ahead.
     */
    private volatile long shutdownHintUntil;
    /**
     * elapsedRealtime before which no new camera start is attempted. Commands reset it to 0 to
     * retry at once.
     */
    private long captureRetryAt;
    /**
     * Replaced as a whole at the end of a successful refresh(). Readers take deep copies through
     * status().
     */
    private volatile JSONObject snapshot = new JSONObject();
    /**
     * Set by discoverCameras() to the first listed Camera2 id, or left empty when none is found.
     */
    private volatile String requestedCamera = "";

    public volatile boolean running;
    public volatile String monitoring = "OFF", lastError = "";
    public final SentryStore store;
    public final TripJournal journal;
    public final RemoteLink remote;

    public final CameraPipeline cameras;

    private final BydRuntimeProvider vehicle;

    public final EngineSound engineSound;

    AgentRuntime(Context context) {
        this.context = context;
        // A missing PowerManager leaves captureWakeLock null, and every wake-lock step then skips
        // itself.
        PowerManager power = context.getSystemService(PowerManager.class);
        captureWakeLock = power == null ? null
                : power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jne:sentry-capture");
        if (captureWakeLock != null) captureWakeLock.setReferenceCounted(false);
        vehiclePower = new VehiclePowerLease(context);
        // The WifiManager is taken from the application context; without it remoteWifi stays null
        // and Wi-Fi locking is skipped.
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        remoteWifi = wifi == null ? null
                : wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "jne:sentry-remote");
        if (remoteWifi != null) remoteWifi.setReferenceCounted(false);
        remote = new RemoteLink(context);
        // Impacto do acelerômetro tratado na thread do agente.
        impact = new app.jne.sentry.ImpactMonitor(context, () -> worker.execute(() -> {
            if (sentinelActive && System.currentTimeMillis() - lastEventAt > 5_000)
                sensorEvent("IMPACT", "android.accelerometer");
        }));
        store = new SentryStore(context);
        // The store recovers before MediaStorage and TripJournal are built on it.
        store.recover();
        storage = new MediaStorage(context, store);
        engineSound = new EngineSound(context);
        journal = new TripJournal(store);
        vehicle = BydRuntimeProvider.resolve(context);
        signals = new VehicleSignals(context, vehicle);
        // Migração única das preferências antigas de captura.
        if (prefs().getInt("capture_mode_contract", 0) < 1) {
            prefs()
                    .edit()
                    .putBoolean(
                            "dashcam_auto",
                            prefs().getBoolean("dashcam_auto", true)
                                    || prefs().getBoolean("manual_dashcam", false))
                    .putBoolean(
                            "sentinel_auto",
                            prefs().getBoolean("sentinel_auto", false)
                                    || prefs().getBoolean("monitoring", false))
                    .putBoolean("manual_dashcam", false)
                    .putBoolean("monitoring", false)
                    .putInt("capture_mode_contract", 1)
                    .commit();
        }
        // Just after the migration this key has been written false, so the field starts false
        // unless another writer sets it.
        manualCapture = prefs().getBoolean("manual_dashcam", false);
        cameras = new CameraPipeline(context, store, new CameraPipeline.Listener() {
            public void frame(Bitmap bitmap, long time) {}
            public void motion() {
                worker.execute(() -> {
                    // Motion debounce is min(10 000, max(500, post × 500)) ms. At post 30 that is
                    // 15 000, capped to 10 000; post 2 gives 1 000; post 0 gives 500. Motion is
                    // also ignored while the sentinel is disarmed.
                    if (!sentinelActive || SystemClock.elapsedRealtime() - lastMotion
                            < Math.min(10_000, Math.max(500, postSeconds() * 500L)))
                        return;
                    lastMotion = SystemClock.elapsedRealtime();
                    lastEventAt = System.currentTimeMillis();
                    // The source names the cell that reported the motion, so stored events show
                    // where it happened.
                    event("MOTION", "camera." + cameras.lastMotionCell);
                    remote.syncSoon();
                });
            }
            public void state(String value, String why) {
                // A working state clears the last error. A failing state keeps the previous error
                // when no reason is given.
                if (value.equals("RECORDING")
                        || value.equals("PREVIEW")) lastError = "";
                else if (!why.isEmpty()) lastError = why;
                remote.syncSoon();
            }
            public void segmentClosed() {
                worker.execute(() -> {
                    // Re-preserves every open event window against the segment that just closed,
                    // because an event can end after its segment started.
                    for (var entry : windows.entrySet())
                        store.preserve(entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
                    storage.segmentClosed();
                    refresh();
                });
            }
        }, this::overlayLine);
        // Default storage setup: "Dashcam" folder with audio. startCapture() and startSentinel()
        // change it when they start.
        cameras.setStorage(storage);
        cameras.configureCapture(CapturePreferences.read(prefs()));
        cameras.configureStorage(storage.root(), "Dashcam", true);
        flows = new AutomationFlowCoordinator(context, new AutomationFlowEngine.Actions() {
            @Override public AutomationFlowEngine.Result execute(AutomationRules.Action action) {
                // Without a capture license, flow actions report UNAVAILABLE. If the command
                // fails, the result is FAILED. EVENT_MANUAL succeeds at once; every other action
                // is confirmed by polling the resulting state.
                if (!remote.licenseAllowsCapture()) return AutomationFlowEngine.Result.UNAVAILABLE;
                if (!executeCommand(action.command)) return AutomationFlowEngine.Result.FAILED;
                return action == AutomationRules.Action.EVENT_MANUAL
                        ? AutomationFlowEngine.Result.SUCCEEDED
                        : poll(action);
            }
            @Override public long readbackTimeoutMs(AutomationRules.Action action) {
                // Sentinel enabling gets at least 15 s, or the arm delay plus 5 s if that is
                // longer.
                return action == AutomationRules.Action.SENTINEL_ENABLE
                        ? Math.max(15_000, armDelay() + 5_000)
                        : 15_000;
            }
            @Override public AutomationFlowEngine.Result poll(AutomationRules.Action action) {
                boolean done = switch (action) {
                    case EVENT_MANUAL -> true;
                    // Dashcam start counts as done only when the camera records, reports RECORDING
                    // and the sentinel does not own the session.
                    case DASHCAM_START -> cameras.recording() && !sentinelActive
                            && "RECORDING".equals(cameras.state);
                    // Stop is also done when the sentinel is active, because the sentinel then
                    // owns the one camera session.
                    case DASHCAM_STOP -> !cameras.recording() || sentinelActive;
                    case SENTINEL_ENABLE -> sentinelActive && ("ARMED".equals(monitoring)
                            || "EVENT".equals(monitoring)
                            || "MONITORING_EVENTS".equals(monitoring));
                    // Disable is done when the sentinel flag is off and the camera is idle or
                    // recording into a folder other than "Sentinela".
                    case SENTINEL_DISABLE -> !sentinelActive && (!cameras.recording()
                            || !"Sentinela".equals(cameras.folder()));
                };
                if (done) return AutomationFlowEngine.Result.SUCCEEDED;
                // Terminal camera states or low battery give UNAVAILABLE, so a flow does not wait
                // the whole readback timeout for something that will not happen.
                if (java.util.Set.of("NO_SPACE",
                        "NO_STORAGE", "NO_PERMISSION",
                        "UNAVAILABLE", "ERROR")
                        .contains(cameras.state) || "LOW_SOC".equals(monitoring))
                    return AutomationFlowEngine.Result.UNAVAILABLE;
                return AutomationFlowEngine.Result.PENDING;
            }
        });
        // App and system observations become flow events through flowEvent(), and so go through
        // the same license and running checks.
        flowEvents = new AutomationEvents(context, (event, key) -> flowEvent(event, key));
        workspace = new RemoteWorkspace(context, store);
        // Builds the first snapshot before the remote link resumes, so its first report and
        // status() already carry data.
        refresh();
        // Commands from the remote link go through remoteCommand(), which runs them on the worker.
        // Workspace calls go straight to RemoteWorkspace.
        remote.resume(new RemoteLink.Commands() {
            public String execute(String command) { return remoteCommand(command, null); }
            public String execute(String command, org.json.JSONObject payload) {
                return remoteCommand(command, payload);
            }
            public org.json.JSONObject workspace() throws Exception {
                return AgentRuntime.this.workspace.report();
            }
            public void workspaceAccepted() { workspace.accepted(); }
            public boolean workspaceHasMore() { return workspace.hasMore(); }
            public org.json.JSONObject report() { return remoteReport(); }
        });
    }

    /** Arma ou desarma a Sentinela conforme o pedido e a carga da bateria. */
    private synchronized void sentinelStep(boolean requested, Double soc) {
        // With no request, any arming is dropped and the state goes to OFF. An unknown SOC (null)
        // never blocks arming below.
        if (!requested) {
            armStarted = 0;
            if (sentinelActive) stopSentinel();
            monitoring = "OFF";
            return;
        }
        // Below the minimum SOC the sentinel is stopped and stays LOW_SOC until a later tick sees
        // enough charge.
        if (soc != null && soc < sentinelMinSoc()) {
            armStarted = 0;
            if (sentinelActive) stopSentinel();
            monitoring = "LOW_SOC";
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Records when arming began only once per armed period; every disarm path sets it back to
        // 0.
        if (armStarted == 0) armStarted = now;
        if (!sentinelActive) startSentinel();
        else if (!cameras.recording()
                && SystemClock.elapsedRealtime() >= captureRetryAt
                && java.util.Set.of(
                        "NO_SPACE", "NO_STORAGE",
                        "ERROR", "OFF")
                        .contains(cameras.state)) {
            captureRetryAt = SystemClock.elapsedRealtime() + 5_000;
            startSentinel();
        }
        // Failure states without recording give MONITORING_EVENTS: sensors still log events but
        // there is no video. Otherwise EVENT lasts postSeconds after the last event: with post 30,
        // an event 12 s ago gives EVENT and one 40 s ago gives ARMED.
        monitoring = !cameras.recording() && java.util.Set.of(
                        "ERROR", "UNAVAILABLE",
                        "NO_PERMISSION", "NO_SPACE",
                        "NO_STORAGE", "NO_FRAMES").contains(cameras.state)
                ? "MONITORING_EVENTS"
                : System.currentTimeMillis() - lastEventAt < postSeconds() * 1000L ? "EVENT" : "ARMED";
    }

    /** Lê os sinais do veículo, gera eventos de sensor e alimenta som, captura, automações e diário. */
    private void sensorTick() {
        try {
            // Locks are updated first, from the previous tick's readings, so a read that fails
            // below cannot skip the wake-lock renewal.
            updateCaptureWakeLock();
            signals.read();
            // Sensor events need an armed sentinel and a 10 s gap since the last event. At most
            // one fires per tick, in the order door, alarm, proximity.
            if (sentinelActive && System.currentTimeMillis() - lastEventAt > 10_000) {
                if (Boolean.TRUE.equals(signals.anyDoorOpen)
                        && Boolean.FALSE.equals(lastDoorOpen))
                    sensorEvent("DOOR", "bodywork.door");
                else if (Boolean.TRUE.equals(signals.alarm)
                        && Boolean.FALSE.equals(lastAlarm))
                    sensorEvent("ALARM", "bodywork.alarm");
                else if (signals.radarMinCm != null && signals.radarMinCm < 60
                        && lastRadar != null && lastRadar >= 60)
                    sensorEvent("PROXIMITY", "radar." + signals.radarMinCm);
            }
            // Previous readings are kept even while disarmed, so a door already open when the
            // sentinel arms does not count as a new opening.
            lastDoorOpen = signals.anyDoorOpen;
            lastAlarm = signals.alarm;
            lastRadar = signals.radarMinCm;
            if (remote.licenseAllowsCapture())
                engineSound.update(signals.carOn(), signals.speedKmh,
                        signals.accelPct, signals.brakePct, signals.gear,
                        Math.min(signals.readAtElapsed, signals.speedAtElapsed));
            else
                engineSound.stop();
            // Runs every 500 ms with the freshness-checked SOC, so capture reacts to ACC and
            // preference changes between refreshes.
            applyCapturePolicy(currentSoc());
            updateFlowSnapshot();
            Boolean acc = signals.carOn();
            // ACC edges need two consecutive known readings; a change to or from null emits
            // nothing.
            if (acc != null && flowAcc != null && !acc.equals(flowAcc))
                flowEvent(acc ? AutomationProgram.Event.ACC_ON : AutomationProgram.Event.ACC_OFF,
                        "");
            flowAcc = acc;
            if (remote.licenseAllowsCapture()) {
                runAutomations();
                // A failing flow tick only records its message, so the automation error cannot
                // stop sensor handling.
                try { flows.tick(flowSnapshot); } catch (Exception e) { automationError = e.getMessage(); }
            } else {
                flows.stop();
            }
            if (SystemClock.elapsedRealtime() - lastAppPoll >= 5_000) {
                lastAppPoll = SystemClock.elapsedRealtime();
                flowEvents.pollApps();
            }
            // Trip state is compared before and after the journal update. A change to ACTIVE emits
            // TRIP_START; any other change emits TRIP_END.
            String before = journal.summary().optString("tripState");
            android.location.Location fix = signals.lastFix();
            // Fix age in ms from elapsed-realtime nanoseconds: a fix 2 000 000 000 ns old gives 2
            // 000. With no fix the age is Long.MAX_VALUE.
            long fixAgeMs = fix == null ? Long.MAX_VALUE
                    : (android.os.SystemClock.elapsedRealtimeNanos()
                            - fix.getElapsedRealtimeNanos()) / 1_000_000L;
            if (remote.licenseAllowsCapture())
                journal.update(System.currentTimeMillis(), signals.carOn(),
                        signals.speedKmh, signals.gear, fix, fixAgeMs, currentSoc(),
                        lastValues.get("byd.powertrain.odometer"), signals.charging,
                        batteryCapacity());
            String after = journal.summary().optString("tripState");
            if (!before.equals(after))
                flowEvent("ACTIVE".equals(after) ? AutomationProgram.Event.TRIP_START
                        : AutomationProgram.Event.TRIP_END, "");
        } catch (Throwable e) {
            lastError = "sensores_" + e.getClass().getSimpleName();
        }
    }

    /** Registra um gatilho de sensor e o preserva sem esperar a rede. */
    private void sensorEvent(String type, String source) {
        // lastEventAt is set before logging, so both the 5 s impact gap and the 10 s sensor gap
        // count from this trigger.
        lastEventAt = System.currentTimeMillis();
        event(type, source);
        remote.syncSoon();
    }

    /**
     * Previous minimum radar distance in cm, null until the first reading.
     */
    private Integer lastRadar;

    /**
     * The camera session is reconfigured with a GRID layout, and any running dashcam is stopped so
     * recording restarts into "Sentinela" with event pre/post buffering and 150 s segments. Only
     * the OEM source opens video; with Camera2, motion and impact are still armed and events are
     * logged without footage.
     */
    private void startSentinel() {
        CaptureSettings capture = CapturePreferences.read(prefs());
        cameras.configureCapture(new CaptureSettings(capture.codec(), capture.resolution(),
                capture.fps(), capture.bitrateMbps(), "GRID",
                capture.overlay()));
        sentinelActive = true;
        // Arming clears the manual flag, so disarming later does not bring back a manual dashcam
        // session.
        manualCapture = false;
        if (cameras.recording()) cameras.stop();
        cameras.dashcam.configureEvents(preSeconds(), postSeconds());
        cameras.configureStorage(storage.root(), "Sentinela",
                prefs().getBoolean("dashcam_audio", true), 150);
        String camera = cameraSource();
        if ("OEM".equals(camera)) cameras.start(camera, "0");
        else lastError = "O buffer de eventos requer as câmeras OEM nesta central.";
        applyMotionSettings();
        if (prefs().getBoolean("impact_events", true)) impact.start(prefs().getInt("impact_sensitivity", 2));
        cameras.motion(true, prefs().getInt("motion_sensitivity", 5), prefs().getInt("motion_min_ms", 500));
        remote.syncSoon();
    }

    private void stopSentinel() {
        // The flag drops first, so motion or impact callbacks still queued on the worker return
        // early.
        sentinelActive = false;
        impact.stop();
        cameras.motion(false, 5, 500);
        cameras.stop();
        remote.syncSoon();
    }

    /** Raiz pública dos arquivos do usuário. */
    public static File publicRoot() {
        // Fixed path under the primary shared storage directory.
        return new File(Environment.getExternalStorageDirectory(), "JNE/Sentry");
    }

    /**
     * Called by the camera pipeline for each overlay line; it uses the SOC only while it is less
     * than 30 s old.
     */
    private String overlayLine() { return signals.overlay(currentSoc()); }

    private SharedPreferences prefs() {
        // Every preference in this class lives in the one private "sentry" file, shared with
        // CapturePreferences and the other readers.
        return context.getSharedPreferences("sentry", Context.MODE_PRIVATE);
    }
    public boolean oemAvailable() {
        // The OEM probe runs once per process; later calls reuse the cached answer.
        if (oemAvailable == null) oemAvailable = cameras.oem.available();
        return oemAvailable;
    }

    public String cameraSource() {
        // An explicit CAMERA2 or OEM setting wins. AUTO or any unknown value picks OEM when it is
        // available, else CAMERA2.
        String configured = prefs().getString("camera_source", "AUTO");
        if ("CAMERA2".equals(configured)) return "CAMERA2";
        if ("OEM".equals(configured)) return "OEM";
        return oemAvailable() ? "OEM" : "CAMERA2";
    }

    private void applyMotionSettings() {
        // Four cameras × 48 cells. A camera's stored string must be exactly 48 chars; any other
        // length leaves all its cells false. For example, '1' followed by 47 '0' sets only cell 0.
        boolean[][] masks = new boolean[4][48];
        for (int camera = 0; camera < 4; camera++) {
            String bitmap = prefs().getString("motion_mask_" + camera, "");
            if (bitmap.length() != 48) continue;
            for (int cell = 0; cell < 48; cell++) masks[camera][cell] = bitmap.charAt(cell) == '1';
        }
        cameras.dashcam.setMotionMasks(masks);
    }

    private void startCapture() { startCapture("Dashcam"); }

    private void startCapture(String folder) {
        CaptureSettings capture = CapturePreferences.read(prefs());
        cameras.configureCapture(new CaptureSettings(capture.codec(), capture.resolution(),
                capture.fps(), capture.bitrateMbps(), "GRID",
                capture.overlay()));
        // The "Sentinela" folder records without audio in 60 s segments. Other folders use the
        // audio preference and a segment length normalized by SettingsPolicy from the stored value
        // (default 60).
        cameras.configureStorage(storage.root(), folder,
                !"Sentinela".equals(folder)
                        && prefs().getBoolean("dashcam_audio", true),
                "Sentinela".equals(folder)
                        ? 60
                        : SettingsPolicy.segmentSeconds(
                                prefs().getInt("dashcam_segment_s", 60)));
        String camera = cameraSource();
        if ("OEM".equals(camera)) {
            // OEM starts on the stored channel, 0 by default, and returns without listing Camera2
            // devices.
            cameras.start(camera, String.valueOf(prefs().getInt("oem_channel", 0)));
            return;
        }
        // Camera2 uses the first discovered id. With none it throws, and the caller's catch
        // records the message.
        discoverCameras();
        if (requestedCamera.isEmpty()) throw new IllegalStateException("Nenhuma câmera disponível nesta central");
        cameras.start("CAMERA2", requestedCamera);
    }

    public synchronized void start() {
        // Idempotent: while polling is scheduled and not cancelled, a second start() does nothing.
        if (polling != null && !polling.isCancelled()) return;
        running = true;
        flowEvents.start();
        // The snapshot is built before AGENT_STARTED is sent; flowEvent() posts its own task,
        // which runs after this one.
        worker.execute(() -> {
            // Snapshot inicial antes do evento de início do agente.
            updateFlowSnapshot();
            flowEvent(AutomationProgram.Event.AGENT_STARTED, "");
        });
        // The first tick runs at once, then 500 ms after each tick ends. Fixed delay prevents
        // overlap even when a tick is slow.
        sensors = worker.scheduleWithFixedDelay(this::sensorTick, 0, 500, TimeUnit.MILLISECONDS);
        polling = worker.scheduleWithFixedDelay(() -> {
            try { refresh(); } catch (Throwable e) { lastError = e.getClass().getSimpleName(); }
            // Update checks get the gear, speed and monitoring state; their failures are ignored
            // so the refresh keeps running.
            try { app.jne.sentry.SentryUpdate.maybeAuto(context, signals.gear, signals.speedKmh, monitoring); }
            catch (Throwable ignored) {}
        }, 0, 5, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        // running becomes false first, so queued flowEvent() and runAutomations() calls return
        // early.
        running = false;
        vehiclePower.release();
        flowEvents.stop();
        // cancel(false) lets a tick that is already running finish instead of interrupting it
        // mid-way.
        if (sensors != null) sensors.cancel(false);
        if (polling != null) polling.cancel(false);
        polling = null;
        // Teardown is posted behind any queued ticks. It checks running again, so a start() called
        // in the meantime skips it.
        worker.execute(() -> {
            if (running) return;
            if (sentinelActive) stopSentinel();
            armStarted = 0; monitoring = "OFF"; automaticCapture = false;
            signals.stop(); impact.stop(); engineSound.stop();
            automationEvaluator.reset();
            flows.stop(); flowAcc = null;
            cameras.stop();
            if (captureWakeLock != null && captureWakeLock.isHeld()) captureWakeLock.release();
            vehiclePower.release();
            if (remoteWifi != null && remoteWifi.isHeld()) remoteWifi.release();
        });
    }

    /** Sinaliza desligamento iminente por 10 s e reavalia as travas de energia. */
    void prepareForShutdown() {
        // For the next 10 s, vehicle power is told to wait as if ACC were off.
        shutdownHintUntil = SystemClock.elapsedRealtime() + 10_000;
        updateCaptureWakeLock();
    }

    /** Mantém CPU, Wi-Fi e alimentação remota conforme pareamento, proteção local e SOC. */
    private synchronized void updateCaptureWakeLock() {
        Double soc = currentSoc();
        // An unknown SOC does not block; only a known value below the minimum stops keeping the
        // system awake.
        boolean batteryAllowed = soc == null || soc >= sentinelMinSoc();
        boolean sentinel = prefs().getBoolean("sentinel_auto", false)
                || prefs().getBoolean("monitoring", false);
        // Remote wakefulness needs the agent running, pairing or a sentinel preference,
        // keep_awake, and enough battery.
        boolean remoteDesired = running && (remote.paired() || sentinel)
                && prefs().getBoolean("keep_awake", true) && batteryAllowed;
        Boolean accessory = signals.carOn();
        boolean shuttingDown = SystemClock.elapsedRealtime() < shutdownHintUntil;
        // Vehicle power is requested only when SOC is actually known. It waits during shutdown,
        // when ACC is off, or when ACC is unknown while power is already held.
        boolean powerPreference = remoteDesired && soc != null;
        boolean powerHintWaiting = shuttingDown || Boolean.FALSE.equals(accessory)
                || (accessory == null && vehiclePower.holding()); // ACC ausente não libera sozinho
        vehiclePower.update(powerPreference, powerHintWaiting);
        if (remoteWifi != null) try {
            // Wi-Fi stays locked only while paired and remote use is wanted, and is released when
            // either stops.
            if (remoteDesired && remote.paired() && !remoteWifi.isHeld()) remoteWifi.acquire();
            else if ((!remoteDesired || !remote.paired()) && remoteWifi.isHeld()) remoteWifi.release();
        } catch (SecurityException e) { lastError = "remote_wifi_permission"; }
        if (captureWakeLock == null) return;
        // The CPU lock also stays while the sentinel is wanted or the camera records, even when
        // remote use is not wanted.
        boolean desired = running && prefs().getBoolean("keep_awake", true)
                && (remoteDesired || captureDecision.wantsSentinel() || cameras.recording());
        if (!desired) {
            if (captureWakeLock.isHeld()) captureWakeLock.release();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Renova a trava a cada 30 s, antes de expirar em 60 s.
        if (!captureWakeLock.isHeld() || now - wakeRenewedAt >= 30_000) {
            // Each acquire times out after 60 s, so the lock frees itself if renewals stop, e.g.
            // after the worker dies.
            captureWakeLock.acquire(60_000);
            wakeRenewedAt = now;
        }
    }

    /** Avalia as regras de automação e executa os comandos disparados. */
    private void runAutomations() {
        if (!running) return;
        try {
            Calendar calendar = Calendar.getInstance();
            long observed = System.currentTimeMillis();
            // Minute of day from the local calendar: 14:35 gives 875. Speed is timestamped as
            // wall-clock now minus the age of the speed reading, with a negative age clamped to 0;
            // a reading 1 200 ms old is stamped observed − 1 200.
            AutomationRules.Inputs.Builder inputs = new AutomationRules.Inputs.Builder(
                    observed, SystemClock.elapsedRealtime(),
                    calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))
                    .power(signals.carOn(), signals.readAt)
                    .gear(signals.gear, signals.readAt).charging(signals.charging, signals.readAt)
                    .speed(signals.speedKmh, observed - Math.max(0,
                            SystemClock.elapsedRealtime() - signals.speedAtElapsed));
            android.location.Location location = signals.lastFix();
            // Location is used only with a reported accuracy of 100 m or better.
            if (location != null && location.hasAccuracy() && location.getAccuracy() <= 100)
                inputs.location(location.getLatitude(), location.getLongitude(), location.getTime());
            AutomationRules.Inputs snapshot = inputs.build();
            // Rules are reloaded each tick, so edits apply without a restart. A parse failure
            // lands in the catch and is reported as automationError.
            for (AutomationRules.Trigger trigger : automationEvaluator.evaluate(
                    AutomationConfig.load(context), snapshot)) {
                lastAutomation = trigger.rule.name;
                lastAutomationAt = observed;
                store.event("AUTOMATION", "rule." + trigger.rule.id,
                        new org.json.JSONObject().put("name", trigger.rule.name)
                                .put("command", trigger.command()), false);
                // command() posts to the worker, so triggered commands run after this tick ends,
                // in trigger order.
                command(trigger.command());
            }
            automationError = "";
        } catch (Exception e) {
            automationError = e.getMessage() == null
                    ? "automation_config_invalid" : e.getMessage();
        }
    }

    /**
     * Uses the same base inputs as runAutomations(), plus extra fields. SOC carries lastValuesAt
     * as its time, while body and pedal fields carry signals.readAt.
     */
    private void updateFlowSnapshot() {
        long observed = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        AutomationRules.Inputs.Builder base = new AutomationRules.Inputs.Builder(
                observed, SystemClock.elapsedRealtime(),
                calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))
                .power(signals.carOn(), signals.readAt)
                .gear(signals.gear, signals.readAt)
                .charging(signals.charging, signals.readAt)
                .speed(signals.speedKmh, observed - Math.max(
                        0, SystemClock.elapsedRealtime() - signals.speedAtElapsed));
        android.location.Location location = signals.lastFix();
        if (location != null && location.hasAccuracy() && location.getAccuracy() <= 100)
            base.location(location.getLatitude(), location.getLongitude(), location.getTime());
        AutomationProgram.Snapshot.Builder builder = AutomationProgram.Snapshot.from(base.build());
        builder.read(AutomationProgram.Field.SOC_PCT, currentSoc(), lastValuesAt)
                .read(AutomationProgram.Field.ACCEL_PCT, signals.accelPct, signals.readAt)
                .read(AutomationProgram.Field.BRAKE_PCT, signals.brakePct, signals.readAt)
                .read(AutomationProgram.Field.STEERING_DEG, signals.steeringDeg, signals.readAt)
                .read(AutomationProgram.Field.DOOR_OPEN, signals.anyDoorOpen, signals.readAt)
                .read(AutomationProgram.Field.WINDOW_OPEN, signals.anyWindowOpen, signals.readAt)
                .read(AutomationProgram.Field.DRIVER_BELT, signals.driverBelt, signals.readAt)
                .read(AutomationProgram.Field.PASSENGER_BELT, signals.passengerBelt, signals.readAt)
                .read(AutomationProgram.Field.HAZARD, signals.hazard, signals.readAt)
                .read(AutomationProgram.Field.TURN_LEFT, signals.turnLeft, signals.readAt)
                .read(AutomationProgram.Field.TURN_RIGHT, signals.turnRight, signals.readAt);
        flowSnapshot = builder.build();
    }

    public void flowEvent(AutomationProgram.Event event, String source) {
        // The snapshot is built when the task runs, not when the event is raised. Events are
        // dropped while stopped or unlicensed.
        worker.execute(() -> {
            if (!running || !remote.licenseAllowsCapture()) return;
            try { updateFlowSnapshot(); flows.event(event, source, flowSnapshot); }
            catch (Exception e) { automationError = e.getMessage(); }
        });
    }

    public void runAutomationFlow(String id) {
        worker.execute(() -> {
            // An unlicensed manual run throws on purpose, so the reason appears in
            // automationError.
            try { updateFlowSnapshot(); if (remote.licenseAllowsCapture()) flows.run(id, flowSnapshot); else throw new IllegalStateException("Assinatura VIP necessária"); }
            catch (Exception e) { automationError = e.getMessage(); }
        });
    }
    public void cancelAutomationFlow(String id) { worker.execute(() -> flows.cancel(id)); }
    public org.json.JSONObject automationFlowStatus() {
        org.json.JSONObject value = flows.status();
        // Flow status gets the app observation state added; a JSON failure leaves it out.
        try { value.put("observations", flowEvents.status()); } catch (org.json.JSONException ignored) {}
        return value;
    }
    public org.json.JSONArray automationFlowHistory() { return flows.history(); }

    /** Resumo das regras de automação e do último disparo. */
    public org.json.JSONObject automationStatus() {
        org.json.JSONObject value = new org.json.JSONObject();
        try {
            var rules = AutomationConfig.load(context);
            // Counts rules with the enabled flag; a config that fails to load puts only an error
            // in the result.
            int enabled = 0; for (AutomationRules.Rule rule : rules) if (rule.enabled) enabled++;
            value.put("count", rules.size()).put("enabled", enabled)
                    .put("lastRule", lastAutomation).put("lastAt", lastAutomationAt)
                    .put("error", automationError);
        } catch (Exception e) {
            try { value.put("error", e.getMessage()); } catch (org.json.JSONException ignored) {}
        }
        return value;
    }

    /** Capacidade da bateria informada pelo usuário, se estiver entre 1 e 250 kWh. */
    private Double batteryCapacity() {
        try {
            // Empty or non-numeric text gives null through NumberFormatException: "75" gives 75.0,
            // while "300" and "" give null.
            double value = Double.parseDouble(prefs().getString("battery_capacity_kwh", ""));
            return value >= 1 && value <= 250 ? value : null;
        } catch (NumberFormatException e) { return null; }
    }

    private Double currentSoc() {
        long age = System.currentTimeMillis() - lastValuesAt;
        // Null when telemetry is 30 s old or more, or when the wall clock moved backwards: 29 999
        // ms gives a value, 30 000 gives null.
        if (age < 0 || age >= 30_000) return null;
        // The high-voltage SOC metric is preferred when present; otherwise the general SOC metric
        // is used, and null if neither is there.
        return lastValues.containsKey("byd.battery.hv-soc") ? lastValues.get("byd.battery.hv-soc")
                : lastValues.get("byd.battery.soc");
    }

    private void applyCapturePolicy(Double soc) {
        // Synchronized with sentinelStep() and refresh(), because command paths and ticks both
        // call it.
        synchronized (this) {
            CapturePolicy.Decision next = CapturePolicy.decide(running,
                    prefs().getBoolean("dashcam_auto", true),
                    prefs().getBoolean("sentinel_auto", false),
                    prefs().getBoolean("monitoring", false), manualCapture,
                    signals.carOn(), soc, sentinelMinSoc());
            // The location and schedule guard runs only for the automatic sentinel; the legacy
            // "monitoring" flag skips it.
            if (next.wantsSentinel() && !prefs().getBoolean("monitoring", false)) {
                try {
                    android.location.Location location = signals.lastFix();
                    // Fix age in ms, Long.MAX_VALUE with no fix, so the guard can demand a recent
                    // location.
                    long age = location == null ? Long.MAX_VALUE
                            : (android.os.SystemClock.elapsedRealtimeNanos()
                                    - location.getElapsedRealtimeNanos()) / 1_000_000L;
                    SentinelGuard.Verdict verdict = SentinelGuard.evaluate(
                            SentinelPreferences.load(context),
                            prefs().getBoolean("monitoring", false),
                            System.currentTimeMillis(),
                            location == null ? null : location.getLatitude(),
                            location == null ? null : location.getLongitude(),
                            location != null && location.hasAccuracy()
                                    ? (double) location.getAccuracy() : null, age);
                    // Any verdict other than ALLOW turns the decision into a paused one carrying
                    // that verdict.
                    if (verdict != SentinelGuard.Verdict.ALLOW)
                        next = CapturePolicy.paused(verdict);
                } catch (Exception e) {
                    // Configuração inválida pausa a Sentinela sem apagar a configuração.
                    next = CapturePolicy.paused(SentinelGuard.Verdict.WAITING_FOR_LOCATION);
                    lastError = "Política da Sentinela inválida; configuração preservada.";
                }
            }
            captureDecision = next;
            if (next.wantsSentinel()) {
            // A Sentinela não disputa a única sessão de câmera com o PAINEL.
            if (!sentinelActive && cameras.recording()) cameras.stop();
            automaticCapture = false;
            sentinelStep(true, soc);
            } else {
                if (sentinelActive) stopSentinel();
                armStarted = 0;
                // Only the listed policy modes show up as monitoring states; any other
                // non-sentinel mode shows as OFF.
                monitoring = next.mode == CapturePolicy.Mode.LOW_SOC ? "LOW_SOC"
                        : next.mode == CapturePolicy.Mode.WAITING_FOR_ACC ? "WAITING_FOR_ACC"
                        : next.mode == CapturePolicy.Mode.WAITING_FOR_SOC ? "WAITING_FOR_SOC"
                        : java.util.Set.of(CapturePolicy.Mode.SAFE_LOCATION,
                                CapturePolicy.Mode.OUTSIDE_SCHEDULE,
                                CapturePolicy.Mode.WAITING_FOR_LOCATION).contains(next.mode)
                        ? next.mode.name() : "OFF";
                // With no dashcam wanted, recording stops even if it started manually.
                if (!next.wantsDashcam()) {
                    if (cameras.recording()) cameras.stop();
                    automaticCapture = false;
                } else {
                    // Nova tentativa de gravação no máximo a cada 5 s.
                    if (!cameras.recording() && SystemClock.elapsedRealtime() >= captureRetryAt) {
                        captureRetryAt = SystemClock.elapsedRealtime() + 5_000;
                        try { startCapture("Dashcam");
                            // Marked automatic only when no manual request is active; a failed
                            // start leaves the flag unchanged and records the error.
                            automaticCapture = !manualCapture; }
                        catch (Exception e) { lastError = e.getMessage(); }
                    }
                }
            }
        }
    }

    /**
     * Fire-and-forget: the command runs later on the worker and its result is dropped.
     */
    public void command(String action) { worker.execute(() -> executeCommand(action)); }

    /** Devolve se a intenção foi aplicada. */
    private boolean executeCommand(String action) {
        try {
            // "camera.channel.3" selects channel 3. Non-numeric text throws NumberFormatException
            // and a value outside 0–4 throws too; both end in the catch, which records the error
            // and returns false.
            if (action.startsWith("camera.channel.")) {
                int channel = Integer.parseInt(action.substring("camera.channel.".length()));
                if (channel < 0 || channel > 4) throw new IllegalArgumentException("Canal inválido");
                prefs().edit().putInt("oem_channel", channel).apply();
                cameras.setChannel(channel);
                refresh();
                return true;
            }
            switch (action) {
                case "refresh" -> refresh();
                case "sentinel.enable" -> {
                    // Enabling clears any pause and the legacy flag, then arms through the
                    // automatic path; refresh() re-runs the capture policy at once.
                    prefs().edit().putBoolean("capture_paused", false)
                            .putBoolean("monitoring", false).putBoolean("sentinel_auto", true).apply();
                    armStarted = 0; refresh();
                }
                case "sentinel.disable" -> {
                    prefs().edit().putBoolean("monitoring", false)
                            .putBoolean("sentinel_auto", false).apply();
                    refresh();
                }
                case "sentinel.auto.on" -> {
                    prefs().edit().putBoolean("monitoring", false)
                            .putBoolean("sentinel_auto", true).apply();
                    refresh();
                }
                case "sentinel.auto.off" -> {
                    prefs().edit().putBoolean("sentinel_auto", false).apply();
                    refresh();
                }
                case "dashcam.start" -> {
                    // armStarted and captureRetryAt are set to 0 so the next policy pass starts at
                    // once instead of waiting out the 5 s retry gap.
                    manualCapture = false;
                    prefs().edit().putBoolean("capture_paused", false)
                            .putBoolean("manual_dashcam", false)
                            .putBoolean("dashcam_auto", true).apply();
                    captureRetryAt = 0; applyCapturePolicy(currentSoc());
                }
                case "dashcam.stop" -> {
                    manualCapture = false; automaticCapture = false;
                    prefs().edit().putBoolean("manual_dashcam", false)
                            .putBoolean("dashcam_auto", false).apply();
                    applyCapturePolicy(currentSoc());
                }
                case "event.manual" -> event("MANUAL", "user.explicit");
                case "capture.pause" -> {
                    // Pausing twice changes nothing, so the saved earlier wishes are not
                    // overwritten with the paused, all-false values.
                    if (prefs().getBoolean("capture_paused", false)) { refresh(); break; }
                    // A pausa guarda o desejo anterior para a retomada.
                    prefs().edit()
                            .putBoolean("capture_prev_dashcam",
                                    prefs().getBoolean("dashcam_auto", true)
                                            || prefs().getBoolean("manual_dashcam", false))
                            .putBoolean("capture_prev_sentinel",
                                    prefs().getBoolean("sentinel_auto", false)
                                            || prefs().getBoolean("monitoring", false))
                            .putBoolean("capture_paused", true)
                            .putBoolean("dashcam_auto", false)
                            .putBoolean("manual_dashcam", false)
                            .putBoolean("sentinel_auto", false)
                            .putBoolean("monitoring", false).apply();
                    manualCapture = false; automaticCapture = false;
                    applyCapturePolicy(currentSoc());
                    refresh();
                }
                case "capture.resume" -> {
                    if (!prefs().getBoolean("capture_paused", false)) { refresh(); break; }
                    // Resume restores the saved wishes (dashcam defaults to on, sentinel to off)
                    // and resets both throttles so capture restarts at once.
                    prefs().edit()
                            .putBoolean("dashcam_auto",
                                    prefs().getBoolean("capture_prev_dashcam", true))
                            .putBoolean("sentinel_auto",
                                    prefs().getBoolean("capture_prev_sentinel", false))
                            .putBoolean("capture_paused", false).apply();
                    captureRetryAt = 0; armStarted = 0;
                    applyCapturePolicy(currentSoc());
                    refresh();
                }
                case "settings.apply" -> {
                    applyMotionSettings();
                    // Reaplica impacto e movimento com as preferências atuais.
                    impact.stop();
                    if (sentinelActive && prefs().getBoolean("impact_events", true))
                        impact.start(prefs().getInt("impact_sensitivity", 2));
                    if (sentinelActive)
                        cameras.motion(true, prefs().getInt("motion_sensitivity", 5),
                                prefs().getInt("motion_min_ms", 500));
                    refresh();
                }
                case "source.auto" -> { prefs().edit().putString("camera_source", "AUTO").apply(); refresh(); }
                case "source.oem" -> { prefs().edit().putString("camera_source", "OEM").apply(); refresh(); }
                case "source.camera2" -> { prefs().edit().putString("camera_source", "CAMERA2").apply(); refresh(); }
                case "diagnostic.send" -> { remote.sendDiagnostic(diagnostic()); }
                case "license.check" -> remote.checkLicense();
                // Unknown commands throw and end in the catch, so the caller gets false and
                // lastError explains why.
                default -> throw new IllegalArgumentException("Comando semântico desconhecido");
            }
            // Every successful command asks the remote link to sync soon, so the relay sees the
            // new state.
            remote.syncSoon();
            return true;
        } catch (Exception e) { lastError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); return false; }
    }

    private String remoteCommand(String type, org.json.JSONObject payload) {
        // The work runs on the worker so it is serialized with ticks; the calling thread blocks up
        // to 15 s for the result.
        java.util.concurrent.Future<String> task = worker.submit(() -> {
            if ("SENTRY_APP_LOCK".equals(type)) {
                try {
                    // App lock is handled before the license check. The payload must be at most
                    // 1024 chars as JSON text and is copied into a plain map.
                    if (payload == null || payload.toString().length() > 1024) return "FAILED";
                    java.util.Map<String, Object> remote = new java.util.HashMap<>();
                    java.util.Iterator<String> keys = payload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next(); remote.put(key, payload.get(key));
                    }
                    app.jne.sentry.AppLock.applyRemote(context,
                            app.jne.sentry.AppLockPolicy.parseRemote(remote));
                    this.remote.syncSoon(); return "SUCCEEDED";
                } catch (Exception e) { return "FAILED"; }
            }
            // Without a license only ping and sync requests are served; everything else gets
            // UNAVAILABLE.
            if (!this.remote.licenseAllowsCapture() && !"HORIZON_PING".equals(type)
                    && !"SYNC_REQUEST".equals(type))
                return "UNAVAILABLE";
            if ("SENTRY_SETTINGS_APPLY".equals(type)
                    || "SENTRY_AUTOMATIONS_APPLY".equals(type)) {
                try {
                    // Edits need a confirmed stop. The check runs again on the main thread inside
                    // workspace.apply, so a car that starts moving between the two checks is seen.
                    if (!stoppedForConfiguration()) return "UNAVAILABLE";
                    // Aplica a edição na thread principal, com limite de 5 s.
                    java.util.concurrent.FutureTask<String> edit = new java.util.concurrent.FutureTask<>(() ->
                            workspace.apply(type, payload, stoppedForConfiguration()));
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(edit);
                    String result;
                    try {
                        // Waits at most 5 s for the main thread. A timeout throws into the catch,
                        // giving FAILED, and the finally cancels the edit if it has not started
                        // yet.
                        result = edit.get(5, java.util.concurrent.TimeUnit.SECONDS);
                    } finally {
                        edit.cancel(false);
                    }
                    // A successful edit reapplies motion masks, impact and motion settings at
                    // once.
                    if ("SUCCEEDED".equals(result)) executeCommand("settings.apply");
                    return result;
                } catch (Exception e) { return "FAILED"; }
            }
            return switch (type) {
                case "SENTRY_ARM" -> {
                    if (!remote.licenseAllowsCapture()) yield "UNAVAILABLE";
                    // Arming reports UNAVAILABLE when the policy pass inside sentinel.enable left
                    // the state at LOW_SOC.
                    yield executeCommand("sentinel.enable") ? ("LOW_SOC".equals(monitoring) ? "UNAVAILABLE" : "SUCCEEDED") : "FAILED";
                }
                case "SENTRY_DISARM" -> executeCommand("sentinel.disable") ? "SUCCEEDED" : "FAILED";
                case "SENTRY_MANUAL_EVENT" -> {
                    event("REMOTE", "meu-carro");
                    yield "SUCCEEDED";
                }
                case "DASHCAM_PROTECT_CURRENT" -> {
                    if (!cameras.recording()) yield "UNAVAILABLE";
                    // Protection is logged as an event, so it uses the same before/after
                    // preservation window.
                    event("PROTECT", "meu-carro");
                    yield "SUCCEEDED";
                }
                case "SYNC_REQUEST" -> { refresh(); yield "SUCCEEDED"; }
                case "HORIZON_PING" -> "SUCCEEDED";
                default -> "UNSUPPORTED";
            };
        });
        try {
            // When the wait fails or times out, cancel(false) does not interrupt a task that is
            // already running; it may still finish later on the worker.
            return task.get(15, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            task.cancel(false);
            return "FAILED";
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
            task.cancel(false);
            return "FAILED";
        }
    }

    private boolean stoppedForConfiguration() {
        long now = SystemClock.elapsedRealtime();
        // Confirmed stopped means speed at most 0.5, gear "P" or "N", and speed and general
        // readings taken within the last 5 s and not in the future. Speed 0.3 in P read 2 s ago
        // passes; read 6 s ago it fails.
        return signals.speedKmh != null && Double.isFinite(signals.speedKmh)
                && signals.speedKmh <= 0.5 && ("P".equals(signals.gear) || "N".equals(signals.gear))
                && signals.speedAtElapsed > 0 && now - signals.speedAtElapsed >= 0
                && now - signals.speedAtElapsed <= 5_000 && now - signals.readAtElapsed >= 0
                && now - signals.readAtElapsed <= 5_000;
    }

    /** Estado resumido e capacidades para o contrato remoto. */
    private org.json.JSONObject remoteReport() {
        org.json.JSONObject report = new org.json.JSONObject();
        try {
            // The sentinel state maps ARMED→ARMED, EVENT→RECORDING, OFF→OFF and ARMING→UNKNOWN.
            // Every other state, such as LOW_SOC or MONITORING_EVENTS, maps to UNAVAILABLE.
            String sentry = "ARMED".equals(monitoring) ? "ARMED"
                    : "EVENT".equals(monitoring) ? "RECORDING"
                    : "OFF".equals(monitoring) ? "OFF"
                    : "ARMING".equals(monitoring) ? "UNKNOWN" : "UNAVAILABLE";
            // Dashcam shows RECORDING only when the camera records outside the sentinel; a
            // sentinel recording shows as STOPPED unless a failure state applies.
            String dashcam = cameras.recording() && !sentinelActive
                    ? "RECORDING"
                    : "NO_SPACE".equals(cameras.state)
                            ? "NO_SPACE"
                            : "UNAVAILABLE".equals(cameras.state)
                                    || "NO_FRAMES".equals(cameras.state)
                                    || "NO_PERMISSION".equals(cameras.state)
                            ? "CAMERA_UNAVAILABLE"
                            : "STOPPED";
            org.json.JSONObject capabilities = new org.json.JSONObject();
            capabilities.put("SENTRY_ARM",
                    new org.json.JSONObject().put("state", "AVAILABLE"));
            capabilities.put("SENTRY_DISARM",
                    new org.json.JSONObject().put("state", "AVAILABLE"));
            capabilities.put("SENTRY_MANUAL_EVENT",
                    new org.json.JSONObject().put("state", "AVAILABLE"));
            capabilities.put("DASHCAM_PROTECT_CURRENT",
                    cameras.recording()
                            ? new org.json.JSONObject().put("state", "AVAILABLE")
                            : new org.json.JSONObject().put("state", "UNAVAILABLE")
                                    .put("reason", "not_recording"));
            capabilities.put("HORIZON_PING",
                    new org.json.JSONObject().put("state", "AVAILABLE"));
            capabilities.put("SYNC_REQUEST",
                    new org.json.JSONObject().put("state", "AVAILABLE"));
            // Settings and automation edits share this one object, so both show the same state and
            // reason.
            org.json.JSONObject settings = new org.json.JSONObject()
                    .put("state", stoppedForConfiguration() ? "AVAILABLE" : "UNAVAILABLE");
            if (!stoppedForConfiguration())
                settings.put("reason", "vehicle_not_confirmed_stopped");
            capabilities.put("SENTRY_SETTINGS_APPLY",
                    settings);
            capabilities.put("SENTRY_AUTOMATIONS_APPLY",
                    settings);
            capabilities.put("SENTRY_APP_LOCK",
                    new org.json.JSONObject().put("state", "AVAILABLE")
                            .put("reason", app.jne.sentry.AppLock.enabled(context)
                                    ? "lock_on" : "lock_off"));
            // Without a license, all capture capabilities are overwritten as unavailable; ping,
            // sync and app lock stay as they were.
            if (!remote.licenseAllowsCapture()) {
                sentry = "UNAVAILABLE"; dashcam = "STOPPED";
                for (String denied : new String[] {"SENTRY_ARM",
                        "SENTRY_DISARM",
                        "SENTRY_MANUAL_EVENT",
                        "DASHCAM_PROTECT_CURRENT",
                        "SENTRY_SETTINGS_APPLY",
                        "SENTRY_AUTOMATIONS_APPLY"}) {
                    capabilities.put(denied, new org.json.JSONObject().put("state", "UNAVAILABLE")
                            .put("reason", "subscription_required"));
                }
            }
            report.put("sentry", sentry).put("dashcam", dashcam)
                    .put("capabilities", capabilities)
                    .put("sentryDetails", remoteDetails());
        } catch (org.json.JSONException ignored) {}
        return report;
    }

    /** Sinais, métricas, som e localização limitados para o relay. */
    private org.json.JSONObject remoteDetails() throws org.json.JSONException {
        org.json.JSONObject source = signals.json();
        org.json.JSONObject signalDetails = new org.json.JSONObject();
        // Only these signal keys are sent. A missing key becomes JSON null, so the relay always
        // gets the same set of keys.
        for (String key : new String[] {"speedKmh", "gear", "powerLevel", "driverBelt",
                "passengerBelt", "turnLeft", "turnRight", "hazard", "accelPct",
                "brakePct", "steeringDeg"})
            signalDetails.put(key, source.opt(key) == null ? org.json.JSONObject.NULL
                    : source.opt(key));
        org.json.JSONObject metrics = new org.json.JSONObject().put("socPct", currentSoc() == null
                ? org.json.JSONObject.NULL : currentSoc());
        for (String[] field : new String[][] {{"sohPct", "byd.battery.soh-oem"},
            {"rangeKm", "byd.battery.range"}, {"odometerKm", "byd.powertrain.odometer"}}) {
            // Metrics are reported only while telemetry is less than 30 s old and the metric is
            // present; otherwise they are null.
            metrics.put(field[0], System.currentTimeMillis() - lastValuesAt < 30_000
                    && lastValues.get(field[1]) != null ? lastValues.get(field[1])
                    : org.json.JSONObject.NULL);
        }
        org.json.JSONObject fullSound = engineSound.status();
        org.json.JSONObject sound = new org.json.JSONObject();
        for (String key : new String[] {"state", "enabled", "profile", "levelPct"})
            sound.put(key, fullSound.opt(key));

        org.json.JSONObject details = new org.json.JSONObject()
                .put("version", "0.4.0-beta.32")
                .put("observedAt", signals.readAt)
                .put("signals", signalDetails)
                .put("metrics", metrics)
                .put("capture", new org.json.JSONObject().put("mode", captureDecision.mode.name())
                        .put("reason", prefs().getBoolean("capture_paused", false)
                                ? "paused_by_owner" : captureDecision.reason))
                .put("sound", sound)
                .put("automations", automationStatus())
                .put("journal", journal.summary())
                .put("media", new org.json.JSONObject().put("count", store.count("media"))
                        .put("eventCount", store.count("events")))
                .put("update", SentryUpdate.report(context));
        android.location.Location location = signals.lastKnownFix();
        // Location is sent only with accuracy of 100 m or better and a set fix time. It uses the
        // last known fix, which can be older than the fix used for automations.
        if (location != null && location.hasAccuracy() && location.getAccuracy() <= 100
                && location.getTime() > 0) {
            org.json.JSONObject payload = new org.json.JSONObject()
                    .put("lat", Math.round(location.getLatitude() * 1_000_000.0) / 1_000_000.0)
                    .put("lon", Math.round(location.getLongitude() * 1_000_000.0) / 1_000_000.0)
                    .put("accuracyM", Math.round(location.getAccuracy()))
                    .put("fixAt", location.getTime());
            if (location.hasSpeed())
                payload.put("speedKmh", Math.round(location.getSpeed() * 36f) / 10.0);
            if (location.hasBearing()) payload.put("bearing", Math.round(location.getBearing()));
            details.put("location", payload);
        }
        return details;
    }

    /** Diagnóstico técnico da central e das câmeras disponíveis. */
    public JSONObject diagnostic() {
        JSONObject value = new JSONObject();
        try {
            // Any failure while building this adds an "error" field next to whatever was already
            // set.
            value.put("app", "JNE Sentry").put("version", "0.4.0-beta.32")
                    .put("at", System.currentTimeMillis())
                    .put("hardware", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("firmware", Build.DISPLAY)
                    .put("android", Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT)
                    .put("device", Build.DEVICE).put("product", Build.PRODUCT)
                    .put("abis", new JSONArray(java.util.Arrays.asList(Build.SUPPORTED_ABIS)))
                    .put("cameraPermission", context.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    .put("cameraSource", cameraSource()).put("cameraState", cameras.state)
                    .put("cameraReason", cameras.reason)
                    .put("recordSize", cameras.width + "x" + cameras.height)
                    .put("oemChannel", prefs().getInt("oem_channel", 0))
                    .put("oem", cameras.oem.probe()).put("camera2", discoverCameras())
                    .put("lastError", lastError)
                    .put("snapshot", compactSnapshot());
        } catch (Exception e) { try { value.put("error", e.toString()); } catch (JSONException ignored) {} }
        return value;
    }

    private void event(String type, String source) {
        // Types named like an AutomationProgram.Event constant also start flows; other types only
        // skip that step, via the caught IllegalArgumentException.
        try { flowEvent(AutomationProgram.Event.valueOf(type), source); }
        catch (IllegalArgumentException ignored) {}
        long now = System.currentTimeMillis();
        boolean recording = cameras.recording();
        // The snapshot stored with the event has its lists replaced by counts, so each event
        // record stays small.
        String id = store.event(type, source, compactSnapshot(), recording);
        // Dashcam desligada não terá janela de vídeo; o evento e o snapshot continuam registrados.
        if (sentinelActive) cameras.dashcam.triggerEvent();
        // Preserva a janela antes e depois do evento.
        windows.put(id, new long[]{now - preSeconds() * 1000L, now + postSeconds() * 1000L});
        store.preserve(id, now - preSeconds() * 1000L, now + postSeconds() * 1000L);
    }

    /** Enumera somente IDs publicamente anunciados; nunca tenta abrir uma câmera nesta leitura. */
    private JSONArray discoverCameras() {
        // requestedCamera is cleared first and set to the first id in list order. Any failure,
        // including a missing CameraManager, is caught and keeps whatever was found before it.
        JSONArray items = new JSONArray(); requestedCamera = "";
        try {
            CameraManager manager = context.getSystemService(CameraManager.class);
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                JSONObject item = new JSONObject();
                item.put("id", id).put("source", "CAMERA2")
                        .put("availability", context.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ? "DISCOVERED" : "NO_PERMISSION")
                        .put("lensFacing", characteristics.get(CameraCharacteristics.LENS_FACING));
                items.put(item);
                if (requestedCamera.isEmpty()) requestedCamera = id;
            }
        } catch (Exception e) { lastError = "camera_discovery_" + e.getClass().getSimpleName(); }
        return items;
    }

    public synchronized void refresh() {
        try {
            long now = System.currentTimeMillis();
            // Drops windows that ended more than the longest segment (180 s) plus 60 s ago, so the
            // segment holding a window's end still re-preserves it when it closes.
            windows.entrySet().removeIf(entry -> entry.getValue()[1] < now - (SettingsPolicy.SEGMENT_OPTIONS[SettingsPolicy.SEGMENT_OPTIONS.length - 1] + 60) * 1000L);
            JSONObject value = new JSONObject().put("protocol", "jne.sentry/1.0")
                    .put("version", "0.4.0-beta.32").put("observedAt", now)
                    .put("package", context.getPackageName())
                    .put("hardware", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("firmware", Build.DISPLAY)
                    .put("agentEnabled", prefs().getBoolean("agent_enabled", false));

            JSONArray metricArray = new JSONArray();
            Map<String, Double> nextValues = new HashMap<>();
            var metrics = vehicle.telemetrySnapshot();
            if (metrics.value != null) for (var metric : metrics.value) {
                // A metric counts as available only if observed and less than 30 s old.
                // Unavailable metrics are still sampled, with a null value.
                boolean available = metric.isObserved() && now - metric.observedAt() < 30_000;
                JSONObject serialized = new JSONObject()
                        .put("id", metric.metricId())
                        .put("value", available ? metric.value() : JSONObject.NULL)
                        .put("unit", metric.unit())
                        .put("status", available ? "AVAILABLE" : "UNAVAILABLE")
                        .put("observedAt", metric.observedAt())
                        .put("source", metric.provenance().source() + "#" + metric.provenance().detail());
                metricArray.put(serialized);
                if (available) nextValues.put(metric.metricId(), metric.value());
                store.sample(now, metric.metricId(), available ? metric.value() : null,
                        metric.provenance().source() + "#" + metric.provenance().detail(),
                        available ? "AVAILABLE" : "UNAVAILABLE");
            }

            // The map is replaced, not merged, so a metric missing from this read disappears from
            // lastValues.
            lastValues = nextValues;
            lastValuesAt = now;
            value.put("telemetry", new JSONObject().put("status", metrics.status.name())
                    .put("source", metrics.source).put("metrics", metricArray)
                    .put("reason", metrics.errorCode));
            value.put("impact", impact.status());
            value.put("parkedRemotePower", vehiclePower.status);
            value.put("license", remote.licenseState());
            value.put("sound", engineSound.status());
            value.put("automations", automationStatus());
            value.put("journal", journal.status());

            value.put("cameras", discoverCameras());
            value.put("cameraSource", cameraSource()).put("oemAvailable", oemAvailable())
                    .put("oemChannel", prefs().getInt("oem_channel", 0));
            UsbManager usb = context.getSystemService(UsbManager.class);
            JSONArray usbDevices = new JSONArray();
            if (usb != null) for (UsbDevice device : usb.getDeviceList().values()) {
                boolean video = device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO;
                for (int i = 0; i < device.getInterfaceCount(); i++)
                    video |= device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO;
                if (video) usbDevices.put(new JSONObject().put("vendorId", device.getVendorId())
                        .put("productId", device.getProductId())
                        .put("permission", usb.hasPermission(device))
                        .put("availability", "DRIVER_REQUIRED_OR_CAMERA2_EXTERNAL"));
            }
            value.put("usb", usbDevices);

            Double soc = lastValues.containsKey("byd.battery.hv-soc")
                    ? lastValues.get("byd.battery.hv-soc") : lastValues.get("byd.battery.soc");
            // The SOC here skips the 30 s age check; lastValuesAt was set to now just above, so
            // the value is fresh anyway.
            applyCapturePolicy(soc);
            // "requested" is true while the sentinel is wanted or paused by battery, location or
            // schedule, so the UI can tell a paused request from no request.
            boolean captureWasRequested = captureDecision.wantsSentinel()
                    || captureDecision.mode == CapturePolicy.Mode.LOW_SOC
                    || captureDecision.mode == CapturePolicy.Mode.WAITING_FOR_SOC
                    || java.util.Set.of(CapturePolicy.Mode.SAFE_LOCATION,
                            CapturePolicy.Mode.OUTSIDE_SCHEDULE,
                            CapturePolicy.Mode.WAITING_FOR_LOCATION)
                            .contains(captureDecision.mode);
            value.put("agentRunning", running).put("signals", signals.json())
                    .put("captureMode", captureDecision.mode.name())
                    .put("captureReason", captureDecision.reason);
            JSONObject sentinel = new JSONObject()
                    .put("requested", captureWasRequested).put("state", monitoring)
                    .put("preSeconds", preSeconds()).put("postSeconds", postSeconds())
                    .put("recordingPolicy", "EVENT_ONLY").put("preSeconds", preSeconds())
                    .put("postSeconds", postSeconds()).put("sensitivity", prefs().getInt("motion_sensitivity", 5))
                    .put("minimumMotionMs", prefs().getInt("motion_min_ms", 500))
                    .put("minSoc", sentinelMinSoc()).put("lastMotionCell", cameras.lastMotionCell)
                    .put("auto", prefs().getBoolean("sentinel_auto", false));
            // Human-readable text for the current monitoring state; states without a case give an
            // empty reason.
            String reason = "SUBSCRIPTION_REQUIRED".equals(monitoring)
                    ? "Assinatura VIP necessária. Verifique o vínculo no Meu Carro."
                    : "WAITING_FOR_ACC".equals(monitoring) ? "Aguardando dados de alimentação do carro."
                    : "WAITING_FOR_SOC".equals(monitoring) ? "Aguardando leitura de carga da bateria."
                    : "SAFE_LOCATION".equals(monitoring) ? "Pausada em local seguro."
                    : "OUTSIDE_SCHEDULE".equals(monitoring) ? "Fora da agenda automática."
                    : "WAITING_FOR_LOCATION".equals(monitoring)
                            ? "Aguardando localização recente e precisa."
                    : "LOW_SOC".equals(monitoring) ? "Pausada: bateria abaixo de " + sentinelMinSoc() + "%."
                    : "ARMING".equals(monitoring)
                    ? "Armando em " + Math.max(0, (armDelay() - (SystemClock.elapsedRealtime() - armStarted)) / 1000) + " s…"
                    : "MONITORING_EVENTS".equals(monitoring)
                            ? "Monitorando eventos sem vídeo. Confira a câmera e as permissões."
                    : "ARMED".equals(monitoring)
                    ? "Vigiando as 4 câmeras. Movimento preserva " + preSeconds() + " s antes e " + postSeconds() + " s depois."
                    : "";
            value.put("sentinel", sentinel.put("reason", reason));

            // OEM frame counters live in the dashcam object and are copied out here, so the
            // snapshot reports them.
            if ("OEM".equals(cameras.activeSource)) {
                cameras.frameCount = cameras.dashcam.frames();
                cameras.lastFrameAt = cameras.dashcam.lastFrameAt;
            }
            value.put("cameraState", cameras.state).put("cameraReason", cameras.reason)
                    .put("frameCount", cameras.frameCount).put("lastFrameAt", cameras.lastFrameAt)
                    .put("recording", cameras.recording())
                    .put("recordSize", cameras.width + "x" + cameras.height)
                    .put("storage", storage.status())
                    .put("storageFreeBytes", storage.root().getUsableSpace())
                    .put("events", store.rows("events")).put("media", store.rows("media"))
                    .put("remote", remote.state()).put("lastError", lastError);
            // Published only when everything above succeeded; on failure the previous snapshot
            // stays and lastError records the exception.
            snapshot = value;
        } catch (Exception e) { lastError = e.getClass().getSimpleName() + ": " + e.getMessage(); }
    }

    /** Status sem as listas de eventos e mídia, apenas com contagens e a mídia mais recente. */
    private JSONObject compactSnapshot() {
        // Works on a copy from status(). The event and media lists become counts, and mediaLatest
        // is the first media row, or null when there is none.
        JSONObject compact = status();
        JSONArray events = compact.optJSONArray("events");
        JSONArray media = compact.optJSONArray("media");
        compact.remove("events");
        compact.remove("media");
        try {
            compact.put("eventCount", events == null ? 0 : events.length())
                    .put("mediaCount", media == null ? 0 : media.length())
                    .put("mediaLatest", media != null && media.length() > 0 ? media.opt(0) : JSONObject.NULL);
        } catch (JSONException ignored) {}
        return compact;
    }

    public JSONObject status() {
        // Deep copy through text, so callers can change the result without touching the shared
        // snapshot.
        try { return new JSONObject(snapshot.toString()); }
        catch (JSONException e) { return new JSONObject(); }
    }
}
