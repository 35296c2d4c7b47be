/*
 * Keeps the selected launcher theme both in memory and in private shared preferences, and builds
 * the token set for a theme on demand. The constructor reads the stored name once through
 * ThemeId.fromStored, so a missing or unknown value starts on the clean theme. select updates the
 * in-memory id and then writes the enum name. tokens() and tokensFor build a new ThemeTokens on
 * every call rather than caching one.
 */
package app.jne.launcher.theme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tiny theme engine: resolves the active {@link ThemeId} to immutable
 * {@link ThemeTokens} and persists the selection. The two fixed themes live
 * here as code-defined tokens.
 */
public final class ThemeEngine {
    private static final String PREFS = "jne_launcher_theme";
    private static final String KEY_THEME = "theme_id";

    private final SharedPreferences preferences;
    private ThemeId current;

    public ThemeEngine(Context context) {
        // Preferences are opened from the application context, so the engine keeps no reference to
        // the caller's context.
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.current = ThemeId.fromStored(preferences.getString(KEY_THEME, null));
    }

    public ThemeId currentId() {
        return current;
    }

    public ThemeTokens tokens() {
        return tokensFor(current);
    }

    public void select(ThemeId id) {
        // A null or unchanged selection returns early, which also skips a redundant preference
        // write.
        if (id == null || id == current) {
            return;
        }
        current = id;
        // The enum name is stored, not the display label, because fromStored matches against
        // name(). apply() writes asynchronously and reports no failure, while current has already
        // changed in memory.
        preferences.edit().putString(KEY_THEME, id.name()).apply();
    }

    /** Resolve tokens for any theme, including one that is not currently active. */
    public static ThemeTokens tokensFor(ThemeId id) {
        // Any id other than the dark cockpit falls through to the clean theme's tokens. The id
        // field of the result is always the argument as passed.
        if (id == ThemeId.JNE_DARK_COCKPIT) {
            return new ThemeTokens(
                    id,
                    new ThemeTokens.Palette(
                            0xFF000000, // background, pure black
                            0xFF0B0B0B, // surface
                            0xFF141414, // surface elevated
                            0x22FFFFFF, // line
                            0xFFFFFFFF, // textPrimary
                            0xFFB9C2CC, // textSecondary
                            0xFF5C9DFF, // accent
                            0xFF39D98A, // positive
                            0xFFFFA040, // warning, amber
                            0xFFFF6B6B), // critical, red
                    new ThemeTokens.Typography(72f, 26f, 18f, 14f, 11f),
                    new ThemeTokens.Shape(18, 22, 1),
                    new ThemeTokens.Spacing(4, 8, 12, 18, 26),
                    new ThemeTokens.Motion(140, 240),
                    new ThemeTokens.WidgetStyle(false, 108),
                    new ThemeTokens.ClusterVariant(0xFFFFFFFF, 0xFF39D98A, 72f, true));
        }
        // The clean palette uses the same positional order as the dark one, background through
        // critical. It differs by drawing widget borders, using 64 sp cluster digits and turning
        // high contrast off.
        return new ThemeTokens(
                id,
                new ThemeTokens.Palette(
                        0xFFF6F7F9,
                        0xFFFFFFFF,
                        0xFFFFFFFF,
                        0x14000000,
                        0xFF10151C,
                        0xFF4A5462,
                        0xFF1B5FD9,
                        0xFF15703F,
                        0xFF8A3E00,
                        0xFFB01818),
                new ThemeTokens.Typography(64f, 24f, 18f, 14f, 11f),
                new ThemeTokens.Shape(20, 26, 1),
                new ThemeTokens.Spacing(4, 8, 12, 18, 26),
                new ThemeTokens.Motion(140, 240),
                new ThemeTokens.WidgetStyle(true, 108),
                new ThemeTokens.ClusterVariant(0xFF10151C, 0xFF15703F, 64f, false));
    }

    /** Converts a dp value to pixels using the display density. */
    public static int dp(Context context, int value) {
        // Example: 13 dp at density 1.5 is 19.5, and Math.round gives 20 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
