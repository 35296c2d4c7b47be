/*
 * Builds and drives the main screen in code, with no layout files. It shows a five-tab shell
 * (home, dashcam, sentinel, settings, account) around a shared `AgentRuntime`, or an onboarding
 * view first when setup is not complete. `onCreate` either shows onboarding or calls `buildMain`,
 * which builds every panel once and keeps them stacked. `select` then shows one panel by index and
 * binds or unbinds the live camera preview. While resumed, the `update` runnable calls `render`
 * once a second. `render` pulls `runtime.status()` and shared preferences into every label, chip,
 * switch and pairing view. User actions go back to the agent as string commands through
 * `runtime.command` or as preference writes, and the next tick shows the result.
 */
package app.jne.sentry;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.jne.launcher.theme.ThemeTokens;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MainActivity extends SentryActivity {
  /**
   * The index into this array is the tab number used everywhere else: `select`, `panels`,
   * `navItems`, the icon `kinds` in `buildNav` and the `"tab"` intent extra all follow this order
   * (0 home, 1 dashcam, 2 sentinel, 3 settings, 4 account).
   */
  private static final String[] TABS = {"Início", "Dashcam", "Sentinela", "Configurações", "Conta"};
  /**
   * It is created with no looper argument, so it binds to the thread that constructs the activity;
   * the periodic `update` and the delayed `AutoStartSetup` calls therefore run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * `panels` and `navItems` are parallel lists indexed by tab number; `buildMain` clears them
   * before rebuilding so a second build never leaves stale entries.
   */
  private final List<View> panels = new ArrayList<>();
  private final List<TextView> navItems = new ArrayList<>();
  /**
   * Chip position equals the channel number sent in `camera.channel.N`, so `paintChannels` can
   * highlight by index.
   */
  private final List<TextView> channelChips = new ArrayList<>();
  /**
   * Chip position matches `SettingsPolicy.SEGMENT_OPTIONS`, which `paintSegments` indexes with the
   * same counter.
   */
  private final List<TextView> segmentChips = new ArrayList<>();
  private AgentRuntime runtime;
  private TextView chipAgent, chipCamera, chipSentinel, chipRemote;
  private TextView dashModeState, sentinelModeState;
  private TextView homePlan, homePlanSub, homeService, homeStorage, homeStorageSub;
  private TextView homeDashState, homeSentinelState;
  private TextView settingsDest, settingsFree;
  private Switch homeDash, homeSentinel;
  private TextView accountShortcut;
  private TextView liveStatus, liveEmpty;
  private Button recordButton;
  private FrameLayout liveBox;
  private TextureView liveView;
  private ImageView liveBitmap;
  private Switch dashSwitch, sentinelSwitch;
  private float dp;
  private TextView licenseLabel;
  private TextView pairCode, pairStatus;
  private ImageView qrImage;
  private Button pairButton, unpairButton;
  /**
   * True while a `Surface` from `liveView` is handed to `runtime.cameras`; it keeps attach and
   * detach paired however many lifecycle and tab events arrive.
   */
  private boolean previewAttached;
  private TextView lockNote;
  private LinearLayout lockButtons;
  private Button floatingPermission;
  private TextView floatingNote;
  private OnboardingView onboarding;
  /**
   * The pairing URL encoded most recently; `render` compares against it so the QR bitmap is
   * rebuilt only when the URL changes, not on every one-second tick.
   */
  private String lastQr = "";
  /**
   * Non-null only while registered: `onResume` creates it once, and `onPause` unregisters it and
   * resets it to null.
   */
  private BroadcastReceiver updateResult;
  private MediaLibraryPane dashLibrary, sentinelLibrary;

  /**
   * The dashcam counts as enabled if either flag is set; because `dashcam_auto` defaults to true,
   * a fresh install with no stored preferences reports it as enabled.
   */
  private boolean dashEnabled() {
    return getSharedPreferences("sentry", MODE_PRIVATE)
          .getBoolean("dashcam_auto", true)
        || getSharedPreferences("sentry", MODE_PRIVATE)
          .getBoolean("manual_dashcam", false);
  }

  /**
   * The sentinel counts as enabled if either `sentinel_auto` or `monitoring` is set; both default
   * to false, so it starts disabled.
   */
  private boolean sentinelEnabled() {
    return getSharedPreferences("sentry", MODE_PRIVATE)
          .getBoolean("sentinel_auto", false)
        || getSharedPreferences("sentry", MODE_PRIVATE)
          .getBoolean("monitoring", false);
  }

  /**
   * Index of the visible panel, written only by `select` and saved across recreation as
   * `sentryTab`.
   */
  private int tab;

  private Typeface body, title;
  /**
   * Set while `render` pushes stored state into the switches, so their change listeners do not
   * send that state back to the agent as a new command.
   */
  private boolean syncingSwitch;

  /**
   * Theme colors and fonts are set up before any view is built, because every builder helper reads
   * them.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Density in pixels per dp; `px` multiplies by it, so on a density of 2.0, `px(232)` gives 464
    // pixels.
    dp = getResources().getDisplayMetrics().density;
    // Palette values are copied into the inherited color fields that every helper such as `text`,
    // `chip` and `gradient` reads.
    ThemeTokens.Palette palette = SentryTheme.tokens(this).palette;
    BG = palette.background;
    SURFACE = palette.surface;
    SURFACE2 = palette.surfaceElevated;
    TEXT = palette.textPrimary;
    MUTED = palette.textSecondary;
    GOLD = palette.accent;
    OK = palette.positive;
    WARN = palette.warning;
    BAD = palette.critical;
    // The runtime belongs to the application object, so it outlives this activity and is the same
    // instance the service and other screens use.
    runtime = ((SentryApp) getApplication()).runtime();
    // If either font asset cannot be loaded, both typefaces fall back to the system sans-serif,
    // regular for body text and bold for titles.
    try {
      body = Typeface.createFromAsset(getAssets(), "fonts/Inter.ttf");
      title = Typeface.createFromAsset(getAssets(), "fonts/Sora.ttf");
    } catch (RuntimeException fallback) {
      body = Typeface.create("sans-serif", Typeface.NORMAL);
      title = Typeface.create("sans-serif", Typeface.BOLD);
    }
    // First run: only the onboarding view is shown and `onCreate` returns early, so none of the
    // main panels or their fields exist until the completion callback calls `buildMain`.
    if (!getSharedPreferences("sentry", MODE_PRIVATE)
        .getBoolean("onboarding_complete", false)) {
      // Keep the agent running during onboarding if it was enabled before.
      if (getSharedPreferences("sentry", MODE_PRIVATE)
          .getBoolean("agent_enabled", false)) {
        try {
          startForegroundService(new Intent(this, VehicleService.class));
        } catch (Exception ignored) {}
      }
      // After recreation during onboarding, the saved step resumes the flow where it was;
      // otherwise it starts at step 0.
      onboarding = new OnboardingView(this,
          savedInstanceState == null
              ? 0 : savedInstanceState.getInt("onboarding_step", 0),
          choice -> {
            // This callback is the only place that marks onboarding complete and stores the chosen
            // plan; after it runs, a restart takes the normal `buildMain` path.
            getSharedPreferences("sentry", MODE_PRIVATE).edit()
              .putBoolean("onboarding_complete", true)
              .putString("onboarding_plan_choice", choice)
              .apply();
            // Clearing `onboarding` tells `onResume`, `onNewIntent` and `onSaveInstanceState` that
            // the main screen is live.
            onboarding = null;
            buildMain(null);
            startAgent();
            // A `"premium"` choice opens the account tab (4) for pairing and subscription; any
            // other choice lands on home (0).
            select("premium".equals(choice) ? 4 : 0);
            // `onResume` skipped starting the render loop while onboarding was shown, so it is
            // started here once the views exist.
            handler.post(update);
          });
      setContentView(onboarding);
      return;
    }
    // The saved bundle carries the selected tab and the two media library states into the rebuilt
    // screen.
    buildMain(savedInstanceState);
    startAgent();
  }

  /**
   * Marks the agent as enabled and starts the foreground service, then asks for any missing
   * capture permissions. The failure of `startForegroundService` is swallowed, so the screen still
   * opens.
   */
  private void startAgent() {
    getSharedPreferences("sentry", MODE_PRIVATE).edit()
      .putBoolean("agent_enabled", true).apply();
    try {
      startForegroundService(new Intent(this, VehicleService.class));
    } catch (Exception ignored) {}
    // Only permissions not yet granted are requested. For example, if only location is missing,
    // the dialog asks for that one alone.
    List<String> need = new ArrayList<>();
    for (String permission : new String[] {
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE}) {
      if (checkSelfPermission(permission)
          != PackageManager.PERMISSION_GRANTED) need.add(permission);
    }
    // Both branches end in `AutoStartSetup.request`: right after the permission result when
    // something was missing, or 800 ms from now when everything was already granted.
    if (!need.isEmpty()) {
      requestPermissions(need.toArray(new String[0]), 21);
    } else {
      handler.postDelayed(() -> AutoStartSetup.request(this), 800);
    }
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions,
      int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // The request code 21 ties this result to the request made in `startAgent`; the follow-up runs
    // whatever the user answered.
    if (request == 21) {
      handler.postDelayed(() -> AutoStartSetup.request(this), 500);
    }
  }

  /**
   * Builds the whole tab shell again from scratch and replaces the content view. It is called once
   * per created activity, or from the onboarding callback.
   */
  private void buildMain(Bundle savedInstanceState) {
    panels.clear();
    navItems.clear();
    // Landscape or square screens put the navigation in a side column; portrait screens put it in
    // a scrolling top strip.
    boolean wide = getResources().getDisplayMetrics().widthPixels
        >= getResources().getDisplayMetrics().heightPixels;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    setContentView(root);
    // The navigation is a fixed 232 dp column when wide, and a full-width strip of natural height
    // otherwise.
    root.addView(buildNav(wide),
        wide ? new LinearLayout.LayoutParams(px(232), ViewGroup.LayoutParams.MATCH_PARENT)
             : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                 ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout main = new LinearLayout(this);
    main.setOrientation(LinearLayout.VERTICAL);
    main.setPadding(px(20), px(16), px(20), px(8));
    // With weight 1 and zero size on the main axis, the content area takes whatever space the
    // navigation leaves.
    root.addView(main,
        wide ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
             : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.addView(buildHeader(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The label is only a placeholder; `render` rewrites it every tick from the pairing and
    // license state.
    accountShortcut = text("Conta · Gratuito", 14, TEXT, true);
    accountShortcut.setMinHeight(px(52));
    accountShortcut.setGravity(Gravity.CENTER);
    accountShortcut.setPadding(px(14), 0, px(14), 0);
    accountShortcut.setBackground(gradient(new int[] {SURFACE, SURFACE}, 14, 0));
    accountShortcut.setOnClickListener(view -> select(4));
    accountShortcut.setContentDescription("Abrir conta, login e assinatura");
    top.addView(accountShortcut);
    main.addView(top);

    FrameLayout stack = new FrameLayout(this);
    main.addView(stack, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    // The array order must match `TABS`, because the loop below adds panels in this order and
    // `select` shows them by index.
    View[] built = {buildLive(), buildMode(false, savedInstanceState),
        buildMode(true, savedInstanceState), buildFeatures(), buildRemote()};
    for (int i = 0; i < built.length; i++) {
      View view = built[i];
      // The two mode panels hold a `MediaLibraryPane` with weight-based height, which needs a
      // bounded parent. They are added directly, while the other panels are wrapped in a
      // `ScrollView`.
      if (i == 1 || i == 2) {
        stack.addView(view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
      } else {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(view);
        stack.addView(scroll, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        panels.add(scroll);
        continue;
      }
      panels.add(view);
    }
    // On a fresh start the tab comes from the launching intent's `"tab"` extra; after recreation
    // it comes from the saved state. `select` sends out-of-range values to home.
    select(savedInstanceState == null
        ? getIntent().getIntExtra("tab", 0) : savedInstanceState.getInt("sentryTab", 0));
  }

  /**
   * Saves the tab, the onboarding step while onboarding is shown, and each library pane's own
   * bundle, which `buildMode` reads back under the same keys.
   */
  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putInt("sentryTab", tab);
    if (onboarding != null) out.putInt("onboarding_step", onboarding.step());
    if (dashLibrary != null) {
      Bundle state = new Bundle();
      dashLibrary.saveState(state);
      out.putBundle("dash_library", state);
    }
    if (sentinelLibrary != null) {
      Bundle state = new Bundle();
      sentinelLibrary.saveState(state);
      out.putBundle("sentinel_library", state);
    }
  }

  /**
   * Builds one navigation item per tab, each with an icon, and wraps the list in a vertical or
   * horizontal scroller to match the layout direction.
   */
  private View buildNav(boolean wide) {
    LinearLayout nav = new LinearLayout(this);
    nav.setOrientation(wide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    nav.setBackgroundColor(SURFACE);
    nav.setPadding(px(14), px(18), px(14), px(14));
    if (wide) {
      LinearLayout brand = new LinearLayout(this);
      brand.setGravity(Gravity.CENTER_VERTICAL);
      ImageView mark = new ImageView(this);
      mark.setImageResource(R.drawable.ic_jne_sentry);
      brand.addView(mark, new LinearLayout.LayoutParams(px(44), px(44)));
      LinearLayout names = new LinearLayout(this);
      names.setOrientation(LinearLayout.VERTICAL);
      names.setPadding(px(10), 0, 0, 0);
      names.addView(text("JNE Sentry", 15, TEXT, true));
      names.addView(text("0.4.0-beta.32", 11, MUTED, false));
      brand.addView(names);
      nav.addView(brand);
      nav.addView(space(18));
    }
    // The icon array has the same length and order as `TABS`; the loop indexes both with `i`.
    SentryIcon.Kind[] kinds = {
        SentryIcon.Kind.HOME, SentryIcon.Kind.CAMERA, SentryIcon.Kind.SHIELD,
        SentryIcon.Kind.SETTINGS, SentryIcon.Kind.ACCOUNT
    };
    for (int i = 0; i < TABS.length; i++) {
      final int index = i;
      TextView item = text(TABS[i], 16, MUTED, true);
      item.setGravity(Gravity.CENTER_VERTICAL);
      item.setPadding(px(16), 0, px(16), 0);
      item.setCompoundDrawablesRelative(
          new SentryIcon(kinds[i], MUTED, px(22)), null, null, null);
      item.setCompoundDrawablePadding(px(14));
      item.setFocusable(true);
      item.setContentDescription(TABS[i]);
      // `index` is a final copy of the loop counter, so each item's click listener captures its
      // own tab number.
      item.setOnClickListener(view -> select(index));
      LinearLayout.LayoutParams params = wide
          ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(56))
          : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(48));
      params.setMargins(0, px(3), wide ? 0 : px(6), px(3));
      nav.addView(item, params);
      navItems.add(item);
    }
    // In portrait the items sit in one row that may be wider than the screen, so they scroll
    // sideways; in the wide layout they stack in a vertical scroller.
    if (!wide) {
      HorizontalScrollView scroll = new HorizontalScrollView(this);
      scroll.setBackgroundColor(SURFACE);
      scroll.addView(nav);
      return scroll;
    }
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(SURFACE);
    scroll.addView(nav);
    return scroll;
  }

  /**
   * All four status chips are created so `render` can write to them, but only the agent and remote
   * chips are placed in the header row.
   */
  private View buildHeader() {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    chipAgent = chip();
    chipCamera = chip();
    chipSentinel = chip();
    chipRemote = chip();
    for (TextView chip : new TextView[]{chipAgent, chipRemote}) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, px(36));
      params.setMargins(0, 0, px(8), px(10));
      row.addView(chip, params);
    }
    HorizontalScrollView scroll = new HorizontalScrollView(this);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.addView(row);
    return scroll;
  }

  /**
   * Shows exactly one panel and gives its navigation item the accent background. It also ties the
   * live preview to the home tab being visible.
   */
  private void select(int index) {
    // Any index outside the built panels falls back to home; for example, an intent with tab 7
    // opens tab 0.
    if (index < 0 || index >= panels.size()) index = 0;
    tab = index;
    for (int i = 0; i < panels.size(); i++) {
      panels.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
    }
    for (int i = 0; i < navItems.size(); i++) {
      TextView item = navItems.get(i);
      boolean selected = i == index;
      item.setTextColor(selected ? SentryTheme.onAccent(GOLD) : MUTED);
      android.graphics.drawable.Drawable icon =
          item.getCompoundDrawablesRelative()[0];
      if (icon instanceof SentryIcon) {
        ((SentryIcon) icon).tint(selected ? SentryTheme.onAccent(GOLD) : MUTED);
      }
      // Keeps the accent's RGB and replaces its alpha with 0x33, about 20% opacity (51/255), for
      // the press ripple.
      android.content.res.ColorStateList ripple =
          android.content.res.ColorStateList.valueOf(
              (GOLD & 0x00FFFFFF) | 0x33000000);
      android.graphics.drawable.GradientDrawable active =
          gradient(new int[] {selected ? GOLD : SURFACE,
              selected ? GOLD : SURFACE}, 14, 0);
      item.setBackground(new android.graphics.drawable.RippleDrawable(
          ripple, active, null));
    }
    // The camera preview surface is bound only while home is shown and released when leaving it,
    // so other tabs do not keep a live preview running.
    if (index == 0) attachPreview(); else detachPreview();
  }

  /**
   * Builds the home panel: three quick-mode tiles, the live camera box with channel chips, and the
   * account and service tiles. Every value shown is filled in later by `render`.
   */
  private View buildLive() {
    LinearLayout p = panel();
    p.addView(heading("Seu carro, por perto",
        "Gravação, proteção e câmeras do seu carro em um só lugar."));

    LinearLayout tiles = new LinearLayout(this);

    // Quick toggles: the switch turns the mode on or off; the rest of the
    // card opens its screen.
    LinearLayout dash = tile(tiles, SentryIcon.Kind.CAMERA, "Dashcam",
        "Carro ligado · quatro câmeras", () -> select(1), 0);
    // `big` appends the summary value under the tile heading; `render` replaces its dash
    // placeholder each tick.
    homeDashState = big(dash);
    homeDash = toggle(dash, "Dashcam");

    LinearLayout sentinel = tile(tiles, SentryIcon.Kind.SHIELD, "Sentinela",
        "Carro desligado · só eventos", () -> select(2), px(14));
    homeSentinelState = big(sentinel);
    homeSentinel = toggle(sentinel, "Sentinela");

    // The storage tile has no switch; its summary and a second muted line show the segment length
    // and destination.
    LinearLayout store = tile(tiles, SentryIcon.Kind.FOLDER, "Gravações",
        "Duração e pasta de destino", () -> select(3), px(14));
    homeStorage = big(store);
    homeStorageSub = text("", 14, MUTED, false);
    store.addView(homeStorageSub);
    p.addView(tiles);
    // The switches turn the mode on or off through agent commands. `syncingSwitch` blocks the echo
    // when `render` sets them from stored state.
    homeDash.setOnCheckedChangeListener((b, on) -> {
      if (!syncingSwitch) {
        runtime.command(on ? "dashcam.start" : "dashcam.stop");
      }
    });
    homeSentinel.setOnCheckedChangeListener((b, on) -> {
      if (!syncingSwitch) {
        runtime.command(on ? "sentinel.enable" : "sentinel.disable");
      }
    });

    LinearLayout row = new LinearLayout(this);
    row.setPadding(0, px(14), 0, 0);

    LinearLayout live = new LinearLayout(this);
    live.setOrientation(LinearLayout.VERTICAL);
    live.setPadding(px(16), px(14), px(16), px(14));
    // A solid surface color with a 1 px low-alpha outline, the same card style that `card` and
    // `tile` use.
    live.setBackground(gradient(new int[]{SURFACE, SURFACE}, 20, 0x1AE7EAED));

    LinearLayout liveHead = new LinearLayout(this);
    liveHead.setGravity(Gravity.CENTER_VERTICAL);
    ImageView liveIcon = new ImageView(this);
    liveIcon.setImageDrawable(
        new SentryIcon(SentryIcon.Kind.LIVE, GOLD, px(22)));
    liveHead.addView(liveIcon,
        new LinearLayout.LayoutParams(px(22), px(22)));
    TextView liveTitle = text("Câmeras ao vivo", 18, TEXT, true);
    liveTitle.setPadding(px(10), 0, 0, 0);
    liveHead.addView(liveTitle, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    liveStatus = text("", 13, MUTED, false);
    liveHead.addView(liveStatus);
    live.addView(liveHead);

    liveBox = new FrameLayout(this);
    liveBox.setBackground(gradient(new int[]{0xFF000000, 0xFF000000}, 16, 0));
    liveView = new TextureView(this);
    // The surface lifecycle drives the preview binding: bind when the texture exists and home is
    // shown, report size changes, and unbind before the texture goes away.
    liveView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture surface,
          int width, int height) {
        // The texture can become available after `select(0)` has already run; `attachPreview`
        // would have returned early then, so it is retried here.
        if (tab == 0) attachPreview();
      }

      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
          int width, int height) {
        runtime.cameras.previewSize(width, height);
      }

      // Returning true lets the `TextureView` release the `SurfaceTexture` itself once the preview
      // has been unbound.
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        detachPreview();
        return true;
      }

      // The placeholder is hidden on the first frame drawn into the texture; the visibility check
      // keeps later frames from doing any work.
      @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (liveEmpty.getVisibility() == View.VISIBLE) {
          liveEmpty.setVisibility(View.GONE);
        }
      }
    });
    liveBox.addView(liveView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    liveBitmap = new ImageView(this);
    liveBitmap.setScaleType(ImageView.ScaleType.FIT_CENTER);
    liveBitmap.setVisibility(View.GONE);
    liveBox.addView(liveBitmap, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // Drawn on top of the texture and the bitmap until a frame arrives or `render` installs a
    // bitmap preview.
    liveEmpty = text("Aguardando imagem da câmera…", 15, 0xFFFFFFFF, false);
    liveEmpty.setGravity(Gravity.CENTER);
    liveBox.addView(liveEmpty, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, px(300));
    boxParams.setMargins(0, px(10), 0, 0);
    live.addView(liveBox, boxParams);
    // Each relayout of the box recomputes its height from its new width.
    liveBox.addOnLayoutChangeListener(
        (f, l, t, r, b, ol, ot, or, ob) -> sizeLive());

    LinearLayout chips = new LinearLayout(this);
    String[] labels = {"Todas (360°)", "Frente", "Trás", "Esquerda", "Direita"};
    // Only the first label is used as written; chips 1 to 4 read as numbered cameras, and chip
    // index doubles as the channel number.
    for (int i = 0; i < labels.length; i++) {
      final int ch = i;
      TextView chip = chip();
      chip.setText(i == 0 ? labels[0] : ("Câmera " + i));
      chip.setContentDescription("Mostrar "
          + (i == 0 ? "as quatro câmeras" : "a câmera " + i));
      // The command goes to the agent, and the chip highlight changes at once rather than waiting
      // for the next status tick.
      chip.setOnClickListener(v -> {
        runtime.command("camera.channel." + ch);
        paintChannels(ch);
        // The box is resized again after 300 ms to follow the channel change.
        handler.postDelayed(this::sizeLive, 300);
      });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, px(48));
      params.setMargins(0, px(12), px(8), 0);
      chips.addView(chip, params);
      channelChips.add(chip);
    }
    HorizontalScrollView channelScroll = new HorizontalScrollView(this);
    channelScroll.setHorizontalScrollBarEnabled(false);
    channelScroll.addView(chips);
    live.addView(channelScroll);

    // Hidden record button; render() keeps it gone.
    LinearLayout hidden = new LinearLayout(this);
    // It sends stop when the cameras report recording and start otherwise, so the same button
    // toggles.
    recordButton = button(hidden, "Gravar Dashcam",
        () -> runtime.command(runtime.cameras.recording()
            ? "dashcam.stop" : "dashcam.start"), true);
    hidden.setVisibility(View.GONE);
    live.addView(hidden);
    // With weights 2.1 and 1, the live card gets about 68% of the row (2.1 / 3.1) and the side
    // column the rest.
    row.addView(live, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 2.1f));

    LinearLayout side = new LinearLayout(this);
    side.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    sideParams.setMargins(px(14), 0, 0, 0);
    row.addView(side, sideParams);

    LinearLayout account = tile(side, SentryIcon.Kind.ACCOUNT,
        "Conta e plano", "JNE App no celular", () -> select(4), 0);
    homePlan = big(account);
    homePlanSub = text("", 14, MUTED, false);
    account.addView(homePlanSub);

    LinearLayout service = tile(side, SentryIcon.Kind.POWER,
        "Serviço do Sentry", "Fica ligado em segundo plano",
        () -> startActivity(new Intent(this, SetupActivity.class)), 0);
    ((LinearLayout.LayoutParams) service.getLayoutParams())
        .setMargins(0, px(14), 0, 0);
    homeService = big(service);
    service.addView(text("Toque para conferir instalação e permissões.",
        14, MUTED, false));
    p.addView(row);
    // The highlight starts from the stored channel, which defaults to 0 (all cameras).
    paintChannels(getSharedPreferences("sentry", MODE_PRIVATE).getInt("oem_channel", 0));
    return p;
  }

  /** Tappable status card with a thematic icon and a larger summary row. */
  private LinearLayout tile(LinearLayout parent, SentryIcon.Kind kind,
      String heading, String summary, Runnable open, int marginStart) {
    // The ripple uses the accent at alpha 0x22 over the normal card shape, so a press stays
    // visible on the surface color.
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(px(18), px(16), px(18), px(16));
    card.setBackground(new android.graphics.drawable.RippleDrawable(
        android.content.res.ColorStateList.valueOf((GOLD & 0x00FFFFFF) | 0x22000000),
        gradient(new int[] {SURFACE, SURFACE}, 20, 0x1AE7EAED), null));
    card.setOnClickListener(view -> open.run());
    card.setContentDescription(heading + ". " + summary);

    LinearLayout head = new LinearLayout(this);
    head.setGravity(Gravity.CENTER_VERTICAL);
    ImageView icon = new ImageView(this);
    icon.setImageDrawable(new SentryIcon(kind, GOLD, px(24)));
    icon.setPadding(px(10), px(10), px(10), px(10));
    icon.setBackground(gradient(new int[]{(GOLD & 0x00FFFFFF) | 0x26000000,
        (GOLD & 0x00FFFFFF) | 0x26000000}, 14, 0));
    head.addView(icon, new LinearLayout.LayoutParams(px(44), px(44)));
    LinearLayout names = new LinearLayout(this);
    names.setOrientation(LinearLayout.VERTICAL);
    names.setPadding(px(12), 0, 0, 0);
    names.addView(text(heading, 18, TEXT, true));
    names.addView(text(summary, 13, MUTED, false));
    head.addView(names, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    card.addView(head);

    // Size depends on the parent: in a vertical column the card fills the width; in a horizontal
    // row it gets weight 1, so the three home tiles share the row equally.
    LinearLayout.LayoutParams params = parent.getOrientation()
        == LinearLayout.VERTICAL
        ? new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        : new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.MATCH_PARENT, 1);
    params.setMarginStart(marginStart);
    parent.addView(card, params);
    return card;
  }

  /** Big summary value under a tile heading. */
  private TextView big(LinearLayout tile) {
    // The em dash stays visible until the first `render` tick.
    TextView v = text("—", 20, TEXT, true);
    v.setPadding(px(2), px(12), px(2), px(2));
    tile.addView(v);
    return v;
  }

  /** On/off switch with state-aware colors, appended under a tile head. */
  private Switch toggle(LinearLayout tile, String which) {
    Switch sw = new Switch(this);
    sw.setText("Ligada");
    sw.setTextColor(TEXT);
    sw.setTextSize(16);
    sw.setTypeface(body, Typeface.BOLD);
    sw.setMinHeight(px(56));
    sw.setContentDescription("Ligar ou desligar a " + which);
    // Explicit colors for the checked and unchecked states.
    int[][] states = {new int[]{android.R.attr.state_checked}, new int[]{}};
    // A `ColorStateList` takes the first state set that matches; the empty set matches everything,
    // so it covers the unchecked case.
    sw.setThumbTintList(new android.content.res.ColorStateList(states,
        new int[]{GOLD, 0xFFB8BCC4}));
    sw.setTrackTintList(new android.content.res.ColorStateList(states,
        new int[]{(GOLD & 0x00FFFFFF) | 0x66000000, 0x55808690}));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, px(6), 0, 0);
    tile.addView(sw, params);
    return sw;
  }

  /** Height = width / aspect of the active channel, capped to the screen. */
  private void sizeLive() {
    // Before the first layout the width is 0, and the height math would collapse the box; it waits
    // for the layout-change callback instead.
    if (liveBox == null || liveBox.getWidth() == 0) return;
    int channel = getSharedPreferences("sentry", MODE_PRIVATE).getInt("oem_channel", 0);
    float aspect = channel == 0 ? 16f / 9f : 16f / 9f;
    int width = liveBox.getWidth();
    // Worked example: a box 1600 px wide gives 1600 / (16/9) = 900 px tall.
    int height = Math.round(width / aspect);
    // The cap is 42% of the display height. On a 1200 px display it is 504, so the 900 px example
    // above is cut to 504.
    int cap = Math.round(getResources().getDisplayMetrics().heightPixels * 0.42f);
    if (height > cap) height = cap;
    ViewGroup.LayoutParams lp = liveBox.getLayoutParams();
    // `setLayoutParams` triggers another layout and so another call here; skipping equal heights
    // ends that loop.
    if (lp.height != height) {
      lp.height = height;
      liveBox.setLayoutParams(lp);
    }
  }

  /**
   * Only the chip at position `selected` gets the accent fill and contrasting text. A value
   * outside 0–4 leaves every chip unselected.
   */
  private void paintChannels(int selected) {
    for (int i = 0; i < channelChips.size(); i++) {
      TextView chip = channelChips.get(i);
      boolean on = i == selected;
      chip.setTextColor(on ? SentryTheme.onAccent(GOLD) : TEXT);
      chip.setBackground(on
          ? gradient(new int[] {GOLD, GOLD}, 22, 0)
          : gradient(new int[] {SURFACE2, SURFACE2}, 22, 0x22E7EAED));
    }
  }

  /** Bind a preview surface to the capture session (BYD/OEM only). */
  private void attachPreview() {
    // Binding needs a free slot, a built and available texture, and the `"OEM"` camera source. Any
    // other source is shown as bitmaps by `render`.
    if (previewAttached || liveView == null || !liveView.isAvailable()) return;
    if (!"OEM".equals(runtime.cameraSource())) return;
    // The flag is set before the call, so a re-entrant surface callback cannot bind a second
    // `Surface`.
    previewAttached = true;
    runtime.cameras.attachPreview(new Surface(liveView.getSurfaceTexture()),
        liveView.getWidth(), liveView.getHeight());
  }

  /**
   * Calling it again without a binding does nothing, so `onPause`, tab changes and texture
   * destruction can all call it.
   */
  private void detachPreview() {
    if (!previewAttached) return;
    previewAttached = false;
    runtime.cameras.detachPreview();
  }

  /**
   * Builds the account panel: an update check, plan and license actions, the pairing QR with its
   * code and status, and the pairing steps. `render` fills in the pairing views.
   */
  private View buildRemote() {
    LinearLayout p = panel();
    p.addView(heading("Conta e assinatura",
        "Seu vínculo com o JNE App, em um lugar seguro."));

    LinearLayout updates = card(p);
    updates.addView(text("Atualizações", 20, TEXT, true));
    updates.addView(text("JNE Sentry 0.4.0-beta.32", 17, TEXT, true));
    updates.addView(text("A central confere sozinha a cada poucas horas. Para conferir agora, toque abaixo.",
        16, MUTED, false));
    // `SentryUpdate.request` returns whether an update check could be started; the toast tells the
    // user which case happened.
    button(updates, "Procurar atualização", () -> toast(
        SentryUpdate.request(this)
            ? "Procurando a versão mais recente…"
            : "Atualize o JNE Start para atualizar o Sentry por aqui."), true);

    LinearLayout plan = card(p);
    plan.addView(text("Seu plano", 20, TEXT, true));
    licenseLabel = text("Gratuito · gravação e galeria na central", 17, TEXT, true);
    plan.addView(licenseLabel);
    plan.addView(text(
        "Na central é tudo gratuito. Ao vivo, gravações e localização pelo celular fazem parte do plano JNE Sentry.",
        16, MUTED, false));
    // Starting pairing here means the QR and code appear on this panel within the next status
    // ticks.
    button(plan, "Assinar ou gerenciar o plano JNE Sentry", () -> {
      runtime.remote.startPairing();
      Toast.makeText(this,
          "Vincule a conta pelo JNE App. A assinatura fica em assinaturas.example › Meu Carro › Plano.",
          Toast.LENGTH_LONG).show();
    }, true);
    button(plan, "Verificar assinatura",
        () -> runtime.command("license.check"), false);

    LinearLayout card = card(p);
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    qrImage = new ImageView(this);
    qrImage.setBackgroundColor(0xFFFFFFFF);
    qrImage.setPadding(px(10), px(10), px(10), px(10));
    // Hidden until `render` sees a `PAIRING` status with a URL.
    qrImage.setVisibility(View.GONE);
    row.addView(qrImage, new LinearLayout.LayoutParams(px(240), px(240)));
    LinearLayout texts = new LinearLayout(this);
    texts.setOrientation(LinearLayout.VERTICAL);
    texts.setPadding(px(20), 0, 0, 0);
    pairCode = text("", 34, GOLD, true);
    texts.addView(pairCode);
    pairStatus = text("Conferindo pareamento…", 16, TEXT, false);
    texts.addView(pairStatus);
    row.addView(texts, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    card.addView(row);
    LinearLayout buttons = new LinearLayout(this);
    pairButton = button(buttons, "Parear com o Meu Carro",
        () -> runtime.remote.startPairing(), true);
    unpairButton = button(buttons, "Desfazer pareamento", this::confirmUnpair, false);
    // The pairing buttons sit directly in the panel under the card, and `render` toggles their
    // visibility from the remote status.
    p.addView(buttons);
    LinearLayout how = card(p);
    how.addView(text("Como parear", 18, TEXT, true));
    how.addView(text(
        "1. Toque em Parear com o Meu Carro.\n"
        + "2. No celular, abra JNE App › Meu Carro › Ler QR da central e aponte para o QR (ou digite o código).\n"
        + "3. Confirme com a sua conta. Pronto: o Sentry aparece no Meu Carro.",
        15, MUTED, false));
    return p;
  }
  /**
   * Unpairing only happens after the user confirms; cancel closes the dialog and sends nothing.
   */
  private void confirmUnpair() {
    new AlertDialog.Builder(this)
        .setTitle("Desfazer pareamento?")
        .setMessage("O Meu Carro deixa de controlar este Sentry. Você pode parear de novo depois.")
        .setPositiveButton("Desfazer", (dialog, which) -> runtime.remote.unpair())
        .setNegativeButton("Cancelar", null)
        .show();
  }

  /**
   * Renders `text` as a square black-and-white QR bitmap of `size` pixels. It returns null if
   * encoding fails, and the caller then keeps the previous image.
   */
  private static Bitmap qr(String text, int size) {
    try {
      Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
      // A quiet zone of one module instead of the library default, so the code fills more of the
      // 240 dp image view.
      hints.put(EncodeHintType.MARGIN, 1);
      BitMatrix matrix = new QRCodeWriter().encode(
          text, BarcodeFormat.QR_CODE, size, size, hints);
      // One `setPixel` per module cell; at the size 480 used by `render`, that is 230,400 calls,
      // which is why `render` caches by URL.
      Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
      for (int y = 0; y < size; y++) {
        for (int x = 0; x < size; x++) {
          bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
      }
      return bitmap;
    } catch (Exception failed) {
      return null;
    }
  }

  /**
   * Builds the settings panel as a two-column grid of section cards: clip length, save location,
   * sentinel, app lock, service setup and the floating button.
   */
  private View buildFeatures() {
    LinearLayout p = panel();
    p.addView(heading("Configurações", "Seus dois modos, ajustados do seu jeito."));

    LinearLayout grid = new LinearLayout(this);
    LinearLayout colA = new LinearLayout(this);
    colA.setOrientation(LinearLayout.VERTICAL);
    LinearLayout colB = new LinearLayout(this);
    colB.setOrientation(LinearLayout.VERTICAL);
    grid.addView(colA, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams colBParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    colBParams.setMargins(px(14), 0, 0, 0);
    grid.addView(colB, colBParams);
    p.addView(grid);

    // Recording length of each dashcam clip.
    LinearLayout rec = section(colA, SentryIcon.Kind.CLOCK,
        "Duração de cada vídeo",
        "Vídeos curtos baixam mais rápido no celular.");
    LinearLayout seg = new LinearLayout(this);
    String[] names = {"1 minuto", "2 minutos", "3 minutos"};
    for (int i = 0; i < names.length; i++) {
      // Chip `i` maps to `SEGMENT_OPTIONS[i]`, so that array needs at least as many entries as
      // `names`.
      final int seconds = SettingsPolicy.SEGMENT_OPTIONS[i];
      TextView chip = chip();
      chip.setText(names[i]);
      chip.setTextSize(16);
      chip.setContentDescription("Vídeos de " + names[i]);
      chip.setOnClickListener(v -> {
        getSharedPreferences("sentry", MODE_PRIVATE).edit()
            .putInt("dashcam_segment_s", seconds).apply();
        paintSegments();
        // The toast shows whole minutes; for example, 120 s gives "2 min". The new length applies
        // from the next segment.
        toast("Vídeos de " + (seconds / 60)
            + " min a partir do próximo trecho.");
      });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          0, px(56), 1);
      if (i > 0) params.setMargins(px(8), 0, 0, 0);
      seg.addView(chip, params);
      segmentChips.add(chip);
    }
    LinearLayout.LayoutParams segParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    segParams.setMargins(0, px(10), 0, px(4));
    rec.addView(seg, segParams);
    rec.addView(text("Padrão: 1 minuto. Vale para a Dashcam; a Sentinela grava só o evento.",
        13, MUTED, false));
    // The same settings activity serves both modes; the `"section"` extra selects the dashcam part
    // here and the sentinel part below.
    button(rec, "Imagem, áudio e qualidade",
        () -> startActivity(new Intent(this, CameraSettingsActivity.class)
          .putExtra("section", "dashcam")), false);

    LinearLayout where = section(colB, SentryIcon.Kind.FOLDER,
        "Onde salvar", "Pasta padrão ou uma pasta sua na memória da central.");
    settingsDest = text("", 18, TEXT, true);
    where.addView(settingsDest);
    settingsFree = text("", 14, MUTED, false);
    where.addView(settingsFree);
    LinearLayout wb = new LinearLayout(this);
    button(wb, "Escolher pasta",
        () -> startActivity(new Intent(this, FolderPickerActivity.class)), true);
    button(wb, "Espaço e limite",
        () -> startActivity(new Intent(this, StorageActivity.class)), false);
    where.addView(wb);

    LinearLayout sen = section(colA, SentryIcon.Kind.SHIELD,
        "Sentinela · carro desligado", "Vídeos só de eventos, com segundos antes e depois.");
    button(sen, "Janela dos eventos e bateria",
        () -> startActivity(new Intent(this, SentinelSettingsActivity.class)), false);
    button(sen, "Movimento e áreas a ignorar",
        () -> startActivity(new Intent(this, CameraSettingsActivity.class)
          .putExtra("section", "sentinel")), false);

    // Opt-in app lock; paintLock() fills in the status and actions.
    LinearLayout lk = section(colA, SentryIcon.Kind.SHIELD,
        "Senha do app", "Opcional. Pede a senha para abrir o Sentry; as câmeras continuam gravando.");
    lockNote = text("", 15, MUTED, false);
    lk.addView(lockNote);
    lockButtons = new LinearLayout(this);
    lk.addView(lockButtons);
    // Filled now and again on every `onResume`, so the card reflects a password change made in the
    // lock screen.
    paintLock();

    LinearLayout sup = section(colB, SentryIcon.Kind.POWER,
        "Central e permissões", "Serviço permanente, câmeras, microfone e localização.");
    button(sup, "Conferir instalação",
        () -> startActivity(new Intent(this, SetupActivity.class)), false);

    LinearLayout fl = section(colB, SentryIcon.Kind.SHIELD,
        "Botão flutuante", "Atalho do Sentry por cima de qualquer tela: Dashcam, Sentinela, Gravações e pausar tudo.");
    // The switch only stores the preference; `paintFloating` then explains whether the overlay can
    // actually be shown.
    Switch enable = new Switch(this);
    enable.setText("Mostrar o botão na tela");
    enable.setTextColor(TEXT);
    enable.setTextSize(16);
    enable.setTypeface(body, Typeface.BOLD);
    enable.setMinHeight(px(56));
    enable.setChecked(getSharedPreferences("sentry", MODE_PRIVATE)
        .getBoolean("floating_button", false));
    enable.setOnCheckedChangeListener((v, on) -> {
      getSharedPreferences("sentry", MODE_PRIVATE).edit()
          .putBoolean("floating_button", on).apply();
      paintFloating();
    });
    fl.addView(enable);
    floatingNote = text("", 13, MUTED, false);
    fl.addView(floatingNote);
    LinearLayout fb = new LinearLayout(this);
    // It stores the current time, so every tap writes a new value to `floating_reset`, even on
    // repeated taps.
    button(fb, "Voltar ao canto", () -> {
      getSharedPreferences("sentry", MODE_PRIVATE).edit()
          .putLong("floating_reset", System.currentTimeMillis()).apply();
      toast("O botão voltou ao canto superior esquerdo.");
    }, false);
    // Opens the system overlay-permission screen for this package. If the device has no such
    // screen, a toast points to another way.
    floatingPermission = button(fb, "Liberar permissão", () -> {
      try {
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName())));
      } catch (Exception unavailable) {
        toast("Abra o JNE Start para liberar o botão.");
      }
    }, true);
    fl.addView(fb);
    // Both paints run once here so the chips and note are correct before the first `render` tick.
    paintFloating();
    paintSegments();

    return p;
  }

  /** Card with a thematic icon next to its title — the Settings grid. */
  private LinearLayout section(LinearLayout col, SentryIcon.Kind kind,
      String heading, String summary) {
    LinearLayout card = card(col);
    LinearLayout head = new LinearLayout(this);
    head.setGravity(Gravity.CENTER_VERTICAL);
    ImageView icon = new ImageView(this);
    icon.setImageDrawable(new SentryIcon(kind, GOLD, px(24)));
    icon.setPadding(px(10), px(10), px(10), px(10));
    icon.setBackground(gradient(new int[] {(GOLD & 0x00FFFFFF) | 0x26000000,
        (GOLD & 0x00FFFFFF) | 0x26000000}, 14, 0));
    head.addView(icon, new LinearLayout.LayoutParams(px(44), px(44)));
    LinearLayout names = new LinearLayout(this);
    names.setOrientation(LinearLayout.VERTICAL);
    names.setPadding(px(12), 0, 0, 0);
    names.addView(text(heading, 19, TEXT, true));
    names.addView(text(summary, 14, MUTED, false));
    head.addView(names, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    card.addView(head);
    return card;
  }


  /**
   * Three cases from two inputs: off; on with overlay permission; on without it. The permission
   * button shows whenever permission is missing, whether or not the switch is on.
   */
  private void paintFloating() {
    // `render` calls this every tick; the guard covers any call made before the settings panel
    // exists.
    if (floatingNote == null) return;
    boolean ok = FloatingControl.canShow(this);
    boolean on = getSharedPreferences("sentry", MODE_PRIVATE)
        .getBoolean("floating_button", false);
    floatingNote.setText(!on
        ? "Desligado."
        : ok
            ? "Ligado. Arraste o botão para onde quiser; ele gruda na borda."
            : "Falta a permissão para aparecer por cima das outras telas."
              + " Toque em Liberar permissão ou atualize o JNE Start, que"
              + " libera sozinho.");
    floatingPermission.setVisibility(ok ? View.GONE : View.VISIBLE);
  }

  /** Paint the segment chips from the stored length. */
  private void paintSegments() {
    // The stored value goes through `SettingsPolicy.segmentSeconds` before matching, and a missing
    // value defaults to 60 s.
    int current = SettingsPolicy.segmentSeconds(getSharedPreferences(
        "sentry", MODE_PRIVATE).getInt("dashcam_segment_s", 60));
    for (int i = 0; i < segmentChips.size(); i++) {
      TextView chip = segmentChips.get(i);
      // If the normalized value matches no option, no chip is highlighted.
      boolean on = SettingsPolicy.SEGMENT_OPTIONS[i] == current;
      chip.setTextColor(on ? SentryTheme.onAccent(GOLD) : TEXT);
      chip.setBackground(on
          ? gradient(new int[] {GOLD, GOLD}, 14, 0)
          : gradient(new int[] {SURFACE2, SURFACE2}, 14, 0x22E7EAED));
      chip.setSelected(on);
    }
  }

  /**
   * Builds the dashcam or sentinel screen: a header with an enable switch and a settings shortcut,
   * a status line, and a `MediaLibraryPane` that fills the remaining height.
   */
  private View buildMode(boolean sentinel, Bundle savedState) {
    LinearLayout p = panel();
    String name = sentinel ? "Sentinela" : "Dashcam";
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.addView(heading(name, sentinel
        ? "Eventos com o carro desligado."
        : "Seus trajetos nas quatro câmeras."),
        new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Switch mode = new Switch(this);
    mode.setText("Habilitada");
    mode.setTextColor(TEXT);
    mode.setTextSize(16);
    mode.setMinHeight(px(56));
    mode.setPadding(px(8), 0, px(12), 0);
    // The initial state comes from the same preference rule `render` uses, so the switch does not
    // flip on the first tick.
    mode.setChecked(sentinel ? sentinelEnabled() : dashEnabled());
    mode.setContentDescription("Habilitar " + name);
    bar.addView(mode);
    Button gear = button(bar, "Ajustes",
        () -> select(3), false);
    gear.setCompoundDrawablesWithIntrinsicBounds(
        android.R.drawable.ic_menu_preferences, 0, 0, 0);
    // The drawable is mutated before tinting, so the shared system icon is not recolored in other
    // places.
    for (android.graphics.drawable.Drawable d : gear.getCompoundDrawables()) {
      if (d != null) d.mutate().setTint(TEXT);
    }
    gear.setContentDescription("Configurações de " + name);
    p.addView(bar);
    TextView status = text("", 16, MUTED, false);
    p.addView(status);
    // Each pane gets back the bundle it saved under its own key, or null on a fresh start.
    MediaLibraryPane library = new MediaLibraryPane(this, sentinel ? "Sentinela" : "Dashcam",
        savedState == null ? null : savedState.getBundle(sentinel ? "sentinel_library" : "dash_library"));
    // Zero height with weight 1 gives the library all vertical space left under the header and
    // status line, which is why this panel is not put in a `ScrollView`.
    p.addView(library.view(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // Each call fills the field set for its mode; `render`, `onSaveInstanceState` and the
    // lifecycle methods use these fields.
    if (sentinel) { sentinelSwitch = mode; sentinelModeState = status; sentinelLibrary = library; }
    else { dashSwitch = mode; dashModeState = status; dashLibrary = library; }
    // Sentinel switches send `sentinel.enable` or `sentinel.disable`; dashcam switches send
    // `dashcam.start` or `dashcam.stop`, the same commands as the home toggles.
    mode.setOnCheckedChangeListener((button, on) -> {
      if (syncingSwitch) return;
      runtime.command(sentinel
          ? (on ? "sentinel.enable" : "sentinel.disable")
          : (on ? "dashcam.start" : "dashcam.stop"));
    });
    return p;
  }

  /**
   * `setIntent` makes later `getIntent` calls see this intent. The tab is applied only when the
   * main screen exists, not during onboarding.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (onboarding == null && intent.hasExtra("tab")) {
      select(intent.getIntExtra("tab", 0));
    }
  }

  /**
   * The lock card is refreshed first, since the user may be returning from the lock screen. The
   * update listener is registered even during onboarding.
   */
  @Override public void onResume() {
    super.onResume();
    paintLock();
    if (updateResult == null) {
      updateResult = SentryUpdate.listen(this, message -> runOnUiThread(
          () -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()));
    }
    // During onboarding the main views do not exist, so the render loop and preview are not
    // started.
    if (onboarding != null) return;
    handler.post(update);
    // Binds the preview again after `onPause` released it, but only when home is the visible tab.
    if (tab == 0) attachPreview();
  }

  /**
   * Undoes `onResume`: the receiver is unregistered, the render loop stops, and the camera surface
   * is released while the activity is not in front.
   */
  @Override public void onPause() {
    if (updateResult != null) {
      unregisterReceiver(updateResult);
      updateResult = null;
    }
    handler.removeCallbacks(update);
    if (liveView != null) detachPreview();
    super.onPause();
  }

  /**
   * Renders the latest status, then schedules itself one second later. It reschedules even if
   * rendering throws, and only `removeCallbacks` in `onPause` or `onDestroy` stops it.
   */
  private final Runnable update = new Runnable() {
    @Override public void run() {
      try {
        render(runtime.status());
      } catch (Exception rendering) {
        // A transient status read must not stop the surface; the next tick
        // renders again.
      }
      handler.postDelayed(this, 1_000);
    }
  };

  /**
   * Maps one status snapshot, plus preferences and runtime fields, onto every view. Nothing here
   * sends commands; the switches are changed under `syncingSwitch`.
   */
  private void render(JSONObject status) {
    CameraPipeline cam = runtime.cameras;
    // The capture license controls every plan label below: the shortcut, the home tile and the
    // account panel.
    boolean cloudAllows = runtime.remote.licenseAllowsCapture();
    String gate = cloudAllows ? "Plano JNE Sentry ativo" : "Gratuito · uso local";
    accountShortcut.setText((runtime.remote.paired() ? "Conta" : "Entrar")
        + " · " + (cloudAllows ? "Plano Sentry" : "Gratuito"));
    homePlan.setText(cloudAllows ? "Plano JNE Sentry" : "Gratuito");
    homePlanSub.setText(runtime.remote.paired()
        ? (cloudAllows
            ? "Ao vivo e gravações pelo celular liberados."
            : "Conta vinculada. No celular: só leituras do carro.")
        : "Conta não vinculada. Toque para parear.");
    homeService.setText(runtime.running ? "Ativo" : "Parado");
    // Stored length and destination, read again on every tick.
    int segS = SettingsPolicy.segmentSeconds(getSharedPreferences("sentry",
        MODE_PRIVATE).getInt("dashcam_segment_s", 60));
    String dest = runtime.storage.destinationLabel();
    // The number is formatted with `Locale.ROOT` and the dot is then swapped for a comma. For
    // example, 5,368,709,120 usable bytes / 1,073,741,824 gives "5,0 GB livres".
    String freeNow = String.format(java.util.Locale.ROOT, "%.1f GB livres",
        runtime.storage.root().getUsableSpace() / 1_073_741_824d)
        .replace('.', ',');
    homeStorage.setText("Vídeos de " + (segS / 60) + " min");
    homeStorageSub.setText(dest + " · " + freeNow);
    paintFloating();
    if (settingsDest != null) {
      settingsDest.setText(dest);
      settingsFree.setText(freeNow + " · gravação em loop: os mais antigos dão lugar aos novos.");
      paintSegments();
    }
    licenseLabel.setText(gate);

    // The dot color gives the state at a glance; `setChip` also mutes the label text when the dot
    // is the muted color.
    setChip(chipAgent, runtime.running ? "Serviço ativo" : "Serviço parado", runtime.running ? OK : MUTED);
    setChip(chipCamera,
        "DASHCAM".equals(status.optString("captureMode")) && cam.recording()
            ? "Dashcam gravando" : dashEnabled() ? "Dashcam em espera" : "Dashcam desligada", OK);
    setChip(chipSentinel,
        "SENTINEL".equals(status.optString("captureMode"))
            ? (runtime.cameras.dashcam.savingEvent() ? "Sentinela · evento" : "Sentinela monitorando") : "Sentinela em espera", OK);
    JSONObject remoteStatus = status.optJSONObject("remote");
    String remoteState = remoteStatus == null ? "" : remoteStatus.optString("status");
    setChip(chipRemote, "PAIRED".equals(remoteState) ? "Conta vinculada" : "Conta não vinculada", MUTED);

    // Only a non-`"OEM"` source shows frames as bitmaps from `cam.preview`; the `"OEM"` source
    // draws straight into the texture bound by `attachPreview`.
    boolean oemSource = "OEM".equals(runtime.cameraSource());
    liveBitmap.setVisibility(oemSource ? View.GONE : View.VISIBLE);
    if (!oemSource && cam.preview != null) {
      liveBitmap.setImageBitmap(cam.preview);
      liveEmpty.setVisibility(View.GONE);
    }
    liveStatus.setText(oemSource
        ? "As quatro câmeras do BYD · prévia ao vivo"
        : "Prévia da câmera Android");
    recordButton.setVisibility(View.GONE);
    // The guard wraps every `setChecked`, because each one fires the listeners that would
    // otherwise send enable or disable commands.
    syncingSwitch = true;
    dashSwitch.setChecked(dashEnabled());
    sentinelSwitch.setChecked(sentinelEnabled());
    homeDash.setChecked(dashEnabled());
    homeSentinel.setChecked(sentinelEnabled());
    homeDash.setText(dashEnabled() ? "Ligada" : "Desligada");
    homeSentinel.setText(sentinelEnabled() ? "Ligada" : "Desligada");
    syncingSwitch = false;
    // `carOn` may be null when car signals are unknown; `Boolean.TRUE.equals` treats null as not
    // on.
    Boolean carOn = runtime.signals.carOn();
    String captureMode = status.optString("captureMode");
    // Trace: dashcam enabled, capture mode `"DASHCAM"`, cameras not recording gives "Aguardando
    // câmeras…"; any other capture mode gives the wait-for-ignition text.
    dashModeState.setText(!dashEnabled()
        ? "Desativada. Suas gravações continuam disponíveis."
        : "DASHCAM".equals(captureMode)
            ? (cam.recording()
                ? "Gravando em loop · quatro câmeras"
                : "Aguardando câmeras. Confira as permissões em Configurações.")
            : "Aguardando o carro ligar. A marcha não altera a gravação.");
    // Trace: sentinel enabled, mode `"SENTINEL"`, recording, no event being saved gives
    // "Monitorando…". If the mode is not `"SENTINEL"`, the text depends on whether the car is on,
    // then on `"LOW_SOC"`, then falls back to waiting for signals.
    sentinelModeState.setText(!sentinelEnabled()
        ? "Desativada. Seus eventos continuam disponíveis."
        : "SENTINEL".equals(captureMode)
            ? (!cam.recording()
                ? "Câmeras indisponíveis. Confira as permissões em Configurações."
                : cam.dashcam.savingEvent()
                    ? "Salvando vídeo de evento com pré e pós-detecção."
                    : "Monitorando. Um vídeo será salvo quando houver evento.")
            : Boolean.TRUE.equals(carOn)
                ? "Em espera: a Sentinela monitora somente com o carro desligado."
                : "LOW_SOC".equals(captureMode)
                    ? "Pausada para preservar a carga mínima da bateria."
                    : "Aguardando sinais válidos do carro.");
    // Short live states for the tiles on Início (the full text stays
    // on the mode screens).
    homeDashState.setText(!dashEnabled() ? "Desligada"
        : "DASHCAM".equals(captureMode) && cam.recording() ? "Gravando"
        : "DASHCAM".equals(captureMode) ? "Aguardando câmeras"
        : "Pronta · espera o carro ligar");
    // The short home text follows the same order of checks as the long sentinel text, without the
    // camera-availability case.
    homeSentinelState.setText(!sentinelEnabled() ? "Desligada"
        : "SENTINEL".equals(captureMode)
            ? (cam.dashcam.savingEvent() ? "Salvando evento" : "Vigiando")
        : "LOW_SOC".equals(captureMode) ? "Pausada · bateria baixa"
        : "Pronta · espera o carro desligar");
    // Only the library on the visible tab is refreshed, and only when the status shows a change.
    if (tab == 1) dashLibrary.refreshIfChanged(status);
    if (tab == 2) sentinelLibrary.refreshIfChanged(status);
    // Pairing views change only when the status carries a remote object; otherwise they keep their
    // last state.
    if (remoteStatus != null) {
      String qrUrl = remoteStatus.optString("qr");
      if ("PAIRING".equals(remoteState) && !qrUrl.isEmpty()) {
        // Encoding runs only for a new URL; repeated ticks with the same URL only keep the image
        // visible.
        if (!qrUrl.equals(lastQr)) {
          lastQr = qrUrl;
          Bitmap bitmap = qr(qrUrl, 480);
          if (bitmap != null) qrImage.setImageBitmap(bitmap);
        }
        qrImage.setVisibility(View.VISIBLE);
        pairCode.setText(remoteStatus.optString("code"));
      } else {
        qrImage.setVisibility(View.GONE);
        pairCode.setText("PAIRED".equals(remoteState) ? "Conta vinculada" : "");
      }
      pairStatus.setText(remoteStatus.optString("reason"));
      // During `PAIRING` both buttons show: pairing can be restarted and the attempt undone.
      pairButton.setVisibility("PAIRED".equals(remoteState) ? View.GONE : View.VISIBLE);
      unpairButton.setVisibility("NOT_PAIRED".equals(remoteState) ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Results are forwarded to both panes; each pane is expected to act only on its own requests.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (dashLibrary != null) dashLibrary.onActivityResult(request, result, data);
    if (sentinelLibrary != null) sentinelLibrary.onActivityResult(request, result, data);
  }

  /**
   * The panes are closed and all pending handler work is dropped, including a delayed
   * `AutoStartSetup` call that would otherwise run after the activity is gone.
   */
  @Override protected void onDestroy() {
    if (dashLibrary != null) dashLibrary.close();
    if (sentinelLibrary != null) sentinelLibrary.close();
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /**
   * Rounds to the nearest pixel; for example, 14 dp at density 1.5 gives 21.
   */
  private int px(float value) { return Math.round(dp * value); }

  /**
   * A fixed-height vertical spacer, 1 px wide, that only works inside a `LinearLayout`.
   */
  private View space(int heightDp) {
    View view = new View(this);
    view.setLayoutParams(new LinearLayout.LayoutParams(1, px(heightDp)));
    return view;
  }

  /** App-lock card content: status line plus the actions it offers. */
  private void paintLock() {
    // The settings panel may not be built yet, for example when `onResume` runs during onboarding.
    if (lockNote == null || lockButtons == null) return;
    boolean active = AppLock.enabled(this);
    // The old buttons are removed first, so repeated calls swap the action set instead of piling
    // up buttons.
    lockButtons.removeAllViews();
    lockNote.setText(active
        ? "Ligada. Desligar as câmeras pelo botão flutuante também pede a senha. Esqueceu? Remova pelo JNE App em Meu Carro → Sentry."
        : "Desligada. Você também pode definir ou remover a senha pelo JNE App, em Meu Carro → Sentry.");
    if (active) {
      button(lockButtons, "Trocar senha", () -> startActivity(
          new Intent(this, LockActivity.class).putExtra("mode", "change")), false);
      button(lockButtons, "Desligar", () -> startActivity(
          new Intent(this, LockActivity.class).putExtra("mode", "disable")), false);
    } else {
      button(lockButtons, "Criar senha", () -> startActivity(
          new Intent(this, LockActivity.class).putExtra("mode", "create")), true);
    }
  }

  private void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * The base for all labels: bold ("strong") text uses the title face and the rest uses the body
   * face, with small padding and 1.15 line spacing.
   */
  private TextView text(String value, int sp, int color, boolean strong) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setTypeface(strong ? title : body);
    view.setPadding(px(2), px(4), px(2), px(4));
    view.setLineSpacing(0, 1.15f);
    return view;
  }

  /**
   * A centered label on a rounded, outlined surface. The same style serves status, channel and
   * segment chips before they are painted.
   */
  private TextView chip() {
    TextView view = text("", 13, TEXT, true);
    view.setGravity(Gravity.CENTER);
    view.setPadding(px(14), 0, px(14), 0);
    view.setBackground(gradient(new int[] {SURFACE2, SURFACE2}, 18, 0x22E7EAED));
    return view;
  }

  /** Status chip: a dot in the given color before the label. */
  private void setChip(TextView chip, String value, int dot) {
    chip.setText("●  " + value);
    // Muted states get muted label text; any other dot color keeps the label in the main text
    // color.
    chip.setTextColor(dot == MUTED ? MUTED : TEXT);
    SpannableString spanned = new SpannableString(chip.getText());
    // The span covers only index 0, the dot character, so just the dot takes the state color.
    spanned.setSpan(new ForegroundColorSpan(dot), 0, 1, 0);
    chip.setText(spanned);
  }

  /**
   * The base vertical container for a tab panel, with bottom padding so the last card is not flush
   * against the edge.
   */
  private LinearLayout panel() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(0, 0, 0, px(24));
    return layout;
  }

  /**
   * A large title over a muted hint, used as the top of each panel.
   */
  private View heading(String name, String hint) {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(0, px(4), 0, px(10));
    layout.addView(text(name, 26, TEXT, true));
    layout.addView(text(hint, 14, MUTED, false));
    return layout;
  }

  /**
   * Creates a card and adds it to `parent` itself, then returns it for filling. Callers must not
   * add it again.
   */
  private LinearLayout card(LinearLayout parent) {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(px(18), px(14), px(18), px(14));
    layout.setBackground(gradient(new int[] {SURFACE, SURFACE}, 20, 0x1AE7EAED));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, px(10), 0, px(6));
    parent.addView(layout, params);
    return layout;
  }

  /**
   * Adds the button to `row` and returns it. Primary buttons use the accent fill and contrasting
   * text; the others use the raised surface color.
   */
  private Button button(LinearLayout row, String label, Runnable action, boolean primary) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setTypeface(body, Typeface.BOLD);
    button.setTextColor(primary
        ? SentryTheme.onAccent(GOLD) : TEXT);
    android.content.res.ColorStateList ripple =
        android.content.res.ColorStateList.valueOf(
            (GOLD & 0x00FFFFFF) | 0x33000000);
    android.graphics.drawable.GradientDrawable surface = gradient(
        new int[] {primary ? GOLD : SURFACE2,
            primary ? GOLD : SURFACE2}, 14, 0);
    button.setBackground(new android.graphics.drawable.RippleDrawable(
        ripple, surface, null));
    button.setPadding(px(18), 0, px(18), 0);
    button.setOnClickListener(view -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, px(56));
    params.setMargins(0, px(10), px(10), px(4));
    row.addView(button, params);
    return button;
  }

  /**
   * Two equal colors give a solid fill with rounded corners. A stroke color of 0 draws no outline;
   * any other value draws a 1 dp border.
   */
  private GradientDrawable gradient(int[] colors, int radiusDp, int strokeColor) {
    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
    drawable.setCornerRadius(px(radiusDp));
    if (strokeColor != 0) drawable.setStroke(px(1), strokeColor);
    return drawable;
  }
}
