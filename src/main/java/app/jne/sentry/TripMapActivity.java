/*
 * Shows one saved trip's GPS trace and lets the user open its arrival point in an external map
 * app. onCreate builds the screen and then calls load. load reads up to 20,000 journal points for
 * the trip id on a single background thread and projects them with RouteProjection. It hands the
 * trace back on the UI thread to TraceView and keeps the raw points for openArrival. TraceView
 * fits the projected vertices to its size and applies pinch zoom and drag pan on top; the
 * Enquadrar button and every new trace reset both.
 */
package app.jne.sentry;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.jne.launcher.theme.ThemeTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TripMapActivity extends SentryActivity {
    /**
     * Single thread, so a queued refresh never runs alongside one in progress; it is shut down in
     * onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String id;
    private TextView state;
    private TraceView map;
    /**
     * Raw points of the last successful load; stays empty until then, which is what openArrival
     * checks first.
     */
    private List<RouteProjection.Point> points = List.of();
    /**
     * Set and cleared only on the UI thread; blocks a second load while one is in flight, e.g.
     * when Atualizar is tapped repeatedly.
     */
    private boolean loading;

    /**
     * Converts dp to pixels with the display density and rounds: at density 2.0, dp(20) gives 40
     * px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Null when the activity is opened without the extra; load then shows a prompt instead of
        // reading.
        id = getIntent().getStringExtra("tripId");
        ThemeTokens t = SentryTheme.tokens(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(16));
        root.setBackgroundColor(t.palette.background);
        setContentView(root);
        TextView title = new TextView(this); title.setText("Trajeto GPS salvo"); title.setTextSize(24); title.setTextColor(t.palette.textPrimary); root.addView(title);
        state = new TextView(this); state.setTextColor(t.palette.textSecondary); state.setTextSize(16); state.setPadding(0, dp(8), 0, dp(8)); root.addView(state);
        // A new LinearLayout is horizontal by default, so button gives these three actions equal
        // widths in one row.
        LinearLayout actions = new LinearLayout(this); root.addView(actions);
        button(actions, "Voltar", () -> finish());
        button(actions, "Atualizar", this::load);
        // The lambda reads map only when clicked, after map has been assigned below.
        button(actions, "Enquadrar", () -> map.reset());
        button(root, "Abrir chegada no app de mapas", this::openArrival);
        map = new TraceView(this, t);
        root.addView(map, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Called last because load writes to state and its result is drawn into map, both created
        // above.
        load();
    }

    private void button(LinearLayout parent, String text, Runnable action) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setMinHeight(dp(52)); b.setOnClickListener(v -> action.run());
        // Horizontal parents split the width equally by weight 1; vertical parents give the button
        // full width and wrapped height.
        if (parent.getOrientation() == LinearLayout.HORIZONTAL)
            parent.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        else parent.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void load() {
        if (loading || isFinishing() || isDestroyed()) return;
        // Only a UUID-shaped id (8-4-4-4-12 hex groups) reaches the journal; anything else stops
        // here without setting loading.
        if (id == null || !id.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) {
            state.setText("Selecione uma viagem no histórico para ver o trajeto."); return;
        }
        loading = true; state.setText("Carregando os pontos registrados…");
        worker.execute(() -> {
            try {
                // A journal failure or a row missing ts, latitude or longitude throws into the
                // catch below, so a partial list is never shown.
                JSONArray rows = ((SentryApp) getApplication()).runtime().journal.points(id, 20_000);
                List<RouteProjection.Point> loaded = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    loaded.add(new RouteProjection.Point(
                        row.getLong("ts"), row.getDouble("latitude"), row.getDouble("longitude")));
                }
                RouteProjection.Trace trace = RouteProjection.project(loaded);
                runOnUiThread(() -> {
                    // Cleared before the destroyed check so the flag never stays set.
                    loading = false;
                    if (isDestroyed()) return;
                    // Replaced only after projection succeeded; the immutable copy gives
                    // openArrival a stable list.
                    points = List.copyOf(loaded);
                    map.set(trace);
                    // Empty vertices means no valid GPS point survived projection; otherwise it
                    // shows counts, choosing singular or plural for the break count, e.g. 1
                    // lacuna, 3 lacunas.
                    state.setText(trace.vertices().isEmpty()
                        ? "Sem pontos GPS válidos nesta viagem. A distância por odômetro pode continuar disponível."
                        : trace.vertices().size() + " pontos · " + trace.breaks()
                            + (trace.breaks() == 1 ? " lacuna" : " lacunas")
                            + " · arraste e use pinça para ampliar. Desenho local sem mapa de ruas; trechos sem GPS não são conectados.");
                });
            } catch (Exception error) {
                runOnUiThread(() -> { loading = false; if (!isDestroyed()) state.setText("Não foi possível ler os pontos desta viagem."); });
            }
        });
    }

    private void openArrival() {
        if (points.isEmpty()) { Toast.makeText(this, "Esta viagem não tem posição de chegada registrada", Toast.LENGTH_LONG).show(); return; }
        // RouteProjection.arrival may yield null or out-of-range coordinates, which are dropped
        // silently below.
        RouteProjection.Point p = RouteProjection.arrival(points);
        if (p == null || !Double.isFinite(p.latitude()) || Math.abs(p.latitude()) > 90
            || !Double.isFinite(p.longitude()) || Math.abs(p.longitude()) > 180) return;
        // Locale.ROOT forces a dot decimal separator in every locale; latitude -23.5 and longitude
        // -46.25 give "-23.500000,-46.250000", used both as the geo point and as the query.
        String coordinate = String.format(Locale.ROOT, "%.6f,%.6f", p.latitude(), p.longitude());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coordinate + "?q=" + coordinate));
        try { startActivity(Intent.createChooser(intent, "Abrir chegada no mapa")); }
        catch (ActivityNotFoundException missing) { Toast.makeText(this, "Nenhum aplicativo de mapas disponível", Toast.LENGTH_LONG).show(); }
    }

    /**
     * shutdown lets an already running load finish; its UI callback checks isDestroyed before
     * touching views.
     */
    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

    private static final class TraceView extends View {
        private final ThemeTokens t; private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG); private final Paint dots = new Paint(Paint.ANTI_ALIAS_FLAG); private final float density;
        /**
         * trace starts as the projection of an empty list so onDraw always has a value; zoom stays
         * in [1, 20] and pan is in pixels.
         */
        private RouteProjection.Trace trace = RouteProjection.project(List.of()); private final ScaleGestureDetector detector; private float zoom = 1, panX, panY, lastX, lastY;
        TraceView(Context c, ThemeTokens theme) {
            super(c); t = theme; density = getResources().getDisplayMetrics().density; setContentDescription("Trajeto GPS, arraste para mover e use pinça para ampliar"); setFocusable(true);
            // Multiplies zoom by each pinch step and clamps it, e.g. zoom 18 × 1.5 gives 20;
            // non-finite factors are ignored.
            detector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() { @Override public boolean onScale(ScaleGestureDetector s) { float factor = s.getScaleFactor(); if (Float.isFinite(factor)) { zoom = Math.max(1, Math.min(20, zoom * factor)); invalidate(); } return true; } });
            line.setColor(theme.palette.accent); line.setStrokeWidth(3 * density); line.setStyle(Paint.Style.STROKE);
        }
        void reset() { zoom = 1; panX = panY = 0; invalidate(); }
        /**
         * Each new trace is shown fitted and centered, discarding the earlier zoom and pan.
         */
        void set(RouteProjection.Trace value) { trace = value; reset(); }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); c.drawColor(t.palette.surface); if (trace.vertices().isEmpty()) return; float pad = 30 * density;
            // Fits the trace inside the view minus 30 dp on each side, taking the tighter axis so
            // all of it shows, then multiplies by zoom; max(1, …) keeps the space positive in tiny
            // views. Example: 1000×600 px at density 2 leaves 880×480, so a trace 4 wide and 2
            // tall gets min(220, 240) = 220 px per unit.
            double scale = Math.min(Math.max(1f, getWidth() - pad * 2) / trace.width(), Math.max(1f, getHeight() - pad * 2) / trace.height()) * zoom;
            double cx = (trace.minX() + trace.maxX()) / 2, cy = (trace.minY() + trace.maxY()) / 2; Path path = new Path(); float start = 0, startY = 0, end = 0, endY = 0; boolean first = true;
            // The bounding-box center maps to the view center plus pan; y is subtracted because
            // screen y grows downward. A vertex with connect false starts a new subpath, leaving
            // gaps where GPS was missing, and the first and last points are kept for the dots.
            for (RouteProjection.Vertex v : trace.vertices()) { float x = (float) ((v.x() - cx) * scale + getWidth() / 2.0 + panX); float y = (float) (getHeight() / 2.0 - (v.y() - cy) * scale + panY); if (v.connect()) path.lineTo(x, y); else path.moveTo(x, y); if (first) { start = x; startY = y; first = false; } end = x; endY = y; }
            // The start dot uses the positive color, the end dot the accent color.
            c.drawPath(path, line); dots.setColor(t.palette.positive); c.drawCircle(start, startY, 6 * density, dots); dots.setColor(t.palette.accent); c.drawCircle(end, endY, 6 * density, dots);
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // The detector sees every event first so isInProgress is current for the move case
            // below.
            detector.onTouchEvent(e);
            switch (e.getActionMasked()) {
                // Stops a scrolling parent from taking over the drag.
                case MotionEvent.ACTION_DOWN -> { lastX = e.getX(); lastY = e.getY(); getParent().requestDisallowInterceptTouchEvent(true); return true; }
                // Pans only with one finger and no pinch; the last position is updated anyway so
                // the view does not jump when a pinch ends.
                case MotionEvent.ACTION_MOVE -> { if (!detector.isInProgress() && e.getPointerCount() == 1) { panX += e.getX() - lastX; panY += e.getY() - lastY; invalidate(); } lastX = e.getX(); lastY = e.getY(); return true; }
                // Reports a click for accessibility and lets the parent intercept touches again.
                case MotionEvent.ACTION_UP -> { performClick(); getParent().requestDisallowInterceptTouchEvent(false); return true; }
                case MotionEvent.ACTION_CANCEL -> { getParent().requestDisallowInterceptTouchEvent(false); return true; }
                // When a finger lifts, the last position moves to a finger that stays down.
                case MotionEvent.ACTION_POINTER_UP -> { int stays = e.getActionIndex() == 0 ? 1 : 0; lastX = e.getX(stays); lastY = e.getY(stays); return true; }
                // Returning true keeps later pointer events coming to this view.
                default -> { return true; }
            }
        }
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
