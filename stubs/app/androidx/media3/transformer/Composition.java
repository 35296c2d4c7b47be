/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * What the listener receives.
 */
package androidx.media3.transformer;

public final class Composition {
    Composition() {}
}
