/*
 * Declares an empty public final class with no members in it.
 */
package app.jne.sentry;

public final class AgentRuntime$$ExternalSyntheticBackport3 {}
