/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * The codec factory types.
 */
package androidx.media3.transformer;

public interface Codec {
    interface EncoderFactory {}
}
