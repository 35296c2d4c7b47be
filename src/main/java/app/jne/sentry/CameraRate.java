/*
 * Picks the camera fps range that best fits a requested rate, giving fixed ranges priority, and
 * returns null when no reported range is valid.
 */
package app.jne.sentry;

/** Chooses the camera fps range closest to the requested rate, preferring fixed ranges. */
public final class CameraRate {
    public record Choice(int lower, int upper) {
        public Choice { if (lower < 1 || upper < lower || upper > 240) throw new IllegalArgumentException("camera rate"); }
        public boolean fixed() { return lower == upper; }
    }

    private CameraRate() {}

    public static Choice choose(int requested, int[][] available) {
        if (requested < 1 || requested > 120) throw new IllegalArgumentException("requested fps");
        Choice best = null; long score = Long.MAX_VALUE;
        if (available != null) for (int[] item : available) {
            if (item == null || item.length != 2 || item[0] < 1 || item[1] < item[0] || item[1] > 240) continue;
            Choice choice = new Choice(item[0], item[1]);
            // For a request of 30, fixed 30–30 ranks 30 and 24–24 ranks 84, while the variable
            // 15–30 ranks 10,030, so fixed 30–30 wins.
            long rank = (choice.fixed() ? 0 : 10_000) +
                Math.abs(choice.upper() - requested) * 10L + choice.upper();
            if (rank < score) { score = rank; best = choice; }
        }
        return best;
    }
}
