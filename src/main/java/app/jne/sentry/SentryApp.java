/*
 * The application class named by the manifest. It owns the one AgentRuntime of the process:
 * runtime() makes it on first use (from any thread) without starting it, which VehicleService
 * does; activeRuntime() returns it only when it already exists.
 */
package app.jne.sentry;

import android.app.Application;

public final class SentryApp extends Application {
    private volatile AgentRuntime runtime;

    public AgentRuntime runtime() {
        AgentRuntime value = runtime;
        if (value == null) {
            synchronized (this) {
                if (runtime == null) runtime = new AgentRuntime(this);
                value = runtime;
            }
        }
        return value;
    }

    public AgentRuntime activeRuntime() { return runtime; }
}
