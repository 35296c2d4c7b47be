/*
 * Declares an empty final class in this package, with no members.
 */
package app.jne.sentry;

public final class AutomationConfig$$ExternalSyntheticBackport0 {
}
