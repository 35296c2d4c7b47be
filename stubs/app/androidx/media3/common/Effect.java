/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * A video effect.
 */
package androidx.media3.common;

public interface Effect {}
