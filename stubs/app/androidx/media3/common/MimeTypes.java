/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * The MIME types the export names.
 */
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";

    private MimeTypes() {}
}
