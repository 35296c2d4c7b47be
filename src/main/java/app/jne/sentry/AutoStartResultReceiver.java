/*
 * Handles the AUTOSTART_RESULT broadcast: a skipped result gives back one idle attempt through
 * AutoStartSetup.skipped; otherwise it stores whether autostart was configured, tagged with marker
 * BuildConfig.VERSION_CODE so AutoStartSetup.confirmed accepts it.
 */
package app.jne.sentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AutoStartResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.peltefen.setup.AUTOSTART_RESULT".equals(intent.getAction())) return;
        if (intent.getBooleanExtra("skipped", false)) AutoStartSetup.skipped(context);
        else context.getSharedPreferences("sentry", Context.MODE_PRIVATE).edit()
                .putBoolean("byd_autostart_confirmed",
                        intent.getBooleanExtra("configured", false))
                .putInt("byd_autostart_version", BuildConfig.VERSION_CODE)
                .apply();
    }
}
