/*
 * Drives the vehicle's app start management screen through an accessibility service so that the
 * autostart switch for one permitted package is set, then reports the outcome. A request is
 * checked and posted to the main looper. There it records the target in shared static fields,
 * launches the manager and schedules the tick runnable. Accessibility events and delayed reposts
 * then keep calling step: it scrolls back to the top, finds the single text node equal to the app
 * label and a lone checkable control beside it, and taps it once its bounds hold steady. finish
 * clears the shared state, broadcasts the result, returns the user to an app and fires the
 * callbacks; attach must have run for any request to proceed.
 */
package com.peltefen.setup;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class BydAutostartAutomation {
    public static final String REQUEST = "com.peltefen.setup.AUTOSTART";
    /**
     * Action of the broadcast sent by finish, carrying a boolean "configured" extra.
     */
    public static final String RESULT = "com.peltefen.setup.AUTOSTART_RESULT";
    /**
     * Receivers of the result broadcast must hold this permission.
     */
    public static final String PERMISSION = "com.gpack.agent.permission.JNE_SETUP";

    @FunctionalInterface
    public interface Tap {
        /**
         * The Result passed in reports whether the gesture at those screen coordinates was
         * dispatched; only a false report aborts the run.
         */
        void at(int x, int y, Result done);
    }

    @FunctionalInterface
    public interface Result {
        void complete(boolean ok);
    }

    private static final String MANAGER = "com.byd.appstartmanagement";

    /**
     * Held weakly so this static field does not keep the service alive; every use re-reads it and
     * treats null as not connected.
     */
    private static volatile WeakReference<AccessibilityService> connected =
        new WeakReference<>(null);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Last seen bounds of the target switch; a tap happens only after two consecutive reads match,
     * and it is emptied after every scroll.
     */
    private static final Rect stableBounds = new Rect();
    /**
     * A non-null target means a run is in progress; the fields below belong to that run and are
     * reset by finish or by the next request.
     */
    private static String target;
    private static String label;
    private static Runnable completion;
    private static Result resultCompletion;
    private static boolean localRequest;
    private static boolean quietRequest;
    private static Tap tap;
    private static long deadline;
    /**
     * Earliest elapsedRealtime at which step may act, giving the screen time to settle after a
     * launch or a scroll.
     */
    private static long nextActionAt;
    /**
     * Bumped on every start and every finish, so a late tap result from an earlier run can be
     * recognised and ignored.
     */
    private static long generation;
    private static int scrolls;
    private static int backScrolls;
    private static boolean atTop;
    private static boolean clicked;
    /**
     * Last status text, appended to finish's log line.
     */
    private static String diagnostic = "";

    /**
     * A single shared instance, so that removeCallbacks(tick) cancels every pending step before a
     * new one is queued.
     */
    private static final Runnable tick = () -> step(connected.get());

    public static boolean supported(String packageName) {
        return BydAutostartPolicy.jneTarget(packageName);
    }

    public static void attach(AccessibilityService s) {
        connected = new WeakReference<>(s);
    }

    public static boolean isAttached() {
        return connected.get() != null;
    }

    public static void detach(AccessibilityService s) {
        // Only the currently attached service can detach. The active run is ended with false while
        // that service can still serve as the context.
        if (connected.get() == s) {
            finish(s, false);
            connected.clear();
        }
    }

    public static void request(Context c, String packageName, Runnable done) {
        requestInternal(c, packageName, done, null, false, null, false);
    }

    public static void requestMicroG(Context c, Result result) {
        requestMicroG(c, null, result);
    }

    public static void requestLocal(Context c, String packageName, Tap injector, Result result) {
        requestLocal(c, packageName, injector, false, result);
    }

    public static void requestLocal(Context c, String packageName, Tap injector, boolean quiet,
                                    Result result) {
        // True when the caller's application uid equals this process's uid.
        boolean own = c.getApplicationInfo().uid == Process.myUid();
        // Rejected requests complete with false immediately, before anything is posted to the main
        // looper.
        if (!BydAutostartPolicy.localTarget(c.getPackageName(), own, packageName) ||
            injector == null) {
            if (result != null) {
                result.complete(false);
            }
            return;
        }
        requestInternal(c, packageName, null, result, true, injector, quiet);
    }

    /**
     * Returns null when no service is attached, when there is no active root, or when the
     * framework throws.
     */
    public static String activePackage() {
        AccessibilityService service = connected.get();
        if (service == null) {
            return null;
        }
        try {
            AccessibilityNodeInfo root = service.getRootInActiveWindow();
            return root == null || root.getPackageName() == null ? null :
                root.getPackageName().toString();
        } catch (RuntimeException error) {
            return null;
        }
    }

    public static boolean back() {
        AccessibilityService service = connected.get();
        return service != null &&
            service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
    }

    public static void requestMicroG(Context c, Tap injector, Result result) {
        boolean own = c.getApplicationInfo().uid == Process.myUid();
        if (!BydAutostartPolicy.localMicroG(c.getPackageName(), own)) {
            if (result != null) {
                result.complete(false);
            }
            return;
        }
        requestInternal(c, BydAutostartPolicy.MICRO_G, null, result, true,
            injector, false);
    }

    private static void requestInternal(Context c, String packageName, Runnable done,
                                        Result result, boolean local, Tap injector,
                                        boolean quiet) {
        // All reads and writes of the static run state happen inside main-looper posts like this
        // one.
        main.post(() -> {
            AccessibilityService service = connected.get();
            boolean allowed = true;
            // Local requests re-check the local policy. Other requests need a supported target
            // that shares the caller's signing certificate.
            if (local) {
                allowed = BydAutostartPolicy.localTarget(c.getPackageName(),
                    c.getApplicationInfo().uid == Process.myUid(), packageName);
            } else if (!supported(packageName)) {
                allowed = false;
            } else {
                allowed = c.getPackageManager().checkSignatures(
                    c.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
            }
            if (service == null || !allowed) {
                if (done != null) { done.run(); }
                if (result != null) { result.complete(false); }
                return;
            }
            // A request for the package already in progress only merges its callbacks. A request
            // for another package first ends the current run with false.
            if (target != null) {
                if (target.equals(packageName)) {
                    // Same package already in progress: chain the callbacks.
                    if (done != null) {
                        Runnable old = completion;
                        // The earlier callback runs first; if it throws, the new one still runs
                        // before the error propagates.
                        completion = () -> {
                            if (old != null) {
                                try {
                                    old.run();
                                } catch (Throwable error) {
                                    done.run();
                                    throw error;
                                }
                            }
                            done.run();
                        };
                    }
                    if (result != null) {
                        Result old = resultCompletion;
                        resultCompletion = ok -> {
                            if (old != null) {
                                try {
                                    old.complete(ok);
                                } catch (Throwable error) {
                                    result.complete(ok);
                                    throw error;
                                }
                            }
                            result.complete(ok);
                        };
                    }
                    return;
                }
                finish(service, false);
            }
            try {
                PackageManager pm = c.getPackageManager();
                // The label is looked up before any state is set. For a missing package the catch
                // below then sees target null and fails the callbacks directly.
                label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
                Log.i("JNE.AutoStart", "target=" + packageName + " label=" + label);
                Intent open = pm.getLaunchIntentForPackage(MANAGER);
                if (open == null) {
                    throw new IllegalStateException("manager_missing");
                }
                target = packageName;
                localRequest = local;
                quietRequest = quiet;
                completion = done;
                resultCompletion = result;
                // Example: a start at elapsedRealtime 1000 gives a deadline of 21000 and no action
                // before 1450; the tick queued for 1250 reschedules itself 200 ms later.
                deadline = SystemClock.elapsedRealtime() + 20_000L;
                nextActionAt = SystemClock.elapsedRealtime() + 450L;
                generation += 1L;
                tap = injector;
                stableBounds.setEmpty();
                scrolls = 0;
                backScrolls = 0;
                clicked = false;
                atTop = false;
                service.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                main.postDelayed(tick, 250L);
            } catch (Exception error) {
                // Target is still null when the failure came before it was assigned; otherwise the
                // half-started run is ended through finish.
                if (target == null) {
                    if (done != null) { done.run(); }
                    if (result != null) { result.complete(false); }
                } else {
                    finish(service, false);
                }
            }
        });
    }

    public static void event(AccessibilityService s) {
        // Any accessibility event during a run queues an extra step; step cancels the other
        // pending ticks so they do not pile up.
        if (target != null) { main.post(tick); }
    }

    private static boolean ownWindow(AccessibilityNodeInfo n) {
        return n != null && MANAGER.contentEquals(n.getPackageName());
    }

    private static void labels(AccessibilityNodeInfo n,
                               List<AccessibilityNodeInfo> out, int depth) {
        // The entry check stops collecting once three matches are found, which is enough for the
        // caller to tell one match from several.
        if (n == null || depth > 30 || out.size() > 2) { return; }
        CharSequence text = n.getText();
        if (text != null && label.equalsIgnoreCase(text.toString().trim())) {
            out.add(n);
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            labels(n.getChild(i), out, depth + 1);
        }
    }

    private static void switches(AccessibilityNodeInfo n,
                                 List<AccessibilityNodeInfo> out, int depth) {
        // Collects checkable, visible, enabled nodes within ten levels of the given node.
        if (n == null || depth > 10) { return; }
        if (n.isCheckable() && n.isVisibleToUser() && n.isEnabled()) {
            out.add(n);
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            switches(n.getChild(i), out, depth + 1);
        }
    }

    private static AccessibilityNodeInfo findScroll(AccessibilityNodeInfo n,
                                                    int depth) {
        // Returns the first scrollable node in depth-first pre-order, or null within thirty
        // levels.
        if (n == null || depth > 30) { return null; }
        if (n.isScrollable()) { return n; }
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo found = findScroll(n.getChild(i), depth + 1);
            if (found != null) { return found; }
        }
        return null;
    }

    private static AccessibilityNodeInfo root(AccessibilityService s) {
        AccessibilityNodeInfo active = s.getRootInActiveWindow();
        // Prefers the active window. Otherwise it scans all windows for one whose root belongs to
        // the manager package.
        if (ownWindow(active)) { return active; }
        List<AccessibilityWindowInfo> windows = s.getWindows();
        if (windows != null) {
            for (AccessibilityWindowInfo window : windows) {
                AccessibilityNodeInfo root = window.getRoot();
                if (ownWindow(root)) { return root; }
            }
        }
        return null;
    }

    private static void step(AccessibilityService service) {
        // Cancelling first ensures that each path below leaves at most one tick queued.
        main.removeCallbacks(tick);
        if (target == null || service == null) { return; }
        if (SystemClock.elapsedRealtime() > deadline) {
            finish(service, false);
            return;
        }
        if (SystemClock.elapsedRealtime() < nextActionAt) {
            main.postDelayed(tick, nextActionAt - SystemClock.elapsedRealtime());
            return;
        }
        try {
            AccessibilityNodeInfo root = root(service);
            if (root == null) {
                diagnostic = "manager_window_unavailable";
                main.postDelayed(tick, 350L);
                return;
            }
            // Scrolls backward until that fails or eight attempts are used, so the search starts
            // from the top. atTop then stays true for the rest of the run.
            if (!atTop) {
                AccessibilityNodeInfo scroll = findScroll(root, 0);
                if (backScrolls < 8 && scroll != null &&
                    scroll.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
                    backScrolls++;
                    stableBounds.setEmpty();
                    nextActionAt = SystemClock.elapsedRealtime() + 450L;
                    main.postDelayed(tick, 450L);
                    return;
                }
                atTop = true;
            }
            List<AccessibilityNodeInfo> matches = new ArrayList<>();
            labels(root, matches, 0);
            diagnostic = "matches=" + matches.size() + " back=" + backScrolls +
                " forward=" + scrolls;
            // With zero matches or several matches the label is ambiguous or off-screen, and
            // control falls through to the forward scroll.
            if (matches.size() == 1) {
                AccessibilityNodeInfo node = matches.get(0);
                Rect labelBounds = new Rect();
                node.getBoundsInScreen(labelBounds);
                // Starts at the label node itself and climbs up to four parents, looking for a
                // subtree holding exactly one switch, such as the row containing both.
                for (int level = 0; level < 5 && node != null; level++, node = node.getParent()) {
                    List<AccessibilityNodeInfo> controls = new ArrayList<>();
                    switches(node, controls, 0);
                    diagnostic = "matches=1 controls=" + controls.size() + " level=" + level;
                    if (controls.size() != 1) { continue; }
                    AccessibilityNodeInfo toggle = controls.get(0);
                    Rect bounds = new Rect();
                    toggle.getBoundsInScreen(bounds);
                    // The switch must overlap the label vertically. Example: a label spanning
                    // 200–260 and a switch spanning 270–330 belong to different rows, so the
                    // switch is skipped.
                    if (bounds.bottom <= labelBounds.top || bounds.top >= labelBounds.bottom) {
                        continue;
                    }
                    // The run counts as configured as soon as the matched switch reads checked,
                    // autostart on.
                    if (toggle.isChecked()) {
                        finish(service, true);
                        return;
                    }
                    if (!clicked) {
                        // The first sighting only records the bounds and waits 180 ms; the tap
                        // happens when the next read returns identical bounds.
                        if (!stableBounds.equals(bounds)) {
                            stableBounds.set(bounds);
                            nextActionAt = SystemClock.elapsedRealtime() + 180L;
                            main.postDelayed(tick, 180L);
                            return;
                        }
                        Log.i("JNE.AutoStart", "tap bounds=" + bounds.toShortString());
                        if (tap != null) {
                            clicked = true;
                            // The captured generation lets a result that arrives after a finish or
                            // a restart be ignored.
                            final long ticket = generation;
                            tap.at(bounds.centerX(), bounds.centerY(), ok ->
                                main.post(() -> {
                                    if (ticket == generation && target != null && !ok) {
                                        finish(service, false);
                                    }
                                }));
                        } else {
                            // Without a tap injector the node's click action is used; clicked
                            // records whether it was accepted, so a rejected click is tried again
                            // on the next tick.
                            clicked = toggle.performAction(
                                AccessibilityNodeInfo.ACTION_CLICK);
                        }
                    }
                    diagnostic += " checked=" + toggle.isChecked() +
                        " tapped=" + clicked;
                    // After the tap, the switch is polled every 350 ms until it reads checked or
                    // the deadline passes.
                    main.postDelayed(tick, 350L);
                    return;
                }
            }
            // Forward scrolling happens only before a click and at most sixteen times; a
            // successful scroll resets stableBounds because row positions shift.
            if (!clicked && scrolls < 16) {
                AccessibilityNodeInfo scroll = findScroll(root, 0);
                if (scroll != null &&
                    scroll.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) {
                    scrolls++;
                    stableBounds.setEmpty();
                    nextActionAt = SystemClock.elapsedRealtime() + 450L;
                }
            }
            main.postDelayed(tick, 500L);
        } catch (RuntimeException error) {
            // Any runtime error while reading nodes ends the run with false.
            finish(service, false);
        }
    }

    private static void finish(Context c, boolean ok) {
        Log.i("JNE.AutoStart", "configured=" + ok + " " + diagnostic);
        main.removeCallbacks(tick);
        // Values are snapshotted before clearing, so the broadcast and callbacks use this run's
        // data. A callback that starts a new request therefore finds idle state.
        String runTarget = target;
        Runnable done = completion;
        Result result = resultCompletion;
        boolean local = localRequest;
        boolean quiet = quietRequest;
        label = null;
        target = null;
        localRequest = false;
        quietRequest = false;
        completion = null;
        resultCompletion = null;
        tap = null;
        // Invalidates any pending tap result of the run just ended.
        generation += 1L;
        if (runTarget != null && c != null) {
            // Only supported targets get the broadcast, limited to that package and to holders of
            // PERMISSION.
            if (supported(runTarget)) {
                c.sendBroadcast(new Intent(RESULT).setPackage(runTarget)
                    .putExtra("configured", ok), PERMISSION);
            }
            // Local requests return the user to the requesting app; other requests bring the
            // target package to the front.
            String back = local ? c.getPackageName() : runTarget;
            if (!quiet) {
                try {
                    Intent launch = c.getPackageManager()
                        .getLaunchIntentForPackage(back);
                    if (launch != null) {
                        c.startActivity(launch.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        // Callbacks run last, after all state has been cleared.
        if (done != null) { done.run(); }
        if (result != null) { result.complete(ok); }
    }

    private BydAutostartAutomation() {
    }
}
