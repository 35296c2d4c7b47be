/*
 * Declares an empty public final class with no fields or methods.
 */
package app.jne.sentry;

public final class AppLockPolicy$$ExternalSyntheticBackport0 {
}
