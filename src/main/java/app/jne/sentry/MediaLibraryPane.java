/*
 * Builds a recordings browser inside a host Activity: a header, a scrolling row of filter buttons,
 * a day-grouped grid of video cards and paging buttons. Every filter action changes the shared
 * fields kind, offset, from, to or eventsOnly and then calls load. load snapshots those fields,
 * queries the store on a background pool, and renders on the main thread only if no newer load has
 * started since. Cards load thumbnails on a separate bounded pool and open a full-screen player,
 * an export picker or a delete prompt. The host must forward onActivityResult and saveState, and
 * call close, which stops both pools and drops queued main-thread work.
 */
package app.jne.sentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import app.jne.launcher.theme.ThemeEngine;
import app.jne.launcher.theme.ThemeTokens;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the host activity as its Context, so views and dialogs built with this get that activity.
 * getApplication, finish and startActivityForResult below forward to the host.
 */
public final class MediaLibraryPane extends ContextWrapper {
  private final Activity host;
  private final String lockedKind;
  /**
   * Two threads for store queries, deletions and export copies.
   */
  private final ExecutorService io = Executors.newFixedThreadPool(2);
  /**
   * At most two thumbnail decodes run at once and 32 can wait. When the queue is full the oldest
   * waiting decode is dropped, so the cards of the newest page win. load also empties this queue.
   */
  private final ThreadPoolExecutor thumbnails = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32), new ThreadPoolExecutor.DiscardOldestPolicy());
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Day headings and the date button use Brazilian Portuguese day and month names. Here it is only
   * called on the main thread.
   */
  private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd 'de' MMMM", new Locale("pt", "BR"));
  private AgentRuntime runtime;
  private ThemeTokens theme;
  private Typeface body;
  private Typeface titleFont;
  /**
   * The current kind filter, either "Todas" or a value passed to choose. load copies it before
   * querying.
   */
  private String kind;
  private boolean eventsOnly;
  private boolean destroyed;
  private boolean loading;
  /**
   * A value of 0 means no day filter. Otherwise from is local midnight of the chosen day and to is
   * the next midnight, used as the end of the range.
   */
  private long from;
  private long to;
  /**
   * Index of the first row of the page. It moves in steps of 24 and never goes below 0.
   */
  private int offset;
  /**
   * Raised by every load and by close. A background result is applied only if the value it
   * captured is still current.
   */
  private int generation;
  /**
   * String form of the last status media array seen by refreshIfChanged.
   */
  private String revision = "";
  private LinearLayout root;
  private TextView count;
  private LinearLayout filters;
  private Button all;
  private Button dashcam;
  private Button sentinel;
  private Button eventFilter;
  private TextView dateLabel;
  private ScrollView scroll;
  private LinearLayout gridHost;
  private Button previous;
  private Button next;
  /**
   * Id of the video waiting for the file picker result handled in onActivityResult.
   */
  private String exportId;
  private String restoreId;

  public View view() { return root; }

  private Application getApplication() { return host.getApplication(); }
  private void finish() { host.finish(); }
  private void startActivityForResult(Intent intent, int request) { host.startActivityForResult(intent, request); }

  public MediaLibraryPane(Activity activity, String fixedKind, Bundle state) {
    // The cast requires the application object to be a SentryApp.
    super(activity); host = activity; lockedKind = fixedKind; runtime = ((SentryApp) getApplication()).runtime(); theme = SentryTheme.tokens(this);
    // If either font asset fails to load, both fall back to the default typeface.
    try { body = Typeface.createFromAsset(getAssets(), "fonts/Inter.ttf"); titleFont = Typeface.createFromAsset(getAssets(), "fonts/Sora.ttf"); } catch (Exception e) { body = titleFont = Typeface.DEFAULT; }
    // A locked kind pins the filter. Locking to "Sentinela" also starts in events-only mode.
    kind = lockedKind == null ? "Todas" : lockedKind; eventsOnly = "Sentinela".equals(lockedKind);
    // Saved state restores paging, the day range, the events flag and a pending export. A locked
    // kind still wins over the saved kind. Missing keys read as 0, false or null.
    if (state != null) { kind = lockedKind == null ? state.getString("kind", kind) : lockedKind; offset = state.getInt("offset"); from = state.getLong("from"); to = state.getLong("to"); eventsOnly = state.getBoolean("events"); exportId = state.getString("export"); }
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(16), dp(16), dp(12)); root.setBackgroundColor(theme.palette.background);

    LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(button("‹  Voltar", this::finish));
    LinearLayout heading = new LinearLayout(this); heading.setOrientation(LinearLayout.VERTICAL); heading.setPadding(dp(20), 0, dp(12), 0);
    heading.addView(text("Gravações", 28, theme.palette.textPrimary));
    count = text("Seu histórico de câmeras", 15, theme.palette.textSecondary); heading.addView(count);
    // Screens narrower than 700dp use the compact header. For example, 1080px at density 2.625 is
    // about 411dp, so compact.
    boolean compact = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density < 700;
    if (compact) {
      // The back button added above is discarded. Navigation then stacks above the heading so both
      // fit on a narrow screen.
      header.removeAllViews(); header.setOrientation(LinearLayout.VERTICAL);
      LinearLayout navigation = new LinearLayout(this); navigation.setGravity(Gravity.CENTER_VERTICAL);
      navigation.addView(button("‹  Voltar", this::finish));
      navigation.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
      navigation.addView(button("Espaço do DVR", () -> startActivity(new Intent(this, StorageActivity.class))));
      header.addView(navigation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      heading.setPadding(0, dp(12), 0, 0);
      header.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    } else { header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); header.addView(button("Espaço do DVR", () -> startActivity(new Intent(this, StorageActivity.class)))); }
    // With a locked kind the header is not shown, and count becomes a subtitle. count still
    // receives the loading and result text from load and render.
    if (lockedKind == null) root.addView(header); else { count = text("Suas gravações de " + lockedKind, 16, theme.palette.textSecondary); root.addView(count); }
    addGap(root, 14);

    filters = new LinearLayout(this); filters.setGravity(Gravity.CENTER_VERTICAL);
    // All filter buttons are created even when they are not added, because load styles each one
    // through selected.
    all = button("Recentes", () -> choose("Todas")); if (lockedKind == null) filters.addView(all);
    dashcam = button("Dashcam", () -> choose("Dashcam")); sentinel = button("Sentinela", () -> choose("Sentinela"));
    if (lockedKind == null) { filters.addView(dashcam); filters.addView(sentinel); }
    // Toggling the events filter goes back to the first page, since the old offset may be past the
    // end of the new result.
    eventFilter = button("Eventos", () -> { eventsOnly = !eventsOnly; offset = 0; load(); });
    if (lockedKind == null) filters.addView(eventFilter);
    dateLabel = button("Escolher dia", this::chooseDay); filters.addView(dateLabel);
    filters.addView(button("Atualizar", this::load));
    HorizontalScrollView filterScroll = new HorizontalScrollView(this); filterScroll.setHorizontalScrollBarEnabled(false); filterScroll.addView(filters); root.addView(filterScroll);
    addGap(root, 10);

    scroll = new ScrollView(this); scroll.setFillViewport(true); gridHost = new LinearLayout(this); gridHost.setOrientation(LinearLayout.VERTICAL); scroll.addView(gridHost);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout paging = new LinearLayout(this); paging.setGravity(Gravity.CENTER_VERTICAL);
    // A page holds 24 cards.
    previous = button("‹  Anteriores", () -> { offset = Math.max(0, offset - 24); load(); });
    next = button("Próximos  ›", () -> { offset += 24; load(); });
    paging.addView(previous);
    TextView retention = text("O DVR substitui os mais antigos. Exporte para guardar.", 14, theme.palette.textSecondary); retention.setGravity(Gravity.CENTER);
    // The retention note appears only at 700dp or wider. Otherwise an empty weighted view pushes
    // the next button to the right edge.
    if (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density >= 700) paging.addView(retention, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    else paging.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    // The first load runs last, after every button and label it touches exists.
    paging.addView(next); root.addView(paging); load();
  }

  /**
   * The media array is compared as a string, so a missing array reads as "null". The pane reloads
   * only while it is visible and no load is in flight; a change seen otherwise waits for the next
   * status.
   */
  public void refreshIfChanged(JSONObject status) {
    String latest = String.valueOf(status.optJSONArray("media"));
    if (!latest.equals(revision) && root.getVisibility() == View.VISIBLE && !loading) { revision = latest; load(); }
  }
  private int dp(int value) { return ThemeEngine.dp(this, value); }
  private GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
  /**
   * Sizes of 24 and above use the title font. Tabular figures keep the digits in times and counts
   * aligned.
   */
  private TextView text(String value, int sizeSp, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sizeSp); view.setTextColor(color); view.setFontFeatureSettings("tnum"); view.setTypeface(sizeSp >= 24 ? titleFont : body); return view; }
  private Button button(String label, Runnable action) { Button button = new Button(this); button.setAllCaps(false); button.setText(label); button.setTextSize(16); button.setTypeface(body); button.setTextColor(theme.palette.textPrimary); button.setMinHeight(dp(54)); button.setBackgroundTintList(ColorStateList.valueOf(theme.palette.surfaceElevated)); button.setOnClickListener(view -> action.run()); return button; }
  private void addGap(LinearLayout parent, int dp) { View view = new View(this); parent.addView(view, new LinearLayout.LayoutParams(1, dp(dp))); }

  /**
   * The chosen kind is also written to the "sentry" preferences under "gallery_kind".
   */
  private void choose(String nextKind) { kind = nextKind; offset = 0; getSharedPreferences("sentry", MODE_PRIVATE).edit().putString("gallery_kind", kind).apply(); load(); }
  /**
   * When a day is already set, the user can pick another day or clear the filter. Clearing zeroes
   * from and to and returns to the first page.
   */
  private void chooseDay() { if (from > 0) new AlertDialog.Builder(this).setTitle("Filtrar gravações").setItems(new String[] { "Escolher outro dia", "Todos os dias" }, (dialog, which) -> { if (which == 0) pickDay(); else { from = to = 0; offset = 0; load(); } }).show(); else pickDay(); }
  /**
   * The range starts at local midnight of the picked date and ends one calendar day later. Picking
   * 5 March gives from at 00:00 on 5 March and to at 00:00 on 6 March.
   */
  private void pickDay() { Calendar current = Calendar.getInstance(); new DatePickerDialog(this, (dialog, year, month, day) -> { Calendar selected = Calendar.getInstance(); selected.set(year, month, day, 0, 0, 0); selected.set(Calendar.MILLISECOND, 0); from = selected.getTimeInMillis(); selected.add(Calendar.DAY_OF_MONTH, 1); to = selected.getTimeInMillis(); offset = 0; load(); }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show(); }
  /**
   * Selected buttons use the accent color with a matching text color. Others use the normal
   * surface colors.
   */
  private void selected(Button button, boolean selected) { button.setSelected(selected); button.setTextColor(selected ? SentryTheme.onAccent(theme.palette.accent) : theme.palette.textPrimary); button.setBackgroundTintList(ColorStateList.valueOf(selected ? theme.palette.accent : theme.palette.surfaceElevated)); }

  private void load() {
    // Emptying the thumbnail queue drops decodes for cards that are about to be replaced. The
    // filter values are copied to locals so the background query uses the state as of this call.
    if (destroyed) return; thumbnails.getQueue().clear(); int run = ++generation; String requestedKind = kind; int requestedOffset = offset; long start = from, end = to; boolean events = eventsOnly;
    loading = true; selected(all, "Todas".equals(kind)); selected(dashcam, "Dashcam".equals(kind)); selected(sentinel, "Sentinela".equals(kind)); selected(eventFilter, eventsOnly);
    dateLabel.setText(from > 0 ? dayFormat.format(new Date(from)) : "Escolher dia"); count.setText("Carregando gravações…");
    // One row more than a page is requested so the next-page button knows whether more exist.
    io.execute(() -> { try { JSONArray rows = runtime.store.library(requestedKind, start, end, events, false, requestedOffset, 25); main.post(() -> { if (destroyed || run != generation) return; loading = false; render(rows); }); } catch (Exception e) { main.post(() -> { if (destroyed || run != generation) return; loading = false; count.setText("Não foi possível carregar. Toque em Atualizar."); }); } });
  }

  /**
   * At most 24 rows are shown. A 25th row only enables the next button: 25 rows show 24 with next
   * enabled, while 10 rows show 10 with next disabled.
   */
  private void render(JSONArray input) {
    int length = Math.min(24, input.length()); count.setText(kind + " · " + (from > 0 ? dayFormat.format(new Date(from)) : "Últimas gravações") + " · " + length + " nesta página");
    previous.setEnabled(offset > 0); next.setEnabled(input.length() > 24); gridHost.removeAllViews();
    // An empty result shows a message and, when the kind is not locked, a button for a likely
    // better filter.
    if (length == 0) {
      LinearLayout empty = new LinearLayout(this); empty.setOrientation(LinearLayout.VERTICAL); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(32), dp(64), dp(32), dp(64));
      empty.addView(text("Nenhuma gravação por aqui", 23, theme.palette.textPrimary)); addGap(empty, 12);
      TextView reason = text(eventsOnly ? "Não há eventos neste filtro. Veja todas as gravações ou escolha outro dia." : "As gravações concluídas aparecerão aqui, agrupadas por dia. Escolha outro dia ou aguarde o próximo trecho.", 17, theme.palette.textSecondary); reason.setGravity(Gravity.CENTER); empty.addView(reason);
      // The button turns off events-only, or switches between Dashcam and Sentinela. From "Todas"
      // it switches to Dashcam.
      if (lockedKind == null) empty.addView(button(eventsOnly ? "Ver todas as gravações" : "Ver " + ("Dashcam".equals(kind) ? "Sentinela" : "Dashcam"), () -> { if (eventsOnly) { eventsOnly = false; load(); } else choose("Dashcam".equals(kind) ? "Sentinela" : "Dashcam"); }));
      gridHost.addView(empty); return;
    }
    // Width in dp minus 32 for padding, never below 240, with one column per 250dp, clamped to 1
    // to 4. For example, 1280px at density 2 gives 608dp, so 2 columns of 292dp tiles.
    int width = root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels; int dp = Math.max(240, Math.round(width / getResources().getDisplayMetrics().density) - 32); int columns = Math.max(1, Math.min(4, dp / 250));
    // day holds the heading currently open, row the row being filled, and inRow how many cards
    // that row holds.
    String day = ""; LinearLayout row = null; int inRow = 0;
    for (int i = 0; i < length; i++) {
      JSONObject item = input.optJSONObject(i); if (item == null) continue;
      // A clip still being written becomes a status line at the top of the grid instead of a card.
      // It is not counted in any row.
      if ("WRITING".equals(item.optString("state"))) {
        TextView recording = text("●  Gravando agora · " + timeFormat.format(new Date(item.optLong("start_ms"))) + " · o vídeo aparece ao concluir o trecho", 16, theme.palette.textSecondary);
        recording.setPadding(dp(12), dp(12), dp(12), dp(12));
        gridHost.addView(recording, 0); continue;
      }
      String itemDay = dayFormat.format(new Date(item.optLong("start_ms")));
      // A new day closes the current row with fillers, then adds the heading and starts a fresh
      // row.
      if (!itemDay.equals(day)) { if (row != null) fillRow(row, inRow, columns); day = itemDay; addGap(gridHost, 14); TextView heading = text(day, 20, theme.palette.textPrimary); heading.setTypeface(null, Typeface.BOLD); gridHost.addView(heading); addGap(gridHost, 10); row = null; inRow = 0; }
      // A full row starts a new CardRow.
      if (row == null || inRow == columns) { row = new CardRow(this); gridHost.addView(row); inRow = 0; }
      // Zero width with weight 1 gives every card an equal share of the row. Each card takes a
      // 12dp right margin, which is why 12 is subtracted from the tile width.
      LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); cardLayout.setMargins(0, 0, dp(12), dp(14)); row.addView(tile(item, dp / columns - 12), cardLayout); inRow++;
    }
    // Pads the last row so its cards keep the width of those in full rows.
    if (row != null) fillRow(row, inRow, columns);
  }

  /**
   * Adds weighted empty views for the missing columns. For example, with 3 columns and 1 card, two
   * fillers keep that card at one third of the width.
   */
  private void fillRow(LinearLayout row, int inRow, int columns) { for (int i = inRow; i < columns; i++) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); }

  /**
   * Only READY clips get a thumbnail, a playable preview and a duration badge. Other states show
   * status text.
   */
  private View tile(JSONObject item, int widthDp) {
    String currentKind = kindOf(item); String id = item.optString("id"); String state = item.optString("state"); boolean ready = "READY".equals(state);
    LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setBackground(shape(theme.palette.surface, 16));
    // The preview is 16:9 of the tile width, never below 110dp. A 292dp tile gives 164dp.
    card.setClipToOutline(true); card.setFocusable(true); FrameLayout preview = new FrameLayout(this); int height = Math.max(110, widthDp * 9 / 16);
    preview.setBackground(shape(theme.palette.surfaceElevated, 16)); card.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height)));
    // The tag holds the clip id. A thumbnail result is applied only if the tag still matches.
    ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setTag(id); image.setContentDescription("Miniatura de " + currentKind + " às " + timeFormat.format(new Date(item.optLong("start_ms")))); preview.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The placeholder covers the image until a thumbnail arrives or the decode fails.
    TextView placeholder = text(ready ? "Carregando prévia…" : "WRITING".equals(state) ? "●  Gravando agora" : "Prévia indisponível", 16, theme.palette.textSecondary); placeholder.setGravity(Gravity.CENTER); preview.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The badge shows the duration for ready clips, a recording label for clips being written, and
    // an interrupted label for everything else.
    TextView length = text(ready ? "▶  " + duration(item) : "WRITING".equals(state) ? "EM GRAVAÇÃO" : "INTERROMPIDO", 13, theme.palette.textPrimary); length.setPadding(dp(10), dp(6), dp(10), dp(6)); length.setBackground(shape(theme.palette.surface, 8));
    FrameLayout.LayoutParams lengthLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT); lengthLayout.setMargins(dp(10), dp(10), dp(10), dp(10)); preview.addView(length, lengthLayout);
    if (ready) {
      // A cached bitmap is shown at once. Otherwise the decode runs on the thumbnails pool and
      // posts its result, which is skipped if the pane is closed.
      Bitmap cached = MediaThumbnails.cached(item); if (cached != null) { image.setImageBitmap(cached); placeholder.setVisibility(View.GONE); }
      else thumbnails.execute(() -> { try { Bitmap bitmap = MediaThumbnails.read(this, item); main.post(() -> { if (destroyed || !id.equals(image.getTag())) return; if (bitmap != null) { image.setImageBitmap(bitmap); placeholder.setVisibility(View.GONE); } else placeholder.setText("Prévia indisponível"); }); } catch (Exception e) { main.post(() -> { if (!destroyed) placeholder.setText("Prévia indisponível"); }); } });
      // Only ready clips can be opened by tapping the preview.
      preview.setOnClickListener(view -> play(item)); preview.setFocusable(true); preview.setContentDescription("Assistir " + currentKind + " às " + timeFormat.format(new Date(item.optLong("start_ms"))));
    }
    LinearLayout details = new LinearLayout(this); details.setGravity(Gravity.CENTER_VERTICAL); details.setPadding(dp(12), dp(8), dp(8), dp(10));
    LinearLayout information = new LinearLayout(this); information.setOrientation(LinearLayout.VERTICAL);
    TextView time = text(timeFormat.format(new Date(item.optLong("start_ms"))), 21, theme.palette.textPrimary); time.setTypeface(null, Typeface.BOLD); information.addView(time);
    // A protected value of 1 marks the clip as an event.
    information.addView(text(item.optInt("protected") == 1 ? "Evento · " + currentKind : currentKind, 14, theme.palette.textSecondary));
    details.addView(information, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button menu = button("•••", () -> actions(item)); menu.setContentDescription("Opções do vídeo às " + time.getText()); details.addView(menu, new LinearLayout.LayoutParams(dp(56), dp(54))); card.addView(details); return card;
  }

  /**
   * The kind is inferred from the path: a "/Sentinela/" segment means Sentinela, and anything else
   * counts as Dashcam.
   */
  private String kindOf(JSONObject item) { return item.optString("path").contains("/Sentinela/") ? "Sentinela" : "Dashcam"; }
  /**
   * Times are shown on a 24-hour clock.
   */
  private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ROOT);
  /**
   * Negative spans are clamped to 0, and minutes do not wrap at 60. For example, 125000 ms gives
   * "02:05" and 3700 s gives "61:40".
   */
  private String duration(JSONObject item) { long seconds = Math.max(0, (item.optLong("end_ms") - item.optLong("start_ms")) / 1000); return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60); }

  private void actions(JSONObject item) {
    // Ready clips offer play, export and delete. Other clips offer delete only.
    String id = item.optString("id"); String[] options = "READY".equals(item.optString("state")) ? new String[] { "Assistir", "Exportar vídeo", "Excluir vídeo" } : new String[] { "Excluir vídeo" };
    // Clips still being written only show a toast and open no menu.
    if ("WRITING".equals(item.optString("state"))) { Toast.makeText(this, "Este vídeo ainda está sendo gravado", Toast.LENGTH_SHORT).show(); return; }
    // The chosen option is matched by its label. Any label other than play or export means delete.
    new AlertDialog.Builder(this).setTitle(timeFormat.format(new Date(item.optLong("start_ms"))) + " · " + kindOf(item)).setItems(options, (dialog, which) -> { String option = options[which]; if (option.equals("Assistir")) play(item); else if (option.equals("Exportar vídeo")) export(item); else remove(id); }).show();
  }

  /**
   * Opens the clip in a full-screen dialog with a VideoView. A spinner shows until the video is
   * prepared.
   */
  private void play(JSONObject item) {
    String id = item.optString("id"); restoreId = id; FrameLayout surface = new FrameLayout(this); surface.setBackgroundColor(theme.palette.background);
    VideoView player = new VideoView(this); surface.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)); ProgressBar progress = new ProgressBar(this); surface.addView(progress, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
    Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar); LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setBackgroundColor(theme.palette.background);
    LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.addView(button("‹  Gravações", dialog::dismiss)); TextView playerTitle = text(dayFormat.format(new Date(item.optLong("start_ms"))) + " · " + timeFormat.format(new Date(item.optLong("start_ms"))) + " · " + kindOf(item), 20, theme.palette.textPrimary); playerTitle.setPadding(dp(20), 0, 0, 0); top.addView(playerTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); top.addView(button("Exportar", () -> export(item))); layout.addView(top); layout.addView(surface, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // Returning true from the error listener marks the error as handled, so only the toast
    // appears. Playback starts, and the controls show for 4 seconds, once the video is prepared.
    dialog.setContentView(layout); dialog.getWindow().setLayout(-1, -1); MediaController controls = new MediaController(this); controls.setAnchorView(player); player.setMediaController(controls); player.setOnPreparedListener(prepared -> { progress.setVisibility(View.GONE); player.start(); controls.show(4000); }); player.setOnErrorListener((media, first, second) -> { progress.setVisibility(View.GONE); Toast.makeText(this, "Vídeo indisponível. Ele pode ter sido substituído pelo loop.", Toast.LENGTH_LONG).show(); return true; });
    // Dismissing stops playback. The full-screen size is applied again after show, and the video
    // is addressed by a content URI built from the clip id.
    dialog.setOnDismissListener(closed -> player.stopPlayback()); dialog.show(); dialog.getWindow().setLayout(-1, -1); player.setVideoURI(Uri.parse("content://app.jne.sentry.semantic/media/" + id));
  }

  /**
   * Asks the system document picker for an mp4 target named from the kind and start time. Request
   * code 82 ties the result back to onActivityResult.
   */
  private void export(JSONObject item) { exportId = item.optString("id"); try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("video/mp4").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "JNE-" + kindOf(item) + "-" + item.optLong("start_ms") + ".mp4"), 82); } catch (Exception e) { Toast.makeText(this, "Seletor de arquivos indisponível", Toast.LENGTH_LONG).show(); } }
  /**
   * After confirmation the volumes are tried in order until one deletes the recording. A false
   * result means none did. Either way the toast is shown and the page reloads.
   */
  private void remove(String id) { new AlertDialog.Builder(this).setTitle("Excluir vídeo?").setMessage("O histórico do evento permanece. Exporte antes se quiser guardar uma cópia.").setNegativeButton("Cancelar", null).setPositiveButton("Excluir", (dialog, which) -> io.execute(() -> { try { boolean deleted = false; for (MediaStorage.Volume volume : runtime.storage.volumes()) if (runtime.store.deleteRecording(id, volume.root())) { deleted = true; break; } boolean result = deleted; main.post(() -> { if (destroyed) return; Toast.makeText(this, result ? "Vídeo excluído" : "Vídeo em gravação ou indisponível", Toast.LENGTH_SHORT).show(); load(); }); } catch (Exception e) { main.post(() -> { if (!destroyed) Toast.makeText(this, "Não foi possível excluir", Toast.LENGTH_SHORT).show(); }); } })).show(); }

  /**
   * Acts only on request 82 with an OK result, a target URI and a pending exportId.
   */
  public void onActivityResult(int request, int result, Intent data) {
    if (exportId == null || request != 82 || result != Activity.RESULT_OK || data == null || data.getData() == null) return; String id = exportId; Uri target = data.getData();
    // The clip is streamed from the same content URI used for playback into the chosen document. A
    // null stream counts as failure. Both streams are closed by try-with-resources, and success or
    // failure is reported by a toast.
    io.execute(() -> { boolean ok = false; try (InputStream input = getContentResolver().openInputStream(Uri.parse("content://app.jne.sentry.semantic/media/" + id)); OutputStream output = getContentResolver().openOutputStream(target, "w")) { if (input == null || output == null) throw new IOException(); MessageDigest digest = MessageDigest.getInstance("SHA-256"); MediaStorage.copy(input, output, digest); ok = true; } catch (Exception e) { /* reported below through the failure toast */ } boolean done = ok; main.post(() -> { if (!destroyed) Toast.makeText(this, done ? "Vídeo exportado" : "Não foi possível exportar. Confira se o vídeo ainda está no DVR.", Toast.LENGTH_LONG).show(); }); });
  }

  /**
   * Writes the same keys the constructor reads back.
   */
  public void saveState(Bundle out) { out.putString("kind", kind); out.putInt("offset", offset); out.putLong("from", from); out.putLong("to", to); out.putBoolean("events", eventsOnly); out.putString("export", exportId); }
  /**
   * Raising generation makes any load result still in flight ignore itself. shutdownNow interrupts
   * running work, and removing callbacks drops results already posted to the main thread.
   */
  public void close() { destroyed = true; generation++; io.shutdownNow(); thumbnails.shutdownNow(); main.removeCallbacksAndMessages(null); }

  // Horizontal row whose height is the tallest child, so cards in a row line up.
  private static final class CardRow extends LinearLayout {
    /**
     * Aligns cards to the top, and turns off baseline alignment so text baselines do not shift the
     * cards.
     */
    CardRow(Context context) { super(context); setOrientation(LinearLayout.HORIZONTAL); setGravity(Gravity.TOP); setBaselineAligned(false); }
    /**
     * After the normal pass, the row becomes as tall as its tallest visible child including
     * margins, within the limits of the parent spec.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec); int tallest = 0;
      // Each visible child is remeasured at exactly its measured width with unbounded height, so
      // its natural height is read.
      for (int i = 0; i < getChildCount(); i++) { View child = getChildAt(i); if (child.getVisibility() == View.GONE) continue; LayoutParams layout = (LayoutParams) child.getLayoutParams(); child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); tallest = Math.max(tallest, child.getMeasuredHeight() + layout.topMargin + layout.bottomMargin); }
      setMeasuredDimension(getMeasuredWidth(), resolveSize(getPaddingTop() + tallest + getPaddingBottom(), heightMeasureSpec));
    }
  }
}
