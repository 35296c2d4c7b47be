/*
 * Runs BYD read calls on a shared pool of at most four daemon threads and turns every result into
 * an Outcome value. invoke() submits the call, waits up to its timeout, and cancels the call on
 * timeout or interruption. Rejections and failures go through failure(), which unwraps reflection
 * and executor wrappers before building the exception chain and the BYD permission text. Only a
 * null call or an out-of-range timeout throws. The pool is static, so all callers in the process
 * share its capacity.
 */
package app.jne.vehicle.byd;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs BYD reads on a bounded pool of daemon workers with a per-call timeout,
 * and reports the result as an {@link Outcome} instead of throwing.
 *
 * <p>Failures are described by the cause chain's simple names, with messages
 * containing "busy"/"in use"/"occupied" marked ":busy", plus any BYD
 * permission name found in the chain's messages.
 *
 * <p>The executor cannot grow beyond four workers plus eight queued calls;
 * further submissions are rejected.
 */
public final class BydBoundedInvoker {
    /** Hard upper bounds. */
    public static final int MAX_THREADS = 4;
    /**
     * With four calls running and eight queued, at most 12 are outstanding and the 13th submission
     * is rejected. A timed-out call whose work ignores interruption keeps its worker busy, which
     * lowers the capacity left for others.
     */
    public static final int MAX_QUEUED_CALLS = 8;
    public static final long DEFAULT_TIMEOUT_MS = 1_000L;
    public static final long MAX_TIMEOUT_MS = 5_000L;

    /** One call's terminal state. Callers never receive an exception. */
    public enum State { COMPLETED, TIMED_OUT, REJECTED, INTERRUPTED, FAILED }

    /** Bounded-call result. {@code value} is present only when COMPLETED. */
    public static final class Outcome<T> {
        private final State state;
        private final T value;
        private final String exceptionChain;
        private final String permission;
        private Outcome(State state, T value, String exceptionChain,
                        String permission) {
            this.state = state;
            this.value = value;
            this.exceptionChain = exceptionChain;
            this.permission = permission;
        }

        public State state() { return state; }
        public T value() { return value; }
        public String exceptionChain() { return exceptionChain; }
        public String permission() { return permission; }
        public boolean completed() { return state == State.COMPLETED; }
        public boolean timedOut() { return state == State.TIMED_OUT; }

        /**
         * Builds the message from the state alone; for FAILED it shows only class names and the
         * permission, never exception messages. The permission suffix is left out when the
         * permission is blank, and every Outcome created in this class has a non-null permission.
         */
        public String safeDetail(String requestedOperation) {
            String operation = (requestedOperation == null
                    || requestedOperation.isBlank()) ? "BYD read" : requestedOperation;
            return switch (state) {
                case COMPLETED -> operation + " completed.";
                case TIMED_OUT -> operation + " timed out; cancellation requested.";
                case REJECTED -> operation
                        + " rejected because the bounded executor is saturated.";
                case INTERRUPTED -> operation
                        + " interrupted while awaiting the bounded result.";
                case FAILED -> operation + " failed (" + exceptionChain + ")"
                        + (permission.isBlank() ? "."
                               : "; required-permission=" + permission + ".");
            };
        }
    }

    /**
     * Matches the literal prefix android.permission.BYD followed by 1 to 96 uppercase letters,
     * digits or underscores.
     */
    private static final Pattern BYD_PERMISSION =
            Pattern.compile("android\\.permission\\.BYD[A-Z0-9_]{1,96}");
    private static final AtomicInteger THREAD_SEQUENCE = new AtomicInteger();
    /**
     * Core and maximum size are both four, so threads are created up to four and then reused.
     * AbortPolicy makes a full queue throw at submit, instead of running the call on the caller's
     * thread.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            MAX_THREADS, MAX_THREADS, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(MAX_QUEUED_CALLS),
            daemonThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

    private BydBoundedInvoker() {}

    /** Runs the call with the 1000 ms default timeout. */
    public static <T> Outcome<T> invoke(Callable<T> call) {
        return invoke(call, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Runs the call on a bounded daemon worker within its per-call budget.
     * A timeout or interruption requests cancellation; rejection and
     * execution failures are reported in the outcome.
     */
    public static <T> Outcome<T> invoke(Callable<T> call, long timeoutMs) {
        if (call == null)
            throw new IllegalArgumentException("callable required");
        // These are the only exceptions invoke() lets escape: a null call or a timeout outside 1
        // to 5000 ms.
        if (timeoutMs <= 0 || timeoutMs > MAX_TIMEOUT_MS)
            throw new IllegalArgumentException(
                    "timeout must be between 1 and " + MAX_TIMEOUT_MS + " ms");
        final Future<T> future;
        try {
            // A saturated pool throws RejectedExecutionException here, which is reported as
            // REJECTED with that name as its chain.
            future = EXECUTOR.submit(call);
        } catch (RuntimeException rejected) {
            return failure(State.REJECTED, rejected);
        }
        try {
            // The value is null when the call itself returned null; the state is still COMPLETED.
            return new Outcome<>(State.COMPLETED,
                    future.get(timeoutMs, TimeUnit.MILLISECONDS), "", "");
        } catch (TimeoutException timeout) {
            // cancel(true) interrupts the worker; whether the BYD call stops depends on how it
            // handles interruption.
            future.cancel(true);
            return new Outcome<>(State.TIMED_OUT, null,
                    "TimeoutException", "");
        } catch (InterruptedException interrupted) {
            future.cancel(true);
            // Restores the caller's interrupt flag, which catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            return new Outcome<>(State.INTERRUPTED, null,
                    "InterruptedException", "");
        } catch (ExecutionException failed) {
            // Passes on the call's own exception; failure() unwraps any further wrappers.
            Throwable cause = failed.getCause() == null ? failed : failed.getCause();
            return failure(State.FAILED, cause);
        } catch (RuntimeException waitFailure) {
            // Any other runtime exception from waiting is reported as FAILED after the call is
            // cancelled.
            future.cancel(true);
            return failure(State.FAILED, waitFailure);
        }
    }

    /** Unwraps executor/reflection envelopes. */
    static Throwable unwrap(Throwable thrown) {
        // Peels nested InvocationTargetException and ExecutionException layers while each has a
        // cause; a wrapper with a null cause is returned as it is.
        Throwable current = thrown;
        while ((current instanceof InvocationTargetException
                || current instanceof ExecutionException)
                && current.getCause() != null) current = current.getCause();
        return current;
    }

    /** "A -> B -> C" simple names, at most four, with busy hints. */
    public static String exceptionChain(Throwable thrown) {
        // Each step unwraps first, so wrappers never appear as names. An ExecutionException around
        // an InvocationTargetException around an IllegalStateException with message "device busy"
        // gives "IllegalStateException:busy". The busy test ignores case, and a null input gives
        // "RuntimeException".
        List<String> parts = new ArrayList<>();
        Throwable current = thrown;
        while (current != null && parts.size() < 4) {
            Throwable unwrapped = unwrap(current);
            String part = unwrapped.getClass().getSimpleName();
            String msg = unwrapped.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase(Locale.ROOT);
                if (lower.contains("busy") || lower.contains("in use")
                        || lower.contains("occupied")) part += ":busy";
            }
            parts.add(part);
            current = unwrapped.getCause();
        }
        return parts.isEmpty() ? "RuntimeException" : String.join(" -> ", parts);
    }

    /** BYD permission name in the first four messages of the chain, or "". */
    public static String extractBydPermission(Throwable thrown) {
        // Unlike exceptionChain, this walks the raw causes without unwrapping and returns the
        // first match. The safety counter caps the walk at four messages.
        Throwable current = thrown;
        int safety = 0;
        while (current != null && safety++ < 4) {
            String msg = current.getMessage();
            if (msg != null) {
                Matcher m = BYD_PERMISSION.matcher(msg);
                if (m.find()) return m.group();
            }
            current = current.getCause();
        }
        return "";
    }

    /**
     * Expose the fixed bounds for checks outside this class.
     */
    public static int poolSizeForFixture() { return MAX_THREADS; }
    public static int queueCapacityForFixture() { return MAX_QUEUED_CALLS; }

    private static <T> Outcome<T> failure(State state, Throwable cause) {
        // Unwraps before both lookups so the chain and the permission start at the underlying
        // cause.
        Throwable root = unwrap(cause);
        return new Outcome<>(state, null, exceptionChain(root),
                extractBydPermission(root));
    }

    private static ThreadFactory daemonThreadFactory() {
        // Daemon workers do not keep the process alive, and the shared counter gives each worker a
        // unique numbered name.
        return task -> {
            Thread worker = new Thread(task, "jne-byd-readonly-"
                    + THREAD_SEQUENCE.incrementAndGet());
            worker.setDaemon(true);
            return worker;
        };
    }
}
