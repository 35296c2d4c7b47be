/*
 * Declares no members; the private constructor prevents any instance.
 */
package app.jne.sentry;

public final class ConstantHash {
    private ConstantHash() { }
}
