/*
 * Foreground service that keeps the automation runtime running and hosts the floating control.
 * onCreate posts the ongoing notification first, then registers for shutdown and starts the
 * runtime. It then ties the floating control to the floating_button preference and a 30-second
 * poll; onDestroy undoes these in reverse order. Start intents pass a boot event or a text command
 * to the runtime. START_STICKY has the system recreate the service with a null intent after the
 * process dies.
 */
package app.jne.sentry;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class VehicleService extends Service {
    public static final int ID = 716;
    private FloatingControl floating;
    private SharedPreferences prefs;
    /**
     * A main-looper handler, so syncFloating and the floating control always run on the UI thread.
     */
    private final Handler permissionPoll = new Handler(Looper.getMainLooper());
    private final Runnable permissionCheck = new Runnable() {
        // Reschedules itself, so it runs every 30 seconds until onDestroy removes its callbacks;
        // it catches changes in FloatingControl.canShow that fire no preference change.
        @Override public void run() { syncFloating(); permissionPoll.postDelayed(this, 30_000); }
    };
    /** Lets the runtime prepare for shutdown; registered at a raised priority. */
    private final BroadcastReceiver shutdown = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (Intent.ACTION_SHUTDOWN.equals(i.getAction()))
                ((SentryApp) getApplication()).runtime().prepareForShutdown();
        }
    };
    private final SharedPreferences.OnSharedPreferenceChangeListener floatingPref =
        (p, k) -> {
            // floating_reset works as a trigger: any write to that key calls resetPosition on a
            // shown or hidden control.
            if ("floating_button".equals(k)) syncFloating();
            else if ("floating_reset".equals(k) && floating != null) floating.resetPosition();
        };

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager m = getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel("agent", "JNE Sentry — serviço", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Called early because a service started with startForegroundService must enter the
        // foreground promptly.
        startForeground(ID, new Notification.Builder(this, "agent").setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("JNE Sentry").setContentText("Agente ativo · consulte câmeras e permissões")
            .setContentIntent(open).setOngoing(true).build());
        AgentRecoveryJob.ensureScheduled(this);
        IntentFilter shutdownEvents = new IntentFilter(Intent.ACTION_SHUTDOWN);
        // The raised priority runs this receiver ahead of lower-priority receivers of the same
        // ordered shutdown broadcast.
        shutdownEvents.setPriority(9_900);
        registerReceiver(shutdown, shutdownEvents);
        ((SentryApp) getApplication()).runtime().start();
        // floating and prefs are both set before the listener is registered and before the first
        // syncFloating, which reads both.
        floating = new FloatingControl(this, ((SentryApp) getApplication()).runtime());
        prefs = getSharedPreferences("sentry", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(floatingPref);
        syncFloating();
        permissionPoll.postDelayed(permissionCheck, 30_000);
    }

    private void syncFloating() {
        // Guards calls that arrive before onCreate has created the control.
        if (floating == null) return;
        if (prefs.getBoolean("floating_button", false) && FloatingControl.canShow(this))
            floating.show();
        else floating.hide();
    }

    @Override public int onStartCommand(Intent i, int f, int id) {
        // i is null when the system restarts the sticky service.
        if (i != null) {
            if (i.getBooleanExtra("system_boot", false))
                ((SentryApp) getApplication()).runtime().flowEvent(AutomationProgram.Event.SYSTEM_BOOT, "");
            String c = i.getStringExtra("command");
            if (c != null) ((SentryApp) getApplication()).runtime().command(c);
        }
        // Sticky so Android recreates the service after process loss.
        return START_STICKY;
    }
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public void onDestroy() {
        // Removing all callbacks stops the self-rescheduling poll.
        permissionPoll.removeCallbacksAndMessages(null);
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(floatingPref);
        if (floating != null) floating.hide();
        unregisterReceiver(shutdown);
        ((SentryApp) getApplication()).runtime().stop();
        super.onDestroy();
    }
}
