/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * An export failure with its cause.
 */
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(String message, Throwable cause) { super(message, cause); }
}
