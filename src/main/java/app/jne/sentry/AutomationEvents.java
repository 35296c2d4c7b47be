/*
 * Turns Android system broadcasts and app usage events into AutomationProgram events, handing each
 * to the sink together with a detail string: an SSID, a Bluetooth address, a package name or an
 * empty string. start registers for screen-on, user-present, Wi-Fi state and Bluetooth ACL
 * broadcasts and sets the usage cursor, while stop unregisters and forgets the Wi-Fi state.
 * pollApps must be called repeatedly to drain app events since the previous call, and status
 * reports registration, permission and the last Wi-Fi state.
 */
package app.jne.sentry;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;

import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Provider Android de eventos concretos. */
public final class AutomationEvents extends BroadcastReceiver {
    private final Context context;
    private final BiConsumer<AutomationProgram.Event, String> sink;
    private boolean registered;
    /**
     * Null means no Wi-Fi broadcast has been seen since construction or stop; the first one only
     * records a baseline.
     */
    private Boolean wifi;
    /**
     * Last connected SSID, reused for the disconnect event when that broadcast carries no readable
     * SSID.
     */
    private String wifiKey = "";
    /**
     * Time of start or of the last pollApps call; zero before start, which makes pollApps skip.
     */
    private long appCursor;

    AutomationEvents(Context context, BiConsumer<AutomationProgram.Event, String> sink) {
        this.context = context;
        this.sink = sink;
    }

    public synchronized void start() {
        // A repeated start is a no-op, so the receiver is never registered twice.
        if (registered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // API 33 and later take an explicit export flag, and this registration passes
        // RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(this, filter);
        registered = true;
        // Starting the cursor now means the first poll covers only app events after start.
        appCursor = System.currentTimeMillis();
    }

    public synchronized void stop() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
        // Cleared even when not registered, so after a restart the first Wi-Fi broadcast sets a
        // baseline without firing.
        wifi = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action))
            sink.accept(AutomationProgram.Event.SCREEN_ON, "");
        else if (Intent.ACTION_USER_PRESENT.equals(action))
            sink.accept(AutomationProgram.Event.USER_PRESENT, "");
        else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info == null) return;
            boolean connected = info.isConnected();
            WifiInfo details = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            String ssid = wifiKey;
            // Skips the "<unknown ssid>" placeholder and strips quotes, so "\"Home\"" becomes
            // Home; otherwise the previous wifiKey is kept.
            if (details != null && details.getSSID() != null && !"<unknown ssid>".equals(details.getSSID()))
                ssid = details.getSSID().replace("\"", "");
            // Fires only on a change: null to true is silent, true to true is ignored, and true to
            // false sends WIFI_DISCONNECTED with the remembered SSID.
            if (wifi != null && wifi != connected)
                sink.accept(connected ? AutomationProgram.Event.WIFI_CONNECTED
                    : AutomationProgram.Event.WIFI_DISCONNECTED, ssid);
            wifi = connected;
            wifiKey = connected ? ssid : "";
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
            || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String address;
            // getAddress can throw SecurityException without Bluetooth permission, and the event
            // is then dropped; a null device still fires, with an empty address.
            try { address = device == null ? "" : device.getAddress(); }
            catch (SecurityException error) { return; }
            sink.accept(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                ? AutomationProgram.Event.BLUETOOTH_CONNECTED
                : AutomationProgram.Event.BLUETOOTH_DISCONNECTED, address);
        }
    }

    /**
     * Only MODE_ALLOWED for the usage-stats app-op counts; any other mode reads as not allowed.
     */
    public boolean usageAllowed() {
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        return ops != null && ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** Consome eventos de uso de apps desde o cursor, no máximo 1000 por chamada. */
    public void pollApps() {
        long now = System.currentTimeMillis();
        long previous = appCursor;
        // The cursor moves before any check, so a skipped window is never retried: with previous
        // 10 000 and now 75 000 the 65 000 ms gap exceeds 60 000, nothing is sent, and the cursor
        // becomes 75 000.
        appCursor = now;
        if (!usageAllowed() || previous <= 0 || now < previous || now - previous > 60_000) return;
        UsageStatsManager manager = context.getSystemService(UsageStatsManager.class);
        if (manager == null) return;
        UsageEvents events = manager.queryEvents(previous, now);
        UsageEvents.Event event = new UsageEvents.Event();
        int remaining = 1000;
        // At most 1000 events per call; the rest of the window is lost because the cursor has
        // already moved to now.
        while (remaining-- > 0 && events.hasNextEvent()) {
            events.getNextEvent(event);
            int type = event.getEventType();
            String packageName = event.getPackageName();
            // Events from this app's own package, and every event type other than resumed or
            // paused, are ignored.
            if (packageName == null || packageName.equals(context.getPackageName())) continue;
            if (type == UsageEvents.Event.ACTIVITY_RESUMED)
                sink.accept(AutomationProgram.Event.APP_OPENED, packageName);
            else if (type == UsageEvents.Event.ACTIVITY_PAUSED)
                sink.accept(AutomationProgram.Event.APP_CLOSED, packageName);
        }
    }

    public JSONObject status() {
        JSONObject object = new JSONObject();
        // A JSONException is ignored, so the caller may get a partly filled object; wifiState is
        // JSON null until the first Wi-Fi broadcast.
        try {
            object.put("systemEvents", registered)
                .put("appUsagePermission", usageAllowed())
                .put("wifiState", wifi == null ? JSONObject.NULL : wifi);
        } catch (JSONException ignored) {
        }
        return object;
    }
}
