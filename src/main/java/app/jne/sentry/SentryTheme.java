/*
 * Picks the theme tokens for the Sentry screens: the dark cockpit theme while the head unit
 * reports night mode, the clean theme otherwise. onAccent gives the readable text colour on an
 * accent fill.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import app.jne.launcher.theme.ThemeEngine;
import app.jne.launcher.theme.ThemeId;
import app.jne.launcher.theme.ThemeTokens;

final class SentryTheme {
    private SentryTheme() {}

    static ThemeTokens tokens(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return ThemeEngine.tokensFor(night == Configuration.UI_MODE_NIGHT_YES
                ? ThemeId.JNE_DARK_COCKPIT : ThemeId.JNE_CLEAN);
    }

    static int onAccent(int accent) {
        return ThemeTokens.contrastRatio(Color.WHITE, accent) >= ThemeTokens.contrastRatio(Color.BLACK, accent)
                ? Color.WHITE : Color.BLACK;
    }
}
