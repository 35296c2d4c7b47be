/*
 * Shows an overlay window holding a draggable round bubble and a hidden panel of four control
 * tiles that opens beside it. show() reads theme colors, builds the views, restores the saved
 * position and adds the window. A one-second tick then calls refresh, which reads preference flags
 * and the runtime's recording state to update the bubble badge and the tile labels. Tiles call
 * act, which sends a runtime command or opens an activity. Turning off the Sentinel or everything
 * needs a timed hold, and with an app lock on, any switch-off goes through a lock screen. All
 * timers share one main-thread handler, and hide() removes the window and stops them.
 */
package app.jne.sentry;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.jne.launcher.theme.ThemeTokens;
import app.jne.sentry.FloatingPolicy.Badge;
import app.jne.sentry.FloatingPolicy.Control;

final class FloatingControl {
  private final Context context;
  private final AgentRuntime runtime;
  private final WindowManager wm;
  private final SharedPreferences prefs;
  /**
   * Tick, auto-collapse and delayed refreshes are all posted here, so a single
   * removeCallbacksAndMessages(null) in hide cancels every one of them.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Screen density used by px; at density 2.75 a 64 dp bubble becomes Math.round(176.0) = 176 px.
   */
  private final float dp;
  private final Item dash = new Item(Control.DASHCAM);
  private final Item sentinel = new Item(Control.SENTINEL);
  private final Item recordings = new Item(Control.RECORDINGS);
  private final Item all = new Item(Control.ALL);
  /**
   * Kept as one instance so removeCallbacks can find and drop the pending collapse when the
   * countdown restarts.
   */
  private final Runnable autoCollapse = this::collapse;
  /**
   * Reposts itself every second until hide clears the handler; the first run happens as soon as
   * show posts it.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() { refresh(); handler.postDelayed(this, 1_000); }
  };

  /**
   * Filled from the theme palette in show before any view is built, because Bubble and Item copy
   * these colors into paints and icons when they are created.
   */
  private int bg;
  private int surface;
  private int text;
  private int muted;
  private int accent;
  private LinearLayout root;
  private Bubble bubble;
  private LinearLayout bar;
  private TextView feedback;
  /**
   * Shared by layout, dragging and resetPosition; it stays null until show runs, which is why
   * dockedRight checks it.
   */
  private WindowManager.LayoutParams params;
  private boolean expanded;

  FloatingControl(Context context, AgentRuntime runtime) {
    this.context = context.getApplicationContext();
    this.runtime = runtime;
    wm = this.context.getSystemService(WindowManager.class);
    prefs = this.context.getSharedPreferences("sentry", Context.MODE_PRIVATE);
    dp = this.context.getResources().getDisplayMetrics().density;
  }

  private int px(float value) { return Math.round(value * dp); }

  static boolean canShow(Context context) { return Settings.canDrawOverlays(context); }

  void show() {
    // Calling show again is a no-op while the window exists or when overlay permission is missing.
    if (root != null || !canShow(context)) return;
    ThemeTokens.Palette palette = SentryTheme.tokens(context).palette;
    bg = palette.background;
    surface = palette.surfaceElevated;
    text = palette.textPrimary;
    muted = palette.textSecondary;
    accent = palette.accent;

    root = new LinearLayout(context);
    root.setGravity(Gravity.CENTER_VERTICAL);

    bubble = new Bubble(context);
    bubble.setContentDescription("JNE Sentry: abrir controles");
    bar = new LinearLayout(context);
    bar.setOrientation(LinearLayout.VERTICAL);
    bar.setVisibility(View.GONE);
    bar.setPadding(px(10), px(8), px(10), px(8));
    GradientDrawable panel = new GradientDrawable();
    // Alpha 242 of 255 makes the panel about 95% opaque; the border uses alpha 34.
    panel.setColor(withAlpha(bg, 242));
    panel.setCornerRadius(px(22));
    panel.setStroke(px(1), withAlpha(text, 34));
    bar.setBackground(panel);

    LinearLayout row = new LinearLayout(context);
    // Tiles are built in a fixed order at 84×96 dp each, so build must run here, after the colors
    // above are set and before refresh calls set on them.
    for (Item item : new Item[] { dash, sentinel, recordings, all }) {
      item.build();
      row.addView(item.view, new LinearLayout.LayoutParams(px(84), px(96)));
    }
    bar.addView(row);
    feedback = new TextView(context);
    feedback.setTextColor(muted);
    feedback.setTextSize(13);
    feedback.setGravity(Gravity.CENTER);
    feedback.setPadding(0, px(4), 0, 0);
    // MATCH_PARENT makes the feedback line span the tile row.
    bar.addView(feedback, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    int[] saved = savedPosition();
    // NOT_FOCUSABLE keeps input focus with the app underneath, NOT_TOUCH_MODAL passes touches
    // outside the window through, and WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE so
    // the panel can collapse.
    params = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        PixelFormat.TRANSLUCENT);
    // TOP|START makes x and y offsets from the top-left corner, matching the stored coordinates
    // and FloatingPolicy.clamp.
    params.gravity = Gravity.TOP | Gravity.START;
    params.x = saved[0];
    params.y = saved[1];
    // Must follow the position assignment, because dockedRight reads params.x to choose the child
    // order.
    layoutChildren();
    root.setOnTouchListener((view, event) -> {
      if (event.getAction() == MotionEvent.ACTION_OUTSIDE) collapse();
      // Returning false leaves the touch to the child views.
      return false;
    });
    try {
      wm.addView(root, params);
    } catch (RuntimeException ignored) {
      // Resetting root keeps refresh a no-op and lets a later show build everything again.
      root = null;
      return;
    }
    handler.post(tick);
  }

  void hide() {
    handler.removeCallbacksAndMessages(null);
    if (bubble != null) bubble.stop();
    if (root != null) {
      try { wm.removeView(root); } catch (RuntimeException ignored) { }
    }
    root = null;
    // The next show builds the panel hidden, so the first tap opens it.
    expanded = false;
  }

  /**
   * Removes the stored coordinates so savedPosition falls back to the default corner; the live
   * window moves only if it is showing.
   */
  void resetPosition() {
    prefs.edit().remove("floating_x").remove("floating_y").apply();
    if (root != null) {
      int[] def = savedPosition();
      params.x = def[0];
      params.y = def[1];
      layoutChildren();
      wm.updateViewLayout(root, params);
    }
  }

  private int[] savedPosition() {
    // With MARGIN_DP 24 at density 2 the default is (48, 48) px.
    int[] def = FloatingPolicy.defaultPosition(px(FloatingPolicy.MARGIN_DP));
    return new int[] { prefs.getInt("floating_x", def[0]), prefs.getInt("floating_y", def[1]) };
  }

  private boolean dockedRight() {
    // The window counts as docked right when its left edge lies past mid-screen; on a 1080 px wide
    // screen, x = 984 > 540 gives true.
    return params != null && params.x > context.getResources().getDisplayMetrics().widthPixels / 2;
  }

  /**
   * Views are re-added on every call. When docked right, the bar comes first so the panel opens
   * toward the screen center; otherwise it follows the bubble. The bubble slot is 82 dp tall, 18
   * dp more than the 64 dp circle, to leave room for the badge pill drawn below it.
   */
  private void layoutChildren() {
    root.removeAllViews();
    LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(px(FloatingPolicy.SIZE_DP), px(82));
    LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    barParams.setMargins(px(10), 0, px(10), 0);
    if (dockedRight()) {
      root.addView(bar, barParams);
      root.addView(bubble, bubbleParams);
    } else {
      root.addView(bubble, bubbleParams);
      root.addView(bar, barParams);
    }
  }

  private void toggle() {
    if (expanded) collapse(); else expand();
  }

  /**
   * Refreshes at once so the tiles are current before the next tick, and starts the auto-collapse
   * countdown.
   */
  private void expand() {
    expanded = true;
    bar.setVisibility(View.VISIBLE);
    feedback.setText("Segure 1 s para desligar a Sentinela ou tudo");
    refresh();
    scheduleCollapse();
    dockedRight();
  }

  /**
   * Works before show because it checks bar for null, and it drops any pending auto-collapse.
   */
  private void collapse() {
    expanded = false;
    if (bar != null) bar.setVisibility(View.GONE);
    handler.removeCallbacks(autoCollapse);
  }

  /**
   * Removing before posting restarts the COLLAPSE_MS countdown; every tile touch calls this, so
   * the panel stays open while in use.
   */
  private void scheduleCollapse() {
    handler.removeCallbacks(autoCollapse);
    handler.postDelayed(autoCollapse, FloatingPolicy.COLLAPSE_MS);
  }

  private void refresh() {
    if (root == null) return;
    boolean paused = prefs.getBoolean("capture_paused", false);
    // The dashcam shows as on by default because dashcam_auto defaults to true, while the Sentinel
    // defaults to off.
    boolean dashOn = prefs.getBoolean("dashcam_auto", true) || prefs.getBoolean("manual_dashcam", false);
    boolean sentinelOn = prefs.getBoolean("sentinel_auto", false) || prefs.getBoolean("monitoring", false);
    boolean recording = runtime.cameras.recording();
    String mode = "";
    // If the status call throws, mode stays empty and the labels fall back to the plain on states.
    try { mode = runtime.status().optString("captureMode"); } catch (RuntimeException ignored) { }
    Badge badge = FloatingPolicy.badge(recording, paused);
    bubble.setBadge(badge);

    // For example, with the dashcam on, mode DASHCAM and recording true, the label is "Gravando";
    // with mode SENTINEL it reads "Ligada".
    dash.set(dashOn, dashOn ? ("DASHCAM".equals(mode) && recording ? "Gravando" : "Ligada") : "Desligada");
    sentinel.set(sentinelOn, sentinelOn ? ("SENTINEL".equals(mode) ? "Vigiando" : "Pronta") : "Desligada");
    // The recordings tile is never marked on, so it keeps the neutral style and act never treats
    // it as a switch-off.
    recordings.set(false, "Abrir");
    all.set(!paused, paused ? "Pausado" : "Ativo");
  }

  private void act(Control control) {
    scheduleCollapse();
    // off is the switch-off command the tap would send, chosen from each tile's on flag set by the
    // last refresh. It is null when switching something on and for RECORDINGS.
    String off = control == Control.DASHCAM && dash.on ? "dashcam.stop"
        : control == Control.SENTINEL && sentinel.on ? "sentinel.disable"
        : control == Control.ALL && all.on ? "capture.pause" : null;
    // With the app lock enabled, the off command goes to the lock activity instead of the runtime,
    // and the panel closes.
    if (off != null && AppLock.enabled(context)) {
      try {
        context.startActivity(app.jne.sentry.LockActivity.floatAction(context, off));
        say("Digite a senha na tela");
      } catch (RuntimeException e) {
        say("Abra o Sentry para desligar");
      }
      collapse();
      // Re-reads state shortly afterwards instead of waiting up to a second for the tick.
      handler.postDelayed(this::refresh, 600);
      return;
    }
    // Each case flips the state relative to what the tile currently shows.
    switch (control) {
      case DASHCAM -> {
        boolean on = dash.on;
        runtime.command(on ? "dashcam.stop" : "dashcam.start");
        say(on ? "Dashcam desligada" : "Dashcam ligada ✓");
      }
      case SENTINEL -> {
        boolean on = sentinel.on;
        runtime.command(on ? "sentinel.disable" : "sentinel.enable");
        say(on ? "Sentinela desligada" : "Sentinela ligada ✓");
      }
      case RECORDINGS -> {
        // Tab extra 1 is passed to MainActivity. NEW_TASK is needed because the start comes from
        // the application context, not an activity.
        Intent open = new Intent(context, MainActivity.class)
            .putExtra("tab", 1)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(open);
        collapse();
      }
      case ALL -> {
        boolean active = all.on;
        runtime.command(active ? "capture.pause" : "capture.resume");
        say(active
            ? "Gravações pausadas · o Sentry continua conectado"
            : "Gravações retomadas ✓");
      }
    }
    handler.postDelayed(this::refresh, 600);
  }

  private void say(String message) {
    if (feedback != null) feedback.setText(message);
  }

  private static int withAlpha(int color, int alpha) {
    // Replaces the top byte; for example withAlpha(0xFF112233, 242) gives 0xF2112233. The alpha
    // argument must stay within 0 to 255.
    return (color & 0x00FFFFFF) | (alpha << 24);
  }

  /**
   * One tile. on holds the state last applied by set and drives both needsHold and act.
   */
  private final class Item {
    final Control control;
    LinearLayout view;
    TextView title;
    TextView state;
    boolean on;
    private ValueAnimator hold;
    private float holdProgress;

    Item(Control control) { this.control = control; }

    void build() {
      view = new LinearLayout(context) {
        @Override protected void dispatchDraw(Canvas canvas) {
          // Draws a translucent red fill rising from the bottom as the hold advances; at progress
          // 0.25 it covers the bottom quarter, drawn beneath the children.
          if (holdProgress > 0f) {
            Paint wipe = new Paint(Paint.ANTI_ALIAS_FLAG);
            wipe.setColor(withAlpha(0xFFE5484D, 85));
            canvas.drawRoundRect(0, getHeight() * (1f - holdProgress), getWidth(), getHeight(),
                px(16), px(16), wipe);
          }
          super.dispatchDraw(canvas);
        }
      };
      view.setOrientation(LinearLayout.VERTICAL);
      view.setGravity(Gravity.CENTER);
      view.setPadding(px(4), px(6), px(4), px(6));
      View icon = new View(context);
      SentryIcon.Kind kind = control == Control.DASHCAM ? SentryIcon.Kind.CAMERA
          : control == Control.SENTINEL ? SentryIcon.Kind.SHIELD
          : control == Control.RECORDINGS ? SentryIcon.Kind.FOLDER : SentryIcon.Kind.POWER;
      icon.setBackground(new SentryIcon(kind, text, px(26)));
      view.addView(icon, new LinearLayout.LayoutParams(px(26), px(26)));
      title = new TextView(context);
      title.setTextColor(text);
      title.setTextSize(14);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setGravity(Gravity.CENTER);
      title.setText(control == Control.DASHCAM ? "Dashcam"
          : control == Control.SENTINEL ? "Sentinela"
          : control == Control.RECORDINGS ? "Gravações" : "Geral");
      state = new TextView(context);
      state.setTextColor(muted);
      state.setTextSize(12);
      state.setGravity(Gravity.CENTER);
      view.addView(title);
      view.addView(state);

      // Consumes every event, so presses never fall through to the panel or the window.
      view.setOnTouchListener((target, event) -> {
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN -> {
            scheduleCollapse();
            // A hold is required only to turn off the Sentinel or everything; all other taps act
            // on ACTION_UP.
            if (FloatingPolicy.needsHold(control, on)) {
              say("Segure para desligar…");
              hold = ValueAnimator.ofFloat(0f, 1f);
              hold.setDuration(FloatingPolicy.HOLD_MS);
              hold.addUpdateListener(animation -> {
                holdProgress = (float) animation.getAnimatedValue();
                view.invalidate();
                // When the animation reaches 1, act fires while the finger is still down. The
                // later ACTION_UP then sees a complete fraction, cancels quietly and does not act
                // again.
                if (holdProgress >= 1f) {
                  holdProgress = 0f;
                  view.invalidate();
                  act(control);
                }
              });
              hold.start();
            }
            return true;
          }
          case MotionEvent.ACTION_UP -> {
            if (hold != null) {
              // Releasing before HOLD_MS leaves the fraction below 1, so nothing runs and a
              // reminder is shown instead.
              boolean complete = hold.getAnimatedFraction() >= 1f;
              hold.cancel();
              hold = null;
              holdProgress = 0f;
              view.invalidate();
              if (!complete) say("Segure 1 s para desligar");
            } else {
              act(control);
            }
            return true;
          }
          case MotionEvent.ACTION_CANCEL -> {
            // A cancelled gesture drops the hold and its wipe without acting.
            if (hold != null) {
              hold.cancel();
              hold = null;
              holdProgress = 0f;
              view.invalidate();
            }
            return true;
          }
          default -> { return true; }
        }
      });
    }

    void set(boolean active, String value) {
      on = active;
      state.setText(value);
      GradientDrawable shape = new GradientDrawable();
      shape.setCornerRadius(px(16));
      // Active tiles other than recordings get the accent color at alpha 0x33 with a 2 dp accent
      // stroke; the rest get the text color at alpha 0x10.
      int color = active && control != Control.RECORDINGS ? accent : text;
      shape.setColor(withAlpha(color, active && control != Control.RECORDINGS ? 0x33 : 0x10));
      if (active && control != Control.RECORDINGS) shape.setStroke(px(2), accent);
      view.setBackground(shape);
      view.setContentDescription(title.getText() + ": " + value);
    }
  }

  /**
   * Round status button that draws the badge state and turns a short touch into a panel toggle or
   * a longer one into a window drag.
   */
  private final class Bubble extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SentryIcon shield;
    private final SentryIcon pause;
    /**
     * setBadge returns early on an unchanged value, so the pulse animation restarts only when the
     * state changes.
     */
    private Badge badge = Badge.IDLE;
    private ValueAnimator anim;
    private float pulse = 1f;
    private int startX;
    private int startY;
    private float downX;
    private float downY;
    private boolean dragging;

    /**
     * Created in show after the colors are assigned, since the paints and icons capture them here.
     */
    Bubble(Context context) {
      super(context);
      fill.setColor(surface);
      ring.setStyle(Paint.Style.STROKE);
      ring.setStrokeWidth(px(3));
      red.setColor(0xFFE5484D);
      label.setColor(0xFFFFFFFF);
      label.setTextAlign(Paint.Align.CENTER);
      label.setTypeface(Typeface.DEFAULT_BOLD);
      label.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
          getResources().getDisplayMetrics()));
      shield = new SentryIcon(SentryIcon.Kind.SHIELD, accent, px(30));
      pause = new SentryIcon(SentryIcon.Kind.POWER, muted, px(26));
    }

    void setBadge(Badge value) {
      if (value == badge) return;
      badge = value;
      if (value == Badge.RECORDING) start(); else stop();
      setContentDescription(value == Badge.RECORDING
          ? "JNE Sentry gravando. Toque para abrir os controles"
          : value == Badge.PAUSED ? "JNE Sentry com gravações pausadas" : "JNE Sentry sem gravar");
      invalidate();
    }

    /**
     * Cancels any running pulse first, then swings the pulse factor between 1 and 0.35 over 900 ms
     * each way, reversing until stop.
     */
    void start() {
      stop();
      anim = ValueAnimator.ofFloat(1f, 0.35f);
      anim.setDuration(900);
      anim.setRepeatMode(ValueAnimator.REVERSE);
      anim.setRepeatCount(ValueAnimator.INFINITE);
      anim.addUpdateListener(animation -> {
        pulse = (float) animation.getAnimatedValue();
        invalidate();
      });
      anim.start();
    }

    void stop() {
      if (anim != null) anim.cancel();
      anim = null;
      pulse = 1f;
    }

    @Override protected void onDraw(Canvas canvas) {
      // Geometry is fixed to 64 dp and the circle is inset 3 dp so the 3 dp ring is not clipped;
      // at density 2 the size is 128 and the radius 58.
      float size = px(FloatingPolicy.SIZE_DP);
      float radius = size / 2f - px(3);
      float cx = size / 2f;
      float cy = size / 2f;
      fill.setAlpha(badge == Badge.IDLE ? 230 : 255);
      canvas.drawCircle(cx, cy, radius, fill);
      ring.setColor(badge == Badge.RECORDING ? red.getColor()
          : badge == Badge.PAUSED ? muted : withAlpha(text, 85));
      // The ring alpha follows the pulse while recording; a pulse of 0.35 gives Math.round(89.25)
      // = 89.
      ring.setAlpha(badge == Badge.RECORDING ? Math.round(pulse * 255) : 255);
      canvas.drawCircle(cx, cy, radius, ring);
      SentryIcon icon = badge == Badge.PAUSED ? pause : shield;
      // Only the shield is retinted on each draw; the pause icon keeps the muted color it was
      // given.
      shield.tint(badge == Badge.IDLE ? muted : accent);
      int iconSize = icon.getIntrinsicWidth();
      icon.setBounds(Math.round(cx - iconSize / 2f), Math.round(cy - iconSize / 2f),
          Math.round(cx + iconSize / 2f), Math.round(cy + iconSize / 2f));
      icon.draw(canvas);

      if (badge == Badge.RECORDING) {
        float badgeWidth = px(40);
        float badgeHeight = px(16);
        // The pill sits in the extra height below the circle: it starts 1 dp under it and is 16 dp
        // tall, ending at 81 dp of the 82 dp slot.
        float top = size + px(1);
        Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pill.setColor(0xE6000000);
        canvas.drawRoundRect(cx - badgeWidth / 2f, top, cx + badgeWidth / 2f, top + badgeHeight,
            badgeHeight / 2f, badgeHeight / 2f, pill);
        red.setAlpha(Math.round(pulse * 255));
        canvas.drawCircle(cx - badgeWidth / 2f + px(8), top + badgeHeight / 2f, px(3.5f), red);
        red.setAlpha(255);
        // Dividing the text size by 2.8 roughly centers the baseline vertically; "REC" is shifted
        // 4 dp right to clear the dot.
        canvas.drawText("REC", cx + px(4), top + badgeHeight / 2f + label.getTextSize() / 2.8f, label);
      } else if (badge == Badge.PAUSED) {
        Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pill.setColor(0xE6000000);
        float badgeWidth = px(52);
        float badgeHeight = px(16);
        float top = size + px(1);
        canvas.drawRoundRect(cx - badgeWidth / 2f, top, cx + badgeWidth / 2f, top + badgeHeight,
            badgeHeight / 2f, badgeHeight / 2f, pill);
        canvas.drawText("PAUSA", cx, top + badgeHeight / 2f + label.getTextSize() / 2.8f, label);
      }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN -> {
          // Raw screen coordinates are used because the view itself moves with the window during
          // the drag.
          downX = event.getRawX();
          downY = event.getRawY();
          // Offsets are measured from the start position on each move instead of adding small
          // steps, so rounding errors do not build up.
          startX = params.x;
          startY = params.y;
          dragging = false;
          return true;
        }
        case MotionEvent.ACTION_MOVE -> {
          float dx = event.getRawX() - downX;
          float dy = event.getRawY() - downY;
          // Once either axis passes the 12 px slop, dragging latches for the rest of the gesture;
          // dx = 5, dy = 13 starts a drag.
          if (dragging || !FloatingPolicy.isTap(dx, dy)) {
            dragging = true;
            // The panel closes when a drag starts, so only the bubble is moved.
            if (expanded) collapse();
            params.x = startX + Math.round(dx);
            params.y = startY + Math.round(dy);
            wm.updateViewLayout(root, params);
          }
          return true;
        }
        case MotionEvent.ACTION_UP -> {
          if (!dragging) {
            toggle();
          } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Snapping uses the 64 dp bubble size, not the window's full width, and the result is
            // saved only after a drag, never after a tap.
            int[] icon = FloatingPolicy.clamp(params.x, params.y, px(FloatingPolicy.SIZE_DP),
                metrics.widthPixels, metrics.heightPixels, px(FloatingPolicy.MARGIN_DP));
            params.x = icon[0];
            params.y = icon[1];
            prefs.edit().putInt("floating_x", icon[0]).putInt("floating_y", icon[1]).apply();
            // The docked side may have changed, so the children are reordered before the layout is
            // updated.
            layoutChildren();
            wm.updateViewLayout(root, params);
          }
          return true;
        }
        default -> { return true; }
      }
    }
  }
}
