/*
 * Builds the Sentry screens' widgets in code from one theme palette and two typefaces, which are
 * loaded once per instance. The constructor resolves the palette and the fonts. Every factory
 * method then reads them, so one instance can style many views. dp converts density-independent
 * sizes into the pixels used for padding, corner radii and heights.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.jne.launcher.theme.ThemeTokens;

final class SentryUi {
    final Context context;
    final ThemeTokens.Palette palette;
    final Typeface body, title;

    SentryUi(Context context) {
        this.context = context;
        palette = SentryTheme.tokens(context).palette;
        Typeface b, t;
        // Loading either asset can throw. Both variables are reassigned in the catch, so if only
        // the second load fails, body still falls back to the default together with title.
        try {
            b = Typeface.createFromAsset(context.getAssets(), "fonts/Inter.ttf");
            t = Typeface.createFromAsset(context.getAssets(), "fonts/Sora.ttf");
        } catch (Exception e) {
            b = Typeface.DEFAULT;
            t = Typeface.DEFAULT_BOLD;
        }
        body = b;
        title = t;
    }

    /**
     * Rounds to the nearest pixel. At a density of 2.75, dp(14) is 38.5, which rounds to 39.
     */
    int dp(float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    TextView text(String value, int sizeSp, boolean heading) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(heading ? palette.textPrimary : palette.textSecondary);
        text.setTypeface(heading ? title : body);
        // Adds 13 percent to the font's own line height, with no fixed extra spacing.
        text.setLineSpacing(0, 1.13f);
        return text;
    }

    GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTypeface(body, Typeface.BOLD);
        button.setTextSize(16);
        button.setMinHeight(dp(56));
        button.setPadding(dp(20), 0, dp(20), 0);
        button.setTextColor(primary ? SentryTheme.onAccent(palette.accent) : palette.textPrimary);
        GradientDrawable fill = shape(primary ? palette.accent : palette.surfaceElevated, 14);
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf((palette.accent & 0x00FFFFFF) | 0x33000000), fill, null);
        button.setBackground(ripple);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    LinearLayout column(int paddingDp) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp));
        return layout;
    }

    void gap(LinearLayout parent, int heightDp) {
        // A 1-pixel-wide blank View serves only as vertical spacing inside a vertical column.
        parent.addView(new View(context), new LinearLayout.LayoutParams(1, dp(heightDp)));
    }

    /**
     * Mixes each channel linearly and returns an opaque color, with alpha dropped: amount 0 gives
     * a and 1 gives b. For example, red 200 and 100 at 0.25 gives 200*0.75+100*0.25=175. The cast
     * truncates fractions.
     */
    static int blend(int a, int b, float amount) {
        return Color.rgb(
                (int) (Color.red(a) * (1f - amount) + Color.red(b) * amount),
                (int) (Color.green(a) * (1f - amount) + Color.green(b) * amount),
                (int) (Color.blue(a) * (1f - amount) + Color.blue(b) * amount));
    }
}
