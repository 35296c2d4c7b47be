/*
 * Holds the pure rules for the floating control: which badge to show, the default and snapped
 * window positions, which controls need a hold to switch off, and the tap threshold.
 */
package app.jne.sentry;

public final class FloatingPolicy {
  public static final int SIZE_DP = 64;

  public static final int MARGIN_DP = 24;

  public static final long HOLD_MS = 1000;

  public static final long COLLAPSE_MS = 5000;

  public static final int TOUCH_SLOP_PX = 12;

  private FloatingPolicy() {}

  public enum Badge { RECORDING, PAUSED, IDLE }

  public static Badge badge(boolean recording, boolean paused) {
    // A pause overrides recording, so the badge shows PAUSED even while a camera is recording.
    if (paused) return Badge.PAUSED;
    return recording ? Badge.RECORDING : Badge.IDLE;
  }

  public enum Control { DASHCAM, SENTINEL, RECORDINGS, ALL }

  public static int[] defaultPosition(int marginPx) {
    return new int[] { marginPx, marginPx };
  }

  /**
   * Snaps horizontally to the side holding the bubble's center and clamps y inside the margins.
   * With width 1080, size 176, margin 66 and x 600, the center 688 ≥ 540 gives left 838.
   */
  public static int[] clamp(int x, int y, int sizePx, int screenWidth, int screenHeight, int marginPx) {
    if (sizePx <= 0 || screenWidth <= 0 || screenHeight <= 0) {
      throw new IllegalArgumentException("Tela inválida");
    }
    int end = Math.max(marginPx, screenWidth - sizePx - marginPx);
    int maxY = Math.max(marginPx, screenHeight - sizePx - marginPx);
    int left = x + sizePx / 2 < screenWidth / 2 ? marginPx : end;
    int top = Math.min(Math.max(y, marginPx), maxY);
    return new int[] { left, top };
  }

  public static boolean needsHold(Control control, boolean currentlyOn) {
    return currentlyOn && (control == Control.SENTINEL || control == Control.ALL);
  }

  /**
   * Both axes must stay under 12 px for the gesture to count as a tap.
   */
  public static boolean isTap(float dx, float dy) {
    return Math.abs(dx) < TOUCH_SLOP_PX && Math.abs(dy) < TOUCH_SLOP_PX;
  }
}
