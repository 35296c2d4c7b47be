/*
 * Plays the head unit's agent app com.gpack.agent, which is not in this repository, for the three
 * jobs of this code that run inside it (see README): its accessibility service with the autostart
 * automation, its receiver of the autostart, lease and update requests, and, as the system, the
 * start manager's window (an accessibility node tree). Robolectric plays Android. Not a test of
 * its own (surefire runs it only by name).
 */
package com.gpack.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import app.jne.sentry.BootReceiver;
import app.jne.sentry.MainActivity;

import com.peltefen.setup.BydAutostartAutomation;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AgentHostExample {
    private static final String AGENT = "com.gpack.agent";
    private static final String MANAGER = "com.byd.appstartmanagement";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sentry", Context.MODE_PRIVATE);
    private final List<AccessibilityNodeInfo> switches = new ArrayList<>();
    private AgentAccessibilityService service;
    private JneAutoStartReceiver agent;

    /** The agent as the head unit has it: quiet start (code 56), its receiver, its own uid. */
    @Before
    public void installAgent() throws Exception {
        PackageInfo info = pkg(AGENT, "JNE Start");
        info.setLongVersionCode(56);
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = AGENT;
        receiver.name = "com.peltefen.unlocker.JneAutoStartReceiver";
        receiver.applicationInfo = info.applicationInfo;
        receiver.permission = BydAutostartAutomation.PERMISSION;
        info.receivers = new ActivityInfo[] {receiver};
        shadowOf(app.getPackageManager()).installPackage(info);
        service = Robolectric.setupService(AgentAccessibilityService.class);
        service.onServiceConnected();
        agent = new JneAutoStartReceiver(app.createPackageContext(AGENT, 0), service);
        IntentFilter requests = new IntentFilter(BydAutostartAutomation.REQUEST);
        requests.addAction(JneAutoStartReceiver.LEASE);
        requests.addAction(JneAutoStartReceiver.UPDATE);
        app.registerReceiver(agent, requests, BydAutostartAutomation.PERMISSION, null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs.edit().putBoolean("onboarding_complete", true).commit();
    }

    @Test
    public void autostartTapsTheSwitchOnceThenStopsAsking() throws Exception {
        installManager();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(1_000); // MainActivity's AutoStartSetup.request at 800 ms; the automation opens the manager
        assertEquals(MANAGER, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        showManager();
        idle(2_000);
        List<GestureDispatch> taps = shadowOf(service).getGesturesDispatched();
        assertEquals(1, taps.size());
        deliver(taps.get(0));
        idle(1_000);
        assertTrue(switches.get(1).isChecked());
        assertFalse(switches.get(0).isChecked());
        assertEquals(List.of(true), agent.autostart);
        assertTrue(prefs.getBoolean("byd_autostart_confirmed", false));
        // At the next boot requestIdle would ask again (agent code 56), but the result stopped it.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(5_000);
        assertEquals(1, autostartRequests());
        assertEquals(1, taps.size());
    }

    @Test
    public void autostartWithoutManagerOrForeignPackageEndsFalseWithoutTap() throws Exception {
        prefs.edit().putBoolean("agent_enabled", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED)); // idle request
        idle(1_000);
        installManager();
        showManager();
        app.sendBroadcast(new Intent(BydAutostartAutomation.REQUEST).putExtra("package", "com.android.settings")
                .putExtra("mode", "open"), BydAutostartAutomation.PERMISSION);
        idle(5_000);
        assertEquals(2, autostartRequests());
        assertEquals(List.of(false, false), agent.autostart);
        assertTrue(shadowOf(service).getGesturesDispatched().isEmpty());
        assertFalse(switches.get(1).isChecked());
        assertFalse(prefs.contains("byd_autostart_confirmed"));
    }

    @Test
    public void parkedLeaseIsHeldExpiredOrForeignRefused() throws Exception {
        Object lease = ReflectionHelpers.callConstructor(Class.forName("app.jne.sentry.VehiclePowerLease"),
                from(Context.class, app));
        renew(lease);
        idle(100);
        renew(lease);
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(lease, "holding")); // read HELD
        // The app stops renewing; 31 s later its request is answered against a stale lease.
        idle(31_000);
        app.sendBroadcast(lastLeaseRequest(), BydAutostartAutomation.PERMISSION);
        idle(100);
        assertEquals("REFUSED", status().getString("state"));
        renew(lease); // a fresh lease, the refusal read, and a new request
        idle(100);
        renew(lease);
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(lease, "holding"));
        // Another owner's nonce does not match the lease file.
        String foreign = UUID.randomUUID().toString();
        app.sendBroadcast(new Intent(JneAutoStartReceiver.LEASE).putExtra("package", app.getPackageName())
                .putExtra("nonce", foreign), BydAutostartAutomation.PERMISSION);
        idle(100);
        assertEquals(foreign, status().getString("nonce"));
        assertEquals("REFUSED", status().getString("state"));
    }

    @Test
    public void updateCheckShowsTheAgentsAnswer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main.getWindow().getDecorView(), "Procurar atualização").performClick();
        assertEquals("Procurando a versão mais recente…", ShadowToast.getTextOfLatestToast());
        idle(100);
        assertEquals("O JNE Sentry já está na versão mais recente.", ShadowToast.getTextOfLatestToast());
        assertEquals("CURRENT", prefs.getString("update_state", null));
    }

    private static PackageInfo pkg(String name, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = Process.myUid();
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    private void installManager() {
        shadowOf(app.getPackageManager()).installPackage(pkg(MANAGER, "Gestão de inicialização"));
        ComponentName main = new ComponentName(MANAGER, MANAGER + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The start manager's window: a row per app with its label and its autostart switch, off. */
    private void showManager() throws Exception {
        PackageManager pm = app.getPackageManager();
        AccessibilityNodeInfo root = node(null, new Rect(0, 0, 1280, 720));
        int top = 100;
        for (String name : new String[] {AGENT, app.getPackageName()}) {
            AccessibilityNodeInfo row = node(root, new Rect(0, top, 1280, top + 80));
            node(row, new Rect(40, top + 20, 600, top + 60))
                    .setText(pm.getApplicationLabel(pm.getApplicationInfo(name, 0)));
            AccessibilityNodeInfo toggle = node(row, new Rect(1100, top + 10, 1240, top + 70));
            toggle.setCheckable(true);
            switches.add(toggle);
            top += 100;
        }
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
    }

    private static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(MANAGER);
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        node.setEnabled(true);
        if (parent != null) shadowOf(parent).addChild(node);
        return node;
    }

    /** As the system: the dispatched tap flips the switch under it, and the window reports it. */
    private void deliver(GestureDispatch tap) {
        RectF at = new RectF();
        tap.description().getStroke(0).getPath().computeBounds(at, true);
        Rect bounds = new Rect();
        for (AccessibilityNodeInfo toggle : switches) {
            toggle.getBoundsInScreen(bounds);
            if (bounds.contains((int) at.left, (int) at.top)) toggle.setChecked(!toggle.isChecked());
        }
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
    }

    private long autostartRequests() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BydAutostartAutomation.REQUEST.equals(i.getAction())).count();
    }

    private Intent lastLeaseRequest() {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (JneAutoStartReceiver.LEASE.equals(i.getAction())) last = i;
        }
        return last;
    }

    private static void renew(Object lease) {
        ReflectionHelpers.callInstanceMethod(lease, "update", from(boolean.class, true), from(boolean.class, true));
    }

    private JSONObject status() throws Exception {
        return new JSONObject(Files.readString(new File(app.getExternalFilesDir(null), "jne-mcu-status.json").toPath()));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
