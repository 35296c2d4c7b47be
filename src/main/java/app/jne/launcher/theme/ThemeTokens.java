/*
 * Groups one theme's values into nested immutable holders for palette, typography, shape, spacing,
 * motion, widget and cluster settings. The holders are read straight from public final fields.
 * contrastRatio lets callers check a text and background pair from a palette: channel linearises
 * each color byte, relativeLuminance weights the three results, and contrastRatio compares the two
 * luminances.
 */
package app.jne.launcher.theme;

/**
 * Immutable token set for one launcher theme. Tokens are code-defined values;
 * UI components read these tokens rather than hard-coding colors, motion,
 * spacing, or sizing.
 */
public final class ThemeTokens {
    /** Tiny palette: three surfaces, a line, two text values, one accent, three states. */
    public static final class Palette {
        /**
         * Fields follow the constructor order that ThemeEngine fills positionally with packed ARGB
         * ints, so reordering parameters silently changes every theme's colors.
         */
        public final int background;
        public final int surface;
        public final int surfaceElevated;
        public final int line;
        public final int textPrimary;
        public final int textSecondary;
        public final int accent;
        public final int positive;
        public final int warning;
        public final int critical;

        Palette(
                int background,
                int surface,
                int surfaceElevated,
                int line,
                int textPrimary,
                int textSecondary,
                int accent,
                int positive,
                int warning,
                int critical) {
            this.background = background;
            this.surface = surface;
            this.surfaceElevated = surfaceElevated;
            this.line = line;
            this.textPrimary = textPrimary;
            this.textSecondary = textSecondary;
            this.accent = accent;
            this.positive = positive;
            this.warning = warning;
            this.critical = critical;
        }
    }

    /** Typography scale in scaled-pixel units. */
    public static final class Typography {
        public final float clusterValue;
        public final float widgetValue;
        public final float title;
        public final float body;
        public final float caption;

        Typography(float clusterValue, float widgetValue, float title, float body, float caption) {
            this.clusterValue = clusterValue;
            this.widgetValue = widgetValue;
            this.title = title;
            this.body = body;
            this.caption = caption;
        }
    }

    /** Corner radius / border tokens for widget surfaces. */
    public static final class Shape {
        public final int radiusWidget;
        public final int radiusCard;
        public final int borderWidth;

        Shape(int radiusWidget, int radiusCard, int borderWidth) {
            this.radiusWidget = radiusWidget;
            this.radiusCard = radiusCard;
            this.borderWidth = borderWidth;
        }
    }

    /** Spacing scale in density-independent pixels. */
    public static final class Spacing {
        public final int xs;
        public final int sm;
        public final int md;
        public final int lg;
        public final int xl;

        Spacing(int xs, int sm, int md, int lg, int xl) {
            this.xs = xs;
            this.sm = sm;
            this.md = md;
            this.lg = lg;
            this.xl = xl;
        }
    }

    /** Transition durations. */
    public static final class Motion {
        /**
         * Two durations; both themes use 140 for fast and 240 for base, and this class fixes no
         * unit for them.
         */
        public final int fast;
        public final int base;

        Motion(int fast, int base) {
            this.fast = fast;
            this.base = base;
        }
    }

    /** Per-theme widget tokens. */
    public static final class WidgetStyle {
        public final boolean showsBorder;
        public final int minHeightDp;
        public final int minTouchTargetDp;

        /**
         * The two-argument form supplies a 48 dp minimum touch target. ThemeEngine always calls
         * this form, so both themes get 48.
         */
        WidgetStyle(boolean showsBorder, int minHeightDp) {
            this(showsBorder, minHeightDp, 48);
        }

        WidgetStyle(boolean showsBorder, int minHeightDp, int minTouchTargetDp) {
            this.showsBorder = showsBorder;
            this.minHeightDp = minHeightDp;
            this.minTouchTargetDp = minTouchTargetDp;
        }
    }

    /**
     * Cluster theme variant.
     *
     * <p>{@link #speedColor} paints the speedometer number and
     * {@link #gearColor} the gear indicator. {@link #speedSizeSp} is the
     * speedometer digit size and {@link #highContrast} marks the high-contrast
     * variant.
     */
    public static final class ClusterVariant {
        public final int speedColor;
        public final int gearColor;
        public final float speedSizeSp;
        public final boolean highContrast;

        ClusterVariant(int speedColor, int gearColor, float speedSizeSp, boolean highContrast) {
            this.speedColor = speedColor;
            this.gearColor = gearColor;
            this.speedSizeSp = speedSizeSp;
            this.highContrast = highContrast;
        }
    }

    public final ThemeId id;
    public final Palette palette;
    public final Typography typography;
    public final Shape shape;
    public final Spacing spacing;
    public final Motion motion;
    public final WidgetStyle widgetStyle;
    public final ClusterVariant cluster;

    /**
     * Package-private, so only code in this package can build token sets, here
     * ThemeEngine.tokensFor. Arguments are stored without null checks.
     */
    ThemeTokens(
            ThemeId id,
            Palette palette,
            Typography typography,
            Shape shape,
            Spacing spacing,
            Motion motion,
            WidgetStyle widgetStyle,
            ClusterVariant cluster) {
        this.id = id;
        this.palette = palette;
        this.typography = typography;
        this.shape = shape;
        this.spacing = spacing;
        this.motion = motion;
        this.widgetStyle = widgetStyle;
        this.cluster = cluster;
    }

    /**
     * WCAG 2.x contrast ratio between two opaque sRGB colors, in [1, 21].
     *
     * <p>Computed from relative luminance as {@code (L1 + 0.05) / (L2 + 0.05)}
     * of the lighter and darker color.
     */
    public static double contrastRatio(int foreground, int background) {
        // Argument order does not matter, because max and min pick the lighter and darker
        // luminance; swapping foreground and background gives the same ratio.
        double lf = relativeLuminance(foreground);
        double lb = relativeLuminance(background);
        double lighter = Math.max(lf, lb);
        double darker = Math.min(lf, lb);
        // Example: black on white gives luminances 0 and 1, so 1.05 / 0.05 = 21; two identical
        // colors give exactly 1.
        return (lighter + 0.05) / (darker + 0.05);
    }

    private static double relativeLuminance(int color) {
        // Shifts and masks extract the red, green and blue bytes. The alpha byte is dropped, so a
        // translucent color such as the palette line is treated as opaque.
        double r = channel((color >> 16) & 0xFF);
        double g = channel((color >> 8) & 0xFF);
        double b = channel(color & 0xFF);
        // Green carries most of the weight: pure green gives luminance 0.7152 while pure blue
        // gives only 0.0722.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    private static double channel(int value) {
        // Scales 0..255 to 0..1 and undoes the sRGB gamma curve. Values at or below 0.03928 are
        // divided linearly, and larger ones use the power curve. Example: 255 gives c = 1 and
        // (1.055 / 1.055)^2.4 = 1, while 0 gives 0.
        double c = value / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
