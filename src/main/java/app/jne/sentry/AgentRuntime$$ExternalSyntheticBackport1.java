/*
 * Declares an empty public final class that has no members at all.
 */
package app.jne.sentry;

public final class AgentRuntime$$ExternalSyntheticBackport1 {}
