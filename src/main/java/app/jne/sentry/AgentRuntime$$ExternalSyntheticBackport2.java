/*
 * Declares an empty public final class, holding no fields or methods.
 */
package app.jne.sentry;

public final class AgentRuntime$$ExternalSyntheticBackport2 {}
