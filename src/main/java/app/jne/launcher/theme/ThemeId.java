/*
 * Lists the two themes with their display labels and maps a persisted enum name back to a theme.
 * fromStored needs an exact match on name(), so a label, a different case or null gives JNE_CLEAN.
 */
package app.jne.launcher.theme;

/** The two fixed launcher themes. */
public enum ThemeId {
    /** Light theme. Default. */
    JNE_CLEAN("JNE Clean"),
    /** Black cockpit theme. */
    JNE_DARK_COCKPIT("JNE Dark Cockpit");

    private final String label;

    ThemeId(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /** Resolve a stored theme id name, defaulting to the clean theme. */
    public static ThemeId fromStored(String value) {
        if (value == null) {
            return JNE_CLEAN;
        }
        // A linear scan over two constants, used instead of valueOf so that unknown names fall
        // back without throwing.
        for (ThemeId id : values()) {
            if (id.name().equals(value)) {
                return id;
            }
        }
        return JNE_CLEAN;
    }

    /** True for the dark cockpit theme. */
    public boolean isDark() {
        return this == JNE_DARK_COCKPIT;
    }
}
