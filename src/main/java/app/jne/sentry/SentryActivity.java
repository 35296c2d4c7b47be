/*
 * Base of the Sentry screens. onCreate fills the colour fields from the theme before the subclass
 * builds its views. onStart and onStop count the visible screens for AppLock, and a screen that
 * starts while the lock is due opens the PIN prompt first, unless it is exempt (the prompt itself).
 */
package app.jne.sentry;

import android.app.Activity;
import android.os.Bundle;

import app.jne.launcher.theme.ThemeTokens;

public abstract class SentryActivity extends Activity {
    protected int BG, SURFACE, SURFACE2, CARD, TEXT, MUTED, GOLD, OK, WARN, BAD, ERROR;

    @Override protected void onCreate(Bundle savedInstanceState) {
        ThemeTokens.Palette palette = SentryTheme.tokens(this).palette;
        BG = palette.background;
        SURFACE = palette.surface;
        SURFACE2 = palette.surfaceElevated;
        CARD = palette.surface;
        TEXT = palette.textPrimary;
        MUTED = palette.textSecondary;
        GOLD = palette.accent;
        OK = palette.positive;
        WARN = palette.warning;
        BAD = palette.critical;
        ERROR = palette.critical;
        super.onCreate(savedInstanceState);
    }

    @Override protected void onStart() {
        super.onStart();
        // Asked before markStarted, which clears the time the app was away.
        if (!lockExempt() && AppLock.needsUnlock(this)) startActivity(LockActivity.unlock(this));
        AppLock.markStarted();
    }

    @Override protected void onStop() {
        AppLock.markStopped();
        super.onStop();
    }

    protected boolean lockExempt() { return false; }
}
