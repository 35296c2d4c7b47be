/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * The outcome the listener receives.
 */
package androidx.media3.transformer;

public final class ExportResult {
    ExportResult() {}
}
