/*
 * Declares an empty public final class with no fields or members.
 */
package app.jne.sentry;

public final class AgentRuntime$$ExternalSyntheticBackport0 {}
