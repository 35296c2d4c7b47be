/*
 * Runs MediaLibraryPane as a standalone screen and forwards activity results, instance-state
 * saving and teardown to it. The pane is built from the saved bundle, so the state it writes in
 * saveState is handed back to it when the activity is recreated.
 */
package app.jne.sentry;

import android.content.Intent;
import android.os.Bundle;

/** Hosts the media library pane as a standalone screen. */
public final class MediaLibraryActivity extends SentryActivity {

    private MediaLibraryPane library;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        library = new MediaLibraryPane(this, null, state);
        setContentView(library.view());
    }

    @Override protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        library.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        library.saveState(out);
    }

    @Override protected void onDestroy() {
        // The pane is closed before the base class tears down the activity.
        library.close();
        super.onDestroy();
    }

}
