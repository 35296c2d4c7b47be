/*
 * Builds one int from a program's ten components by multiplying the running value by 31 and adding
 * each next hash.
 */
package app.jne.sentry;

import java.util.Objects;

public final class ProgramHash {
    public static int hash(boolean enabled, boolean fireOnInitial, long cooldownMs, Object id,
            Object name, Object trigger, Object event, Object eventKey, Object condition,
            Object steps) {
        // The order is fixed, from enabled first to steps last; a null reference adds zero through
        // Objects.hashCode.
        return ((((((((Boolean.hashCode(enabled)*31+Boolean.hashCode(fireOnInitial))*31+Long.hashCode(cooldownMs))*31
                +Objects.hashCode(id))*31+Objects.hashCode(name))*31+Objects.hashCode(trigger))*31
                +Objects.hashCode(event))*31+Objects.hashCode(eventKey))*31+Objects.hashCode(condition))*31
                +Objects.hashCode(steps);
    }
    private ProgramHash() { }
}
