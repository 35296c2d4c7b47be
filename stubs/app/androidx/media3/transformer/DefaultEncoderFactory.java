/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * The encoder factory; nothing is encoded, so its choices are not applied.
 */
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory implements Codec.EncoderFactory {
    private DefaultEncoderFactory() {}
    public static final class Builder {
        public Builder(Context context) {}
        public Builder setVideoEncoderSelector(EncoderSelector selector) { return this; }
        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) { return this; }
        public DefaultEncoderFactory build() { return new DefaultEncoderFactory(); }
    }
}
