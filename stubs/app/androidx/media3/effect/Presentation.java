/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * A resize effect; the stand-in export copies the source unchanged, so it is not applied.
 */
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    private Presentation() {}
    public static Presentation createForHeight(int height) { return new Presentation(); }
}
