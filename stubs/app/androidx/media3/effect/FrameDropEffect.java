/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * A frame-rate effect; the stand-in export copies the source unchanged, so it is not applied.
 */
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class FrameDropEffect implements Effect {
    private FrameDropEffect() {}
    public static FrameDropEffect createDefaultFrameDropEffect(float targetFrameRate) { return new FrameDropEffect(); }
}
