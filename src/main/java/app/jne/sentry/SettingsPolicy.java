/*
 * Dashcam segment lengths: the chips and the spinner index SEGMENT_OPTIONS by position, and every
 * reader of "dashcam_segment_s" normalizes the stored value through segmentSeconds.
 */
package app.jne.sentry;

public final class SettingsPolicy {
    /** Seconds of the "1 / 2 / 3 minutos" choices, in that order. */
    public static final int[] SEGMENT_OPTIONS = {60, 120, 180};

    /** A stored length that is not one of the options reads as 60. */
    public static int segmentSeconds(int stored) {
        for (int option : SEGMENT_OPTIONS) if (option == stored) return stored;
        return 60;
    }

    private SettingsPolicy() { }
}
