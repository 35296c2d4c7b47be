/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * Picks the encoders offered for a MIME type.
 */
package androidx.media3.transformer;

import android.media.MediaCodecInfo;

import com.google.common.collect.ImmutableList;

public interface EncoderSelector {
    ImmutableList<MediaCodecInfo> selectEncoderInfos(String mimeType);
}
