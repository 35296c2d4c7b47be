/*
 * Shows a PIN keypad whose behaviour depends on the mode extra: unlock, create, change, disable,
 * or float, which confirms a command from the floating controls. Key presses go through press into
 * the typed buffer, and OK calls submit. When the current PIN is needed, submit checks it on a
 * background thread and hands the result to checked on the main thread; otherwise it walks the
 * two-step entry of a new PIN and saves it on a background thread. paint redraws the whole screen
 * from mode, step and typed, and it reposts itself every second while a lockout wait lasts. busy
 * blocks input while a background check or save runs.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

/**
 * PIN prompt for unlocking the app, creating, changing or disabling the app PIN,
 * and confirming protected commands from the floating controls.
 */
public final class LockActivity extends SentryActivity {

    public static final String MODE = "mode";
    public static final String COMMAND = "command";

    /**
     * Digit presses beyond this length are dropped, which keeps the buffer within the 4-to-8 rule
     * checked in submit.
     */
    private static final int MAX = 8;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in paint and onDestroy can cancel the pending
     * countdown repost.
     */
    private final Runnable tick = this::paint;
    private final StringBuilder typed = new StringBuilder();

    /**
     * first holds the new PIN from step 1 until step 2 compares against it, and is reset to null
     * on a mismatch.
     */
    private String mode, command, first;
    private int step; // 0 entering current, 1 new, 2 confirm new
    private boolean busy;
    private TextView title, sub, dots, message;
    private Typeface body, heading;

    public static Intent unlock(Context c) {
        return new Intent(c, LockActivity.class)
                .putExtra(MODE, "unlock")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Float mode opens in its own task with no animation, and done removes that task again.
     */
    public static Intent floatAction(Context c, String command) {
        return new Intent(c, LockActivity.class)
                .putExtra(MODE, "float").putExtra(COMMAND, command)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    @Override protected boolean lockExempt() { return true; }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        mode = getIntent().getStringExtra(MODE); if (mode == null) mode = "unlock";
        command = getIntent().getStringExtra(COMMAND);
        // Only the three listed commands are accepted in float mode; any other command, or null,
        // finishes the screen before layout, so checked never passes an unlisted command to
        // runtime().command.
        if ("float".equals(mode)
                && !Set.of("dashcam.stop", "sentinel.disable", "capture.pause").contains(command)) { finish(); return; }

        // If loading either asset font throws, both faces fall back to system sans-serif families.
        try {
            body = Typeface.createFromAsset(getAssets(), "fonts/Inter.ttf");
            heading = Typeface.createFromAsset(getAssets(), "fonts/Sora.ttf");
        } catch (RuntimeException ignored) {
            body = Typeface.create("sans-serif", Typeface.NORMAL);
            heading = Typeface.create("sans-serif-medium", Typeface.BOLD);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(BG);
        root.setPadding(px(24), px(16), px(24), px(16));

        title = label(30, TEXT, heading);
        sub = label(17, MUTED, body);
        dots = label(40, GOLD, heading);
        dots.setLetterSpacing(0.30f);
        message = label(16, BAD, body);
        root.addView(title);
        root.addView(sub);
        root.addView(dots, lp(ViewGroup.LayoutParams.WRAP_CONTENT, px(64), 10));
        root.addView(message, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4));
        root.addView(keypad(), lp(px(420), ViewGroup.LayoutParams.WRAP_CONTENT, 10));

        // Unlock mode has no cancel button, only a recovery hint; back is routed home in
        // onBackPressed instead of finishing.
        if ("unlock".equals(mode)) {
            TextView forgot = label(15, MUTED, body);
            forgot.setText("Esqueceu? Remova pelo JNE App: Meu Carro → Sentry → Senha do app.");
            root.addView(forgot, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
        } else {
            TextView cancel = key("Cancelar", 18);
            cancel.setOnClickListener(v -> done());
            root.addView(cancel, lp(px(220), px(56), 14));
        }
        setContentView(root);
        // Modes that must prove the current PIN start at step 0. Create, or any other unrecognised
        // mode, starts at step 1 and goes straight to choosing a new PIN.
        step = "change".equals(mode) || "disable".equals(mode) || "float".equals(mode) || "unlock".equals(mode) ? 0 : 1;
        paint();
    }

    private void paint() {
        boolean current = step == 0;
        title.setText("unlock".equals(mode) ? "JNE Sentry travado"
                : "create".equals(mode) ? "Criar senha do app"
                : "change".equals(mode) ? "Trocar senha do app"
                : "disable".equals(mode) ? "Desligar senha do app" : "Confirme com a senha");
        // The warning about being unable to recover the PIN is added only in create mode, and only
        // when the remote link reports not paired.
        sub.setText(current ? "float".equals(mode) ? floatText() : "Digite a senha do app."
                : step == 1 ? "Escolha de 4 a 8 números."
                + ("create".equals(mode) && !((SentryApp) getApplication()).runtime().remote.paired()
                ? " Esta central não está vinculada ao JNE App: se esquecer a senha, só reinstalando." : "")
                : "Digite de novo para confirmar.");
        StringBuilder mark = new StringBuilder();
        for (int i = 0; i < typed.length(); i++) mark.append('●');
        dots.setText(mark.length() == 0 ? "—" : mark.toString());

        // The wait is rounded up to whole seconds; for example 1500 ms gives (1500+999)/1000 = 2
        // s, and 1000 ms gives 1 s. Removing the callback first keeps repeated paint calls from
        // stacking several ticks.
        long wait = AppLock.waitMs(this);
        main.removeCallbacks(tick);
        if (current && wait > 0) {
            message.setText("Muitas tentativas. Tente de novo em " + ((wait + 999) / 1000) + " s.");
            main.postDelayed(tick, 1000);
        } else if (current && message.getText().toString().startsWith("Muitas")) message.setText("");
    }

    private String floatText() {
        return "dashcam.stop".equals(command) ? "Para desligar a Dashcam, digite a senha."
                : "sentinel.disable".equals(command) ? "Para desligar a Sentinela, digite a senha."
                : "Para pausar as gravações, digite a senha.";
    }

    private void press(String k) {
        // Input is ignored while a check or save thread is running, so the buffer cannot change
        // under it.
        if (busy) return;
        if ("⌫".equals(k)) {
            if (typed.length() > 0) typed.setLength(typed.length() - 1);
            message.setText("");
            paint();
            return;
        }
        if ("OK".equals(k)) { submit(); return; }
        if (typed.length() < MAX) typed.append(k);
        message.setText("");
        paint();
    }

    private void submit() {
        String input = typed.toString();
        // An invalid entry leaves typed untouched, so the user can keep typing or delete digits.
        if (!AppLockPolicy.validPin(input)) { message.setText("A senha tem de 4 a 8 números."); return; }
        if (step == 0) {
            // The wait is checked again so that a lockout shows the countdown instead of starting
            // another check.
            if (AppLock.waitMs(this) > 0) { paint(); return; }
            busy = true;
            message.setText("Conferindo…");
            // The check runs off the main thread. Its result is posted back, where busy is reset
            // before checked runs.
            new Thread(() -> {
                AppLock.Check r = AppLock.check(this, input);
                main.post(() -> { busy = false; checked(r); });
            }, "jne-lock-check").start();
            return;
        }
        if (step == 1) { first = input; typed.setLength(0); step = 2; message.setText(""); paint(); return; }
        // A mismatch discards first and returns to step 1, so both entries must be typed again.
        if (!input.equals(first)) {
            first = null; typed.setLength(0); step = 1;
            message.setText("As senhas não conferem. Comece de novo.");
            paint();
            return;
        }
        // Reached only after step 2 has matched step 1, which happens in create mode and after a
        // successful change check.
        busy = true;
        message.setText("Salvando…");
        new Thread(() -> {
            AppLock.set(this, input);
            main.post(() -> { busy = false; toast("Senha do app ligada ✓"); setResult(RESULT_OK); finish(); });
        }, "jne-lock-set").start();
    }

    private void checked(AppLock.Check result) {
        // The buffer is cleared whatever the result, so a wrong PIN leaves the dots empty.
        typed.setLength(0);
        if (result == AppLock.Check.WAIT) { message.setText(""); paint(); return; }
        if (result == AppLock.Check.WRONG) { message.setText("Senha errada."); paint(); return; }
        // Any result other than WAIT or WRONG counts as success. mode is never null here because
        // onCreate defaults it to unlock.
        message.setText("");
        switch (mode) {
            // After the current PIN is accepted, change mode moves on to choosing and confirming
            // the new one.
            case "change": step = 1; paint(); return;
            case "disable":
                AppLock.clear(this); toast("Senha do app desligada"); setResult(RESULT_OK); finish(); return;
            case "float":
                ((SentryApp) getApplication()).runtime().command(command);
                toast("dashcam.stop".equals(command) ? "Dashcam desligada"
                        : "sentinel.disable".equals(command) ? "Sentinela desligada"
                        : "Gravações pausadas · o Sentry continua conectado");
                done(); return;
            // Unlock, and any other mode not listed, returns RESULT_OK to the caller.
            default: setResult(RESULT_OK); finish();
        }
    }

    @Override public void onBackPressed() {
        // Outside unlock mode, back behaves like Cancel. In unlock mode it opens the home screen,
        // or moves the task back if that launch throws, so the locked screen is never dismissed.
        if (!"unlock".equals(mode)) { done(); return; }
        try {
            startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
            moveTaskToBack(true);
        }
    }

    private void done() { if ("float".equals(mode)) finishAndRemoveTask(); else finish(); }

    private LinearLayout keypad() {
        LinearLayout pad = new LinearLayout(this);
        pad.setOrientation(LinearLayout.VERTICAL);
        // The last row holds delete, 0 and OK; every key gets equal weight within its row.
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"⌫", "0", "OK"}};
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(this);
            for (String k : row) {
                TextView b = key(k, "OK".equals(k) ? 22 : 28);
                b.setOnClickListener(v -> press(k));
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        0, px(76), 1f);
                p.setMargins(px(6), px(6), px(6), px(6));
                line.addView(b, p);
            }
            pad.addView(line);
        }
        return pad;
    }

    private TextView key(String value, int sp) {
        TextView b = new TextView(this);
        b.setText(value); b.setTextSize(sp);
        b.setTextColor("OK".equals(value) ? BG : TEXT);
        b.setGravity(Gravity.CENTER);
        b.setTypeface(heading);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(px(18));
        shape.setColor("OK".equals(value) ? GOLD : SURFACE2);
        b.setBackground(shape);
        // Gives the delete key a spoken label instead of the symbol.
        b.setContentDescription("⌫".equals(value) ? "Apagar" : value);
        b.setClickable(true); b.setFocusable(true);
        return b;
    }

    private TextView label(int sp, int color, Typeface face) {
        TextView t = new TextView(this); t.setTextSize(sp); t.setTextColor(color);
        t.setTypeface(face); t.setGravity(Gravity.CENTER); return t;
    }

    private LinearLayout.LayoutParams lp(int w, int h, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h); p.gravity = Gravity.CENTER_HORIZONTAL;
        p.setMargins(0, px(top), 0, 0); return p;
    }
    /**
     * Converts dp to pixels and rounds; for example 24 dp at density 2.75 gives 66 px.
     */
    private int px(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Drops pending ticks and any main-thread posts still queued before the activity goes away.
     */
    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); super.onDestroy(); }
}
