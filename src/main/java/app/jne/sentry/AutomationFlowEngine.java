/*
 * Runs user-defined automation programs as small step machines, one tick at a time, without
 * blocking. Each public entry point first calls configure to swap in the current program list,
 * cancelling runs whose programs changed. It then may start runs: tick on condition edges, event
 * on matching events, manual on request. Finally advance moves every active run forward under
 * shared step budgets. Each run walks a stack of frames, one per called program. Every state
 * change goes through emit to the observer, and if the observer throws once, the engine refuses
 * all later calls.
 */
package app.jne.sentry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Bounded, depth-first, nonblocking executor for the validated graph DSL. */
public final class AutomationFlowEngine {
    /**
     * MAX_ACTIVE caps concurrent runs in start, MAX_STEPS_PER_RUN caps a run's total steps across
     * all ticks, and MAX_WORK_PER_TICK is one budget shared by all runs in a single advance pass.
     */
    private static final int MAX_ACTIVE = 16, MAX_STEPS_PER_RUN = 128, MAX_WORK_PER_TICK = 64;
    /**
     * Edge-detection state for enabled condition-triggered programs only, keyed by program id; an
     * entry is replaced when the program definition no longer equals the stored one.
     */
    private final Map<String, State> states = new HashMap<>();
    /**
     * Cooldown is checked on both wall-clock and elapsed time, so a clock jump in either one
     * cannot shorten it; a value that moves backwards also blocks a start.
     */
    private final Map<String, Long> lastFire = new HashMap<>();
    private final Map<String, Long> lastElapsed = new HashMap<>();
    private final List<Run> active = new ArrayList<>();
    private Map<String, AutomationProgram.Program> programs = Collections.emptyMap();
    private final Actions actions; private final Observer observer;
    /**
     * Once set, configure throws on every call, so nothing runs until a new engine is built.
     */
    private boolean persistenceFailed;

    public AutomationFlowEngine(Actions actions, Observer observer) {
        this.actions = Objects.requireNonNull(actions); this.observer = Objects.requireNonNull(observer);
    }

    public enum Result { SUCCEEDED, FAILED, UNAVAILABLE, PENDING }
    public interface Actions {
        Result execute(AutomationRules.Action action);
        default Result poll(AutomationRules.Action action) { return Result.UNAVAILABLE; }
        default long readbackTimeoutMs(AutomationRules.Action action) { return 15_000L; }
    }
    public interface Observer { void transition(Entry entry); }
    public record Entry(String runId, String programId, String programName, String state, int step, String detail,
                        long at) {}
    /**
     * The dependency map holds every program this run may touch. start uses it to keep two runs
     * off the same program, and configure uses it to cancel the run when any of them changes. The
     * started field is on the elapsed clock.
     */
    private static final class Run {
        final String id = UUID.randomUUID().toString(); final AutomationProgram.Program root;
        final Deque<Frame> stack = new ArrayDeque<>(); final Map<String, AutomationProgram.Program> dependencies = new HashMap<>();
        final long started; int operations; long waitUntil; AutomationRules.Action pendingAction; long actionDeadline;
        Run(AutomationProgram.Program root, long started) {
            this.root = root; this.started = started; stack.push(new Frame(root)); dependencies.put(root.id(), root);
        }
    }
    /**
     * The index field points to the next step to run in this frame's program.
     */
    private static final class Frame { final AutomationProgram.Program program; int index; Frame(AutomationProgram.Program program) { this.program = program; } }
    /**
     * The previous field is the last known truth (null means no usable sample yet), observed
     * records that a known sample was ever seen, and occurrence is the schedule occurrence of the
     * last TRUE sample.
     */
    private static final class State { final AutomationProgram.Program program; boolean observed; AutomationProgram.Truth previous; String occurrence; State(AutomationProgram.Program program) { this.program = program; } }

    /**
     * Only wall-clock cooldowns are restored, and null keys, null values and negative values are
     * skipped. Restoring after states exist would mix in stale cooldowns, hence the guard.
     */
    public synchronized void restoreCooldowns(Map<String, Long> saved) {
        if (!active.isEmpty() || !states.isEmpty()) throw new IllegalStateException("Restore before first tick");
        for (Map.Entry<String, Long> entry : saved.entrySet()) if (entry.getKey() != null && entry.getValue() != null && entry.getValue() >= 0) lastFire.put(entry.getKey(), entry.getValue());
    }
    public synchronized Map<String, Long> cooldowns() { return Map.copyOf(lastFire); }
    public synchronized List<Entry> running(long at) {
        List<Entry> out = new ArrayList<>(); for (Run run : active) out.add(entry(run, "RUNNING", "checkpoint", at)); return out;
    }

    /**
     * Each enabled condition program fires at most on a FALSE→TRUE edge. A disabled or
     * non-condition program has its state dropped, so it starts fresh if it is switched back.
     */
    public synchronized void tick(List<AutomationProgram.Program> configured, AutomationProgram.Snapshot s) {
        configure(configured, s);
        for (AutomationProgram.Program p : configured) {
            if (!p.enabled() || p.trigger() != AutomationProgram.Trigger.CONDITION) { states.remove(p.id()); continue; }
            State state = states.get(p.id()); if (state == null || !state.program.equals(p)) { state = new State(p); states.put(p.id(), state); }
            AutomationProgram.Truth truth = p.condition().test(s);
            // Resetting previous makes the next known sample count as a first sample again.
            if (truth == AutomationProgram.Truth.UNKNOWN) { state.previous = null; continue; }
            boolean firstUsableSample = state.previous == null;
            // Readings FALSE then TRUE give an edge, TRUE then TRUE do not, and a first TRUE
            // counts as an edge that is filtered further below.
            boolean edge = truth == AutomationProgram.Truth.TRUE && (firstUsableSample || state.previous == AutomationProgram.Truth.FALSE);
            state.previous = truth;
            boolean scheduled = p.condition() instanceof AutomationProgram.Schedule;
            boolean alreadyFiredThisOccurrence = false;
            if (scheduled) {
                AutomationProgram.Schedule schedule = (AutomationProgram.Schedule) p.condition(); Long prior = lastFire.get(p.id());
                String occurrence = schedule.occurrence(s.nowMillis);
                // A schedule that stays TRUE into a new occurrence (the occurrence string changes)
                // re-arms without going FALSE first.
                if (truth == AutomationProgram.Truth.TRUE && state.occurrence != null && !state.occurrence.equals(occurrence)) edge = true;
                if (truth == AutomationProgram.Truth.TRUE) state.occurrence = occurrence;
                // An empty occurrence never counts as already fired; otherwise the occurrence of
                // now is compared with the occurrence of the last fire.
                alreadyFiredThisOccurrence = prior != null && !schedule.occurrence(s.nowMillis).isEmpty()
                    && schedule.occurrence(s.nowMillis).equals(schedule.occurrence(prior));
            }
            boolean solarWindow = p.condition() instanceof AutomationProgram.Solar;
            if (solarWindow) {
                AutomationProgram.Solar solar = (AutomationProgram.Solar) p.condition(); Long prior = lastFire.get(p.id());
                // Suppressed if the last fire is in the same occurrence or inside the window. For
                // example, with a 30-minute window, a prior fire at 10:00 and now 10:20, 20
                // minutes is under 30, so it does not fire.
                alreadyFiredThisOccurrence = prior != null && (solar.occurrence(s.nowMillis).equals(solar.occurrence(prior))
                    || (s.nowMillis >= prior && s.nowMillis - prior < solar.windowMinutes() * 60_000L));
            }
            // A first sample may fire only if no known sample was ever seen and fireOnInitial is
            // set. After an UNKNOWN gap observed is already true, so a TRUE on return does not
            // fire.
            boolean initialFireAllowed = !firstUsableSample || (!state.observed && p.fireOnInitial());
            if (edge && !alreadyFiredThisOccurrence && initialFireAllowed
                && !(firstUsableSample && AutomationProgram.usesLocation(p.condition())))
                start(p, s, "condition");
            state.observed = true;
        }
        // Advancing after starts lets a new run make progress in the same tick.
        advance(s);
    }

    /**
     * Skips the condition and trigger type but still goes through start's overlap, cooldown and
     * capacity checks. It returns false for an unknown or disabled id or a refused start.
     */
    public synchronized boolean manual(List<AutomationProgram.Program> configured, String id, AutomationProgram.Snapshot s) {
        configure(configured, s); AutomationProgram.Program p = programs.get(id);
        if (p == null || !p.enabled()) return false; boolean accepted = start(p, s, "manual"); advance(s); return accepted;
    }
    public synchronized void event(List<AutomationProgram.Program> configured, AutomationProgram.Event event, String key,
                                   AutomationProgram.Snapshot s) {
        configure(configured, s);
        // An empty event key matches any key, and the program's condition must also be TRUE now.
        for (AutomationProgram.Program p : configured) if (p.enabled() && p.trigger() == AutomationProgram.Trigger.EVENT
                && p.event() == event && (p.eventKey().isEmpty() || p.eventKey().equals(key))
                && p.condition().test(s) == AutomationProgram.Truth.TRUE) start(p, s, "event:" + event.name());
        advance(s);
    }
    public synchronized void cancel(String programId, long at, String reason) {
        for (Iterator<Run> it = active.iterator(); it.hasNext();) {
            Run run = it.next();
            // A null programId cancels every active run.
            if (programId == null || run.root.id().equals(programId)) { emit(run, "CANCELLED", reason, at); it.remove(); }
        }
    }
    /**
     * Clearing states makes each program's next sample a first sample again, while cooldowns in
     * lastFire stay.
     */
    public synchronized void stop(long at) { cancel(null, at, "runtime_stopped"); states.clear(); }

    private void configure(List<AutomationProgram.Program> configured, AutomationProgram.Snapshot s) {
        // validate runs before any state changes, so rejected input leaves the engine as it was.
        if (persistenceFailed) throw new IllegalStateException("Execution persistence failed; restart required");
        AutomationProgram.validate(configured); Map<String, AutomationProgram.Program> next = new HashMap<>();
        for (AutomationProgram.Program p : configured) next.put(p.id(), p);
        for (Iterator<Run> it = active.iterator(); it.hasNext();) {
            // A removed program makes next.get return null, and so also counts as changed.
            Run run = it.next(); boolean changed = run.dependencies.values().stream().anyMatch(p ->
                !p.equals(next.get(p.id())) || !p.enabled());
            if (changed) { emit(run, "CANCELLED", "configuration_changed", s.nowMillis); it.remove(); }
        }
        // Bookkeeping for removed ids is pruned, so re-adding a program starts with no cooldown.
        programs = Map.copyOf(next); states.keySet().retainAll(next.keySet());
        lastFire.keySet().retainAll(next.keySet()); lastElapsed.keySet().retainAll(next.keySet());
    }
    private boolean start(AutomationProgram.Program p, AutomationProgram.Snapshot s, String source) {
        Map<String, AutomationProgram.Program> deps = new HashMap<>(); dependencies(p, deps);
        // Refused if any program in this call tree is already part of an active run, so no program
        // runs twice at once.
        for (Run run : active) if (deps.keySet().stream().anyMatch(run.dependencies::containsKey)) return false;
        Long last = lastFire.get(p.id());
        // For example, with cooldown 60000, last fire 1000 and now 30000, the difference is 29000,
        // which is under 60000, so the start is refused.
        if (last != null && (s.nowMillis < last || s.nowMillis - last < p.cooldownMs())) return false;
        Long elapsed = lastElapsed.get(p.id());
        if (elapsed != null && (s.elapsedMillis < elapsed || s.elapsedMillis - elapsed < p.cooldownMs())) return false;
        if (active.size() >= MAX_ACTIVE) return false;
        Run run = new Run(p, s.elapsedMillis); run.dependencies.putAll(deps); active.add(run);
        // Cooldown stamps are written only after every check passes, so a refused start does not
        // push the next chance back.
        lastFire.put(p.id(), s.nowMillis); lastElapsed.put(p.id(), s.elapsedMillis);
        emit(run, "STARTED", source, s.nowMillis); return true;
    }
    private void dependencies(AutomationProgram.Program p, Map<String, AutomationProgram.Program> out) {
        // A non-null result from put means this id was already visited, which stops recursion on
        // call cycles; missing children are skipped.
        if (out.put(p.id(), p) != null) return;
        for (AutomationProgram.Step step : p.steps()) if (step.kind() == AutomationProgram.StepKind.CALL) {
            AutomationProgram.Program child = programs.get(step.programId()); if (child != null) dependencies(child, out);
        }
    }
    private void advance(AutomationProgram.Snapshot s) {
        // The shared budget can use up early runs' steps so that later runs in the list get none
        // this tick.
        int work = 0;
        for (Iterator<Run> it = active.iterator(); it.hasNext();) {
            Run run = it.next();
            // A hard 10-minute limit on the elapsed clock; elapsed time moving backwards also
            // times the run out.
            if (s.elapsedMillis < run.started || s.elapsedMillis - run.started > 10L * 60L * 1000L) {
                emit(run, "TIMED_OUT", "run_deadline", s.nowMillis); it.remove(); continue;
            }
            if (run.pendingAction != null) {
                if (s.elapsedMillis > run.actionDeadline) {
                    emit(run, "TIMED_OUT", "action_readback_deadline", s.nowMillis); it.remove(); continue;
                }
                // PENDING leaves the run untouched until the next pass, a thrown exception or null
                // becomes FAILED, and any result but SUCCEEDED ends the run.
                Result poll; try { poll = actions.poll(run.pendingAction); } catch (RuntimeException failed) { poll = Result.FAILED; }
                if (poll == Result.PENDING) continue;
                if (poll == null) poll = Result.FAILED;
                emit(run, poll == Result.SUCCEEDED ? "STEP_SUCCEEDED" : poll.name(), run.pendingAction.command, s.nowMillis);
                run.pendingAction = null;
                if (poll != Result.SUCCEEDED) { it.remove(); continue; }
            }
            // A run still inside a WAIT step is skipped without using budget.
            if (run.waitUntil > s.elapsedMillis) continue;
            boolean finished = false;
            while (!finished && work < MAX_WORK_PER_TICK) {
                Frame frame = run.stack.peek();
                // An empty stack means the root frame was popped, so the run completed.
                if (frame == null) { finished = true; emit(run, "SUCCEEDED", "complete", s.nowMillis); break; }
                if (frame.index >= frame.program.steps().size()) { run.stack.pop(); continue; }
                // The count rises before the step is fetched, so the 129th step fails the run, and
                // the count persists across ticks.
                if (++run.operations > MAX_STEPS_PER_RUN) { finished = true; emit(run, "FAILED", "step_budget", s.nowMillis); break; }
                AutomationProgram.Step step = frame.program.steps().get(frame.index++);
                work++;
                switch (step.kind()) {
                    case REQUIRE -> {
                        AutomationProgram.Truth truth = step.condition().test(s);
                        // A FALSE condition ends the run as SKIPPED, and UNKNOWN ends it as
                        // UNAVAILABLE.
                        finished = truth != AutomationProgram.Truth.TRUE;
                        if (finished) emit(run, truth == AutomationProgram.Truth.UNKNOWN ? "UNAVAILABLE" : "SKIPPED",
                            "step_condition", s.nowMillis);
                        else emit(run, "STEP_SUCCEEDED", "condition", s.nowMillis);
                    }
                    // waitUntil is compared on the next pass at the check above; a zero wait falls
                    // through and continues at once.
                    case WAIT -> { run.waitUntil = s.elapsedMillis + step.waitMs(); emit(run, "WAITING", "wait_ms:" + step.waitMs(),
                        s.nowMillis); if (step.waitMs() > 0) finished = false; }
                    case CALL -> {
                        AutomationProgram.Program child = programs.get(step.programId());
                        if (child == null || !child.enabled()) { finished = true; emit(run, "UNAVAILABLE", "called_program_disabled", s.nowMillis); }
                        else if (run.stack.stream().anyMatch(f -> f.program.id().equals(child.id())) || run.stack.size() >= 5) {
                            finished = true; emit(run, "FAILED", "call_depth", s.nowMillis);
                        }
                        else {
                            Long childLast = lastFire.get(child.id());
                            Long childElapsed = lastElapsed.get(child.id());
                            // The same two-clock cooldown rule as start applies, but the overlap
                            // check against other runs is not repeated here.
                            if ((childLast != null && (s.nowMillis < childLast || s.nowMillis - childLast < child.cooldownMs()))
                                || (childElapsed != null && (s.elapsedMillis < childElapsed
                                    || s.elapsedMillis - childElapsed < child.cooldownMs()))) {
                                finished = true; emit(run, "UNAVAILABLE", "called_program_cooldown", s.nowMillis);
                            }
                            else if (child.condition().test(s) != AutomationProgram.Truth.TRUE) {
                                finished = true; emit(run, "UNAVAILABLE", "called_program_condition", s.nowMillis);
                            }
                            else {
                                // A successful call stamps the child's cooldown and adds it to
                                // this run's dependencies, so a change to the child cancels the
                                // run.
                                lastFire.put(child.id(), s.nowMillis); lastElapsed.put(child.id(), s.elapsedMillis);
                                run.dependencies.put(child.id(), child); run.stack.push(new Frame(child));
                                emit(run, "CALLING", child.id(), s.nowMillis);
                            }
                        }
                    }
                    case ACTION -> {
                        emit(run, "STEP_STARTED", step.action().command, s.nowMillis); Result result;
                        try { result = actions.execute(step.action()); } catch (RuntimeException failed) { result = Result.FAILED; }
                        if (result == null) result = Result.FAILED;
                        if (result == Result.PENDING) {
                            run.pendingAction = step.action();
                            long timeout = actions.readbackTimeoutMs(step.action());
                            // The timeout is clamped to between 1 second and 10 minutes; the
                            // default 15000 stays as is, and 0 becomes 1000.
                            run.actionDeadline = s.elapsedMillis + Math.max(1_000L, Math.min(600_000L, timeout));
                            emit(run, "WAITING", "action_readback", s.nowMillis);
                        }
                        else { finished = result != Result.SUCCEEDED; emit(run, result == Result.SUCCEEDED ? "STEP_SUCCEEDED" : result.name(),
                            step.action().command, s.nowMillis); }
                    }
                }
                // A pending readback or a positive wait ends this run's turn and hands the
                // remaining budget to the next run.
                if (run.pendingAction != null || (step.kind() == AutomationProgram.StepKind.WAIT && step.waitMs() > 0)) break;
            }
            // Runs that stopped on the budget without finishing stay in the list and resume at
            // their frame index next pass.
            if (finished) it.remove();
        }
    }
    private void emit(Run run, String state, String detail, long at) {
        // The observer's exception still escapes to the caller after the flag is set, leaving the
        // current operation part-done.
        try { observer.transition(entry(run, state, detail, at)); }
        catch (RuntimeException failed) { persistenceFailed = true; throw failed; }
    }
    private Entry entry(Run run, String state, String detail, long at) {
        // The step field reports the run's operation count, not a frame index.
        return new Entry(run.id, run.root.id(), run.root.name(), state, run.operations, detail, at);
    }
}
