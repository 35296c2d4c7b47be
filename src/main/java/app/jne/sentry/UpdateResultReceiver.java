/*
 * Stores the state and version extras of an update-result broadcast through SentryUpdate.remember,
 * ignoring null intents and other actions; either extra may be null.
 */
package app.jne.sentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Records the installer's reported update state and version. */
public final class UpdateResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent != null && "com.peltefen.setup.UPDATE_RESULT".equals(intent.getAction()))
            SentryUpdate.remember(context, intent.getStringExtra("state"), intent.getStringExtra("version"));
    }
}
