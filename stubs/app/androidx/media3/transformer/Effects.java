/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * The effects of an item; the stand-in export copies the source unchanged.
 */
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;

import java.util.List;

public final class Effects {
    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {}
}
