/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * Requested encoder settings; nothing is encoded, so they are not applied.
 */
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    private VideoEncoderSettings() {}
    public static final class Builder {
        public Builder setBitrate(int bitrate) { return this; }
        public Builder setEncoderPerformanceParameters(int operatingRate, int priority) { return this; }
        public VideoEncoderSettings build() { return new VideoEncoderSettings(); }
    }
}
