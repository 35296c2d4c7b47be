package app.jne.sentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.bydauto.StandInDevice;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.radar.BYDAutoRadarDevice;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

/** The agent's jobs as the app runs them, with the car and surround-camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgentJobsTest {
    private final SentryApp app = (SentryApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sentry", Context.MODE_PRIVATE);

    @Before public void bydCar() {
        ShadowBuild.setManufacturer("BYD");
        ShadowBuild.setBrand("BYD");
        StandInDevice.reset();
        StandInDevice.set(BYDAutoStatisticDevice.class, "getElecPercentageValue", 76.0);
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getPowerLevel", 3);
    }

    @After public void stop() {
        if (app.activeRuntime() != null) app.activeRuntime().stop();
        StandInDevice.reset();
    }

    @Test
    public void bootUpdateRecoveryJobAndAccessibilityStartTheServiceAndShutdownParksThePower() throws Exception {
        prefs.edit().putString("camera_source", "CAMERA2").putBoolean("sentinel_auto", true).commit();
        ShadowApplication shadow = shadowOf(app);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadow.getNextStartedService());
        prefs.edit().putBoolean("agent_enabled", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        Intent started = shadow.getNextStartedService();
        assertEquals(VehicleService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("system_boot", false));
        assertNotNull(jobs.getPendingJob(AgentRecoveryJob.ID));
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertFalse(shadow.getNextStartedService().getBooleanExtra("system_boot", true));

        ServiceController<VehicleService> service = Robolectric.buildService(VehicleService.class, started).create().startCommand(0, 1);
        assertEquals(VehicleService.ID, shadowOf(service.get()).getLastForegroundNotificationId());
        AgentRuntime runtime = app.activeRuntime();
        assertTrue(runtime.running);
        service.withIntent(new Intent(app, VehicleService.class).putExtra("command", "event.manual")).startCommand(0, 2);
        awaitEvent(runtime, "MANUAL", "user.explicit");
        // Parked remote power is leased for the sentinel; a shutdown marks the lease parked.
        File lease = new File(app.getExternalFilesDir(null), "jne-mcu-lease.json");
        await(() -> lease.isFile());
        assertFalse(new JSONObject(Files.readString(lease.toPath())).getBoolean("parked"));
        broadcast(Intent.ACTION_SHUTDOWN);
        assertTrue(new JSONObject(Files.readString(lease.toPath())).getBoolean("parked"));

        Robolectric.setupService(AgentRecoveryJob.class).onStartJob(null);
        assertEquals(VehicleService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        jobs.cancelAll();
        Robolectric.setupService(VehicleAccessibilityService.class).onServiceConnected();
        assertEquals(VehicleService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertNotNull(jobs.getPendingJob(AgentRecoveryJob.ID));
        // Turned off: the job cancels itself and starts nothing.
        prefs.edit().putBoolean("agent_enabled", false).commit();
        Robolectric.setupService(AgentRecoveryJob.class).onStartJob(null);
        assertNull(jobs.getPendingJob(AgentRecoveryJob.ID));
        assertNull(shadow.getNextStartedService());
        service.destroy();
        assertFalse(runtime.running);
        // Recreated as a sticky service: the same runtime runs again.
        Robolectric.buildService(VehicleService.class).create();
        assertTrue(runtime.running);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void captureFollowsTheCarChargeScheduleAndSafeZone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.edit().putString("camera_source", "CAMERA2").putBoolean("sentinel_auto", true).commit();
        AgentRuntime runtime = app.runtime();
        runtime.start();
        awaitMode(runtime, "DASHCAM");
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getPowerLevel", 0);
        awaitMode(runtime, "SENTINEL");
        // A window two hours from now, every day.
        int minute = ZonedDateTime.now(ZoneOffset.UTC).getHour() * 60 + 120;
        prefs.edit().putString(SentinelPreferences.SCHEDULES, "[{'kind':'SCHEDULE','daysMask':127,'startMinute':" + minute % 1440
                + ",'endMinute':" + (minute + 1) % 1440 + ",'zoneId':'UTC','dayOfMonth':0,'month':0}]").commit();
        awaitMode(runtime, "OUTSIDE_SCHEDULE");
        prefs.edit().remove(SentinelPreferences.SCHEDULES).putString(SentinelPreferences.SAFE_ZONES,
                "[{'kind':'GEOFENCE','latitude':-23.5,'longitude':-46.6,'radiusMeters':200,'inside':true}]").commit();
        awaitMode(runtime, "WAITING_FOR_LOCATION");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.6);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        awaitMode(runtime, "SAFE_LOCATION");
        prefs.edit().remove(SentinelPreferences.SAFE_ZONES).commit();
        StandInDevice.set(BYDAutoStatisticDevice.class, "getElecPercentageValue", 15.0);
        awaitMode(runtime, "LOW_SOC");
        assertEquals("LOW_SOC", runtime.monitoring);
    }

    @Test
    public void capturePolicyRules() {
        assertEquals(CapturePolicy.Mode.OFF, CapturePolicy.decide(false, true, true, false, false, true, 80.0).mode);
        assertEquals(CapturePolicy.Mode.WAITING_FOR_ACC, CapturePolicy.decide(true, true, false, false, false, null, 80.0).mode);
        assertEquals(CapturePolicy.Mode.OFF, CapturePolicy.decide(true, false, true, false, false, true, 80.0).mode);
        assertEquals(CapturePolicy.Mode.WAITING_FOR_SOC, CapturePolicy.decide(true, false, true, false, false, false, 150.0).mode);
        assertEquals(CapturePolicy.Mode.SENTINEL, CapturePolicy.decide(true, false, false, true, false, false, 30.0, 30).mode);
        assertEquals(CapturePolicy.Mode.LOW_SOC, CapturePolicy.decide(true, false, true, false, false, false, 29.9, 30).mode);
        assertThrows(IllegalArgumentException.class, () -> CapturePolicy.decide(true, true, true, false, false, false, 50.0, 95));
        assertThrows(IllegalArgumentException.class, () -> CapturePolicy.paused(SentinelGuard.Verdict.ALLOW));
    }

    @Test
    public void sensorEventsAreStoredWithTheirClipsPreserved() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StartApp.unitMedia();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getPowerLevel", 0);
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getAlarmState", 0);
        for (int door = 1; door <= 6; door++) StandInDevice.set(BYDAutoBodyworkDevice.class, "getDoorState(" + door + ")", 0);
        BYDAutoRadarDevice.setDistances(200);
        SharedPreferences.Editor edit = prefs.edit().putBoolean("sentinel_auto", true).putInt("sentinel_pre_s", 2).putInt("sentinel_post_s", 2);
        // Masked until the motion step: the stand-in's changing counter is motion.
        for (int position = 0; position < 4; position++) edit.putString("motion_mask_" + position, "1".repeat(48));
        edit.commit();
        AgentRuntime runtime = app.runtime();
        runtime.start();
        await(() -> runtime.cameras.recording() && "Sentinela".equals(runtime.cameras.folder()));
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getDoorState(2)", 1);
        awaitEvent(runtime, "DOOR", "bodywork.door");
        // Sensor events keep 10 s apart (what comes sooner is dropped), impacts 5 s.
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getAlarmState", 1);
        Thread.sleep(2_000);
        assertEquals(1, runtime.store.count("events"));
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getAlarmState", 0);
        Thread.sleep(8_500);
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getAlarmState", 1);
        awaitEvent(runtime, "ALARM", "bodywork.alarm");
        Thread.sleep(10_500);
        BYDAutoRadarDevice.setDistances(200, 40);
        awaitEvent(runtime, "PROXIMITY", "radar.40");
        Thread.sleep(5_500);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {25f, 0f, 9.81f}).build());
        awaitEvent(runtime, "IMPACT", "android.accelerometer");
        // The host's boot clock starts near 0, inside the motion debounce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        for (int position = 0; position < 4; position++) prefs.edit().remove("motion_mask_" + position).commit();
        runtime.command("settings.apply");
        awaitEvent(runtime, "MOTION", "camera.");
        JSONArray events = runtime.store.rows("events");
        await(() -> {
            JSONArray media = runtime.store.rows("media");
            for (int m = 0; m < media.length(); m++)
                if (media.optJSONObject(m).optInt("protected") == 1 && events.toString().contains(media.optJSONObject(m).optString("event_id", "?"))) return true;
            return false;
        });
    }

    @Test
    public void rulesFireOnEdgesWhileTheRuntimeRefusesThemWithoutLicence() throws Exception {
        AutomationConfig.save(app, List.of(
                AutomationRules.Rule.timeWindow("always", "Sempre", true, 0, 0, AutomationRules.Action.EVENT_MANUAL, 0),
                AutomationRules.Rule.acc("on", "Ligou", true, true, AutomationRules.Action.DASHCAM_START, 60_000),
                AutomationRules.Rule.geofence("home", "Casa", true, true, -23.5, -46.6, 200, AutomationRules.Action.SENTINEL_DISABLE, 0)));
        AgentRuntime runtime = app.runtime();
        runtime.start();
        Thread.sleep(2_000);
        assertEquals(3, runtime.automationStatus().getInt("count"));
        assertEquals("", runtime.automationStatus().getString("lastRule"));
        assertFalse(runtime.store.rows("events").toString().contains("AUTOMATION"));

        // Behind the licence: the rules the screen stored, evaluated on ticks.
        AutomationRules.Evaluator rules = new AutomationRules.Evaluator();
        List<AutomationRules.Rule> stored = AutomationConfig.load(app);
        long now = 1_000_000;
        List<AutomationRules.Trigger> fired = rules.evaluate(stored, tick(now, 1_000, false, null));
        assertEquals(List.of("always"), ids(fired));
        runtime.command(fired.get(0).command());
        // Car on, a fix inside the fence: ACC fires, the first fix is only a baseline.
        assertEquals(List.of("on"), ids(rules.evaluate(stored, tick(now, 2_000, true, -23.5))));
        assertEquals(List.of(), ids(rules.evaluate(stored, tick(now, 3_000, false, -23.6))));
        // Back inside, car on again within the cooldown; a stale power reading is unknown.
        assertEquals(List.of("home"), ids(rules.evaluate(stored, tick(now, 4_000, true, -23.5))));
        assertEquals(List.of(), ids(rules.evaluate(stored, new AutomationRules.Inputs.Builder(now, 100_000, 600).power(true, now - 6_000).build())));
        await(() -> runtime.store.rows("events").toString().contains("MANUAL"));

        // The screen's switch stores the rule disabled.
        AutomationActivity screen = Robolectric.buildActivity(AutomationActivity.class).setup().get();
        find(screen.getWindow().getDecorView(), Switch.class).setChecked(false);
        assertFalse(AutomationConfig.load(app).get(0).enabled);
        // A field of another condition: the document is refused and kept as stored.
        String document = AutomationConfig.encode(stored.subList(1, 2)).replace("\"cooldownMs\"", "\"gear\":\"D\",\"cooldownMs\"");
        prefs.edit().putString(AutomationConfig.KEY, document).commit();
        assertThrows(IllegalArgumentException.class, () -> AutomationConfig.load(app));
        assertTrue(runtime.automationStatus().getString("error").contains("preservados"));
        assertEquals(document, prefs.getString(AutomationConfig.KEY, ""));
    }

    @Test
    public void systemBroadcastsBecomeAutomationEventsOnlyOnChange() {
        List<String> seen = new ArrayList<>();
        AutomationEvents events = new AutomationEvents(app, (event, key) -> seen.add(event + ":" + key));
        events.start();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Connected to "Casa", disconnected with no SSID readable, connected again.
        for (boolean on : new boolean[] {true, false, true}) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            if (on) shadowOf(info).setSSID("\"Casa\"");
            events.onReceive(app, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_INFO, info)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                            : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on)));
        }
        events.stop();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("SCREEN_ON:", "WIFI_DISCONNECTED:Casa", "WIFI_CONNECTED:Casa"), seen);
    }

    private static List<String> ids(List<AutomationRules.Trigger> triggers) {
        return triggers.stream().map(trigger -> trigger.rule.id).toList();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static AutomationRules.Inputs tick(long now, long elapsed, boolean on, Double latitude) {
        return new AutomationRules.Inputs.Builder(now, elapsed, 600).power(on, now)
                .location(latitude, latitude == null ? null : -46.6, now).build();
    }

    @Test
    public void loopStorageDropsTheOldestAndArchiveCopiesVerifiedSegments() throws Exception {
        prefs.edit().putInt("storage_quota_mb", 200).putInt("storage_min_free_mb", 1).commit();
        AgentRuntime runtime = app.runtime();
        File root = runtime.storage.root();
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = UUID.randomUUID().toString();
            File clip = new File(root, "Dashcam/clip" + i + ".mp4");
            clip.getParentFile().mkdirs();
            Files.write(clip.toPath(), ("segment " + i).getBytes());
            runtime.store.mediaStart(ids[i], clip, 1_000 * i, "0");
            runtime.store.mediaClose(ids[i], 1_000 * i + 999, 60L << 20, true);
        }
        // An invalid tree: each copy fails, originals stay.
        prefs.edit().putString("storage_archive_tree", "file:///sdcard").commit();
        runtime.storage.segmentClosed();
        await(() -> "PARTIAL".equals(runtime.storage.archiveState));
        assertEquals("PURGED", runtime.store.media(ids[0]).getString("state"));
        assertFalse(new File(root, "Dashcam/clip0.mp4").exists());

        File tree = Files.createTempDirectory("tree").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Tree.class).create(info).get().dir = tree;
        prefs.edit().putString("storage_archive_tree", DocumentsContract.buildTreeDocumentUri("test.documents", "root").toString()).commit();
        runtime.storage.segmentClosed();
        await(() -> "READY".equals(runtime.storage.archiveState));
        assertEquals("", runtime.storage.archiveError);
        assertArrayEquals("segment 2".getBytes(), Files.readAllBytes(new File(tree, "clip2.mp4").toPath()));
        assertTrue(runtime.store.media(ids[1]).getString("archive_uri").endsWith("clip1.mp4"));
        assertEquals("READY", runtime.store.media(ids[1]).getString("state"));

        // A copy that can't take its name (a folder has it) leaves no partial document behind.
        new File(tree, "clip3.mp4").mkdir();
        File clip = new File(root, "Dashcam/clip3.mp4");
        Files.write(clip.toPath(), "segment 3".getBytes());
        String id = UUID.randomUUID().toString();
        runtime.store.mediaStart(id, clip, 3_000, "0");
        runtime.store.mediaClose(id, 3_999, 9, true);
        runtime.storage.segmentClosed();
        await(() -> "PARTIAL".equals(runtime.storage.archiveState));
        assertFalse(new File(tree, "clip3.mp4.partial").exists());
    }

    /** A document tree in a folder, as the tree picker's provider gives it. */
    public static final class Tree extends DocumentsProvider {
        File dir;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[0]); }
        @Override public Cursor queryDocument(String id, String[] projection) { return new MatrixCursor(new String[0]); }
        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) { return new MatrixCursor(new String[0]); }
        @Override public boolean isChildDocument(String parent, String id) { return true; }
        @Override public String createDocument(String parent, String mime, String name) { return name; }
        @Override public String renameDocument(String id, String name) {
            if (!new File(dir, id).renameTo(new File(dir, name))) throw new IllegalStateException("rename");
            return name;
        }
        @Override public void deleteDocument(String id) { new File(dir, id).delete(); }
        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, id), ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static void awaitMode(AgentRuntime runtime, String mode) throws InterruptedException {
        await(() -> { runtime.command("refresh"); return mode.equals(runtime.status().optString("captureMode")); });
    }

    private static void awaitEvent(AgentRuntime runtime, String type, String source) throws InterruptedException {
        await(() -> {
            JSONArray events = runtime.store.rows("events");
            for (int i = 0; i < events.length(); i++)
                if (type.equals(events.optJSONObject(i).optString("type")) && events.optJSONObject(i).optString("source").startsWith(source)) return true;
            return false;
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(200);
        assertTrue(condition.getAsBoolean());
    }
}
