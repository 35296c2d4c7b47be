/*
 * Declares an empty public final class with no fields or methods.
 */
package app.jne.sentry;

public final class AgentRuntime$2$$ExternalSyntheticBackport0 {}
