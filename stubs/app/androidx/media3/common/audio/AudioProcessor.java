/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * An audio effect.
 */
package androidx.media3.common.audio;

public interface AudioProcessor {}
