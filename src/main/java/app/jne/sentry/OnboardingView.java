/*
 * Builds a two-step onboarding screen in code. Step 0 welcomes the user, any other step compares a
 * free plan with a paid one, and the callback reports the choice as "free" or "premium". show
 * rebuilds every child from scratch whenever the step changes, so the current step is the only
 * state that survives a switch. Each screen stacks a header, a scrolling content column that takes
 * the spare height, an action row and a bottom bar. Layout choices re-read the screen width
 * through wide() on every call, so a rebuild after a configuration change picks up the new
 * arrangement.
 */
package app.jne.sentry;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

final class OnboardingView extends LinearLayout {
    private final SentryUi ui;
    private final Consumer<String> done;
    /**
     * Written only by show; 0 means the welcome step and every other value is treated as the plan
     * step.
     */
    private int step;

    OnboardingView(Context context, int step, Consumer<String> done) {
        super(context);
        this.ui = new SentryUi(context);
        this.done = done;
        setOrientation(VERTICAL); setBackgroundColor(ui.palette.background); show(step);
    }

    int step() { return step; }
    /**
     * Reads the live configuration on each call, so a width of 700 dp or more puts rows side by
     * side and 699 dp keeps the stacked layout.
     */
    private boolean wide() { return getResources().getConfiguration().screenWidthDp >= 700; }

    private void show(int value) {
        // Clearing all children first lets the forward and back buttons call show again without
        // stacking a second copy of the screen below the first.
        step = value; removeAllViews();
        setPadding(ui.dp(24), ui.dp(16), ui.dp(24), ui.dp(12));

        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(getContext());
        mark.setImageResource(R.drawable.ic_jne_sentry);
        mark.setContentDescription("JNE Sentry");
        header.addView(mark, new LayoutParams(ui.dp(44), ui.dp(44)));
        TextView brand = ui.text("JNE SENTRY", 17, true);
        brand.setPadding(ui.dp(12), 0, 0, 0);
        header.addView(brand, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The progress label only tells 0 from non-zero, matching how the rest of show picks the
        // step.
        TextView progress = ui.text(value == 0 ? "BOAS-VINDAS · 1 DE 2" : "SEU PLANO · 2 DE 2", 12, false);
        header.addView(progress); addView(header); ui.gap(this, 12);

        ScrollView scroll = new ScrollView(getContext()); scroll.setFillViewport(true);
        LinearLayout content = ui.column(0); content.setGravity(Gravity.CENTER_VERTICAL);
        // A height of 0 with weight 1 lets the scroll area take whatever height the header,
        // actions and bottom bar leave, so the buttons stay visible and only the content scrolls.
        scroll.addView(content); addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        if (value == 0) welcome(content); else plans(content); ui.gap(this, 10);

        LinearLayout actions = new LinearLayout(getContext());
        // The two long plan buttons stack vertically on narrow screens; the single welcome button
        // and the wide layout use a horizontal row.
        actions.setOrientation(value != 0 && !wide() ? VERTICAL : HORIZONTAL);
        if (value == 0) actions.addView(ui.button("Avançar", true, () -> show(1)),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        else {
            Button local = ui.button("Continuar no gratuito", false, () -> done.accept("free"));
            Button paid = ui.button("Vincular conta e ver o plano JNE Sentry", true, () -> done.accept("premium"));
            // On wide screens both buttons share the row equally by weight; otherwise each spans
            // the full width.
            LayoutParams first = wide() ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1) : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Puts 12 dp to the right of the first button when the buttons sit side by side, or 8
            // dp below it when they are stacked, never both.
            first.setMargins(0, 0, wide() ? ui.dp(12) : 0, wide() ? 0 : ui.dp(8));
            actions.addView(local, first);
            actions.addView(paid, wide() ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1) : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        addView(actions); ui.gap(this, 8);

        LinearLayout bottom = new LinearLayout(getContext()); bottom.setGravity(Gravity.CENTER_VERTICAL);
        if (value != 0) bottom.addView(ui.button("Voltar", false, () -> show(0)));
        TextView note = ui.text("As gravações ficam no seu carro.", 13, false);
        note.setPadding(ui.dp(12), 0, 0, 0); bottom.addView(note, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(bottom);

        // The fade and 10 dp slide-up run only when the system allows animators; with animations
        // turned off the content appears at full opacity in place.
        if (ValueAnimator.areAnimatorsEnabled()) {
            content.setAlpha(0); content.setTranslationY(ui.dp(10));
            content.animate().alpha(1).translationY(0).setDuration(220).start();
        }
    }

    private void welcome(LinearLayout content) {
        LinearLayout hero = new LinearLayout(getContext());
        hero.setOrientation(wide() ? HORIZONTAL : VERTICAL); hero.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout copy = ui.column(wide() ? 16 : 4);
        copy.addView(ui.text("BEM-VINDO AO JNE SENTRY", 13, false)); ui.gap(copy, 16);
        copy.addView(ui.text("Seu carro.\nSempre por perto.", wide() ? 40 : 31, true)); ui.gap(copy, 16);
        copy.addView(ui.text("Grave seus trajetos e cuide do carro quando estiver estacionado. Tudo em um lugar simples, feito para a sua central.", 18, false));
        ui.gap(copy, 18); feature(copy, "Dashcam", "As quatro câmeras durante os trajetos.");
        feature(copy, "Sentinela", "Vídeos de eventos quando o carro estiver desligado."); ui.gap(copy, 18);
        hero.addView(copy, wide() ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1) : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The decorative artwork appears only on wide screens; narrow screens show the text column
        // alone at full width.
        if (wide()) {
            FrameLayout art = new FrameLayout(getContext());
            art.addView(new WelcomeArtwork(getContext()), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            ImageView symbol = new ImageView(getContext());
            symbol.setImageResource(R.drawable.ic_jne_sentry);
            symbol.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams symbolParams = new FrameLayout.LayoutParams(ui.dp(180), ui.dp(180), Gravity.CENTER);
            // Hides the circles and the second logo from accessibility services, because the
            // header mark already carries the content description.
            art.addView(symbol, symbolParams); art.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // The artwork has a fixed 340 dp height and weight 0.8 against the text column's 1, so
            // it takes about 44% of the row width.
            hero.addView(art, new LayoutParams(0, ui.dp(340), 0.8f));
        }
        content.addView(hero);
    }

    private void feature(LinearLayout content, String title, String subtitle) {
        TextView row = ui.text(title + "  ·  " + subtitle, 15, false); row.setPadding(0, ui.dp(7), 0, ui.dp(7));
        content.addView(row);
    }

    private void plans(LinearLayout content) {
        content.addView(ui.text("Escolha como quer usar", wide() ? 29 : 26, true)); ui.gap(content, 6);
        content.addView(ui.text("Comece no gratuito. O plano JNE Sentry pode ser escolhido depois, pela sua conta.", 16, false));
        ui.gap(content, 18);
        FrameLayout split = new FrameLayout(getContext());
        // Clipping to the outline keeps the painted diagonal panel inside the container's
        // background shape instead of spilling past its corners.
        split.setBackground(ui.shape(ui.palette.surface, 24)); split.setClipToOutline(true);
        // Added before the comparison row so it draws underneath both plan cards; it gets the same
        // wide flag so its diagonal matches the row orientation.
        split.addView(new SplitBackground(getContext(), wide()), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout comparison = new LinearLayout(getContext());
        // The comparison row wraps its height and so sets the container's height, while the
        // background view stretches to fill it.
        comparison.setOrientation(wide() ? HORIZONTAL : VERTICAL); split.addView(comparison, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout local = plan("GRATUITO", "Tudo no seu carro", "Sem mensalidade para uso local",
                new String[] { "Dashcam nas quatro câmeras", "Sentinela com vídeos de eventos", "Gravações em loop e galeria local", "Assistir na própria central" });
        LinearLayout premium = plan("PLANO JNE SENTRY", "Seu carro, de onde estiver", "Mensal ou anual, pelo contas-carro.example",
                new String[] { "Tudo do plano gratuito", "Câmeras ao vivo e gravações pelo celular", "Ouvir e falar pelo carro", "Localização do carro no JNE App" });
        comparison.addView(local, wide() ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1) : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        comparison.addView(premium, wide() ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1) : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(split, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); ui.gap(content, 10);
        content.addView(ui.text("Escolher Premium não ativa uma cobrança. O plano é contratado e confirmado no contas-carro.example.", 13, false));
    }

    private LinearLayout plan(String badge, String title, String subtitle, String[] items) {
        // Builds one plan card with an accent badge, title and subtitle, then one check-marked row
        // per item in array order; an empty array gives a card with only the headings.
        LinearLayout box = ui.column(wide() ? 28 : 20);
        TextView label = ui.text(badge, 13, true); label.setTextColor(ui.palette.accent); box.addView(label); ui.gap(box, 10);
        box.addView(ui.text(title, 23, true)); ui.gap(box, 6); box.addView(ui.text(subtitle, 14, false)); ui.gap(box, 18);
        for (String item : items) { TextView row = ui.text("✓  " + item, 15, false); row.setPadding(0, ui.dp(7), 0, ui.dp(7)); box.addView(row); }
        ui.gap(box, 18); return box;
    }

    /**
     * Draws a soft radial glow with two thin rings, centred in the view.
     */
    private final class WelcomeArtwork extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        WelcomeArtwork(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            // The radius is 90% of half the smaller side: in a 400 by 340 view the centre is at
            // 200,170, the radius is 153 and the inner ring 122.4.
            float x = getWidth() / 2f, y = getHeight() / 2f, radius = Math.min(x, y) * 0.9f;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(x, y, radius, new int[] {
                    SentryUi.blend(ui.palette.background, ui.palette.accent, 0.20f), ui.palette.background }, null, Shader.TileMode.CLAMP));
            // The shader is cleared before stroking; otherwise the rings would be painted with the
            // gradient instead of the blended colour.
            canvas.drawCircle(x, y, radius, paint); paint.setShader(null); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ui.dp(1)); paint.setColor(SentryUi.blend(ui.palette.background, ui.palette.accent, 0.30f));
            canvas.drawCircle(x, y, radius * 0.8f, paint); canvas.drawCircle(x, y, radius, paint);
        }
    }

    /**
     * Paints one tinted panel cut by a diagonal edge, plus a thin line along that edge, behind the
     * two plan cards.
     */
    private final class SplitBackground extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final boolean landscape;
        SplitBackground(Context context, boolean landscape) {
            super(context); this.landscape = landscape; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(); Path panel = new Path();
            // In landscape the edge runs from 55% of the width at the top to 45% at the bottom, so
            // a 1000-wide view goes from x=550 to x=450 with the right side filled; otherwise it
            // runs from 52% of the height on the left to 48% on the right with the lower part
            // filled.
            if (landscape) { panel.moveTo(w * 0.55f, 0); panel.lineTo(w, 0); panel.lineTo(w, h); panel.lineTo(w * 0.45f, h); }
            else { panel.moveTo(0, h * 0.52f); panel.lineTo(w, h * 0.48f); panel.lineTo(w, h); panel.lineTo(0, h); }
            panel.close(); paint.setShader(new LinearGradient(0, 0, w, h,
                    SentryUi.blend(ui.palette.surface, ui.palette.accent, 0.12f), SentryUi.blend(ui.palette.surfaceElevated, ui.palette.accent, 0.04f),
                    Shader.TileMode.CLAMP));
            // Clearing the shader lets the plain blended colour apply to the divider line.
            canvas.drawPath(panel, paint); paint.setShader(null); paint.setColor(SentryUi.blend(ui.palette.surface, ui.palette.accent, 0.32f));
            paint.setStrokeWidth(ui.dp(1));
            if (landscape) canvas.drawLine(w * 0.55f, 0, w * 0.45f, h, paint);
            else canvas.drawLine(0, h * 0.52f, w, h * 0.48f, paint);
        }
    }
}
