/* Stand-in of the head unit's vendor device class, for runs and tests only: turn and hazard lights. */
package android.hardware.bydauto.light;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoLightDevice extends StandInDevice {
    public static BYDAutoLightDevice getInstance(Context context) {
        return offer(new BYDAutoLightDevice());
    }

    public int getTurnLightFlashState() { return reading("getTurnLightFlashState").intValue(); }
    public int getTurnLightState(int area) { return reading("getTurnLightState(" + area + ")").intValue(); }
    public int getDoubleFlashLightState() { return reading("getDoubleFlashLightState").intValue(); }
}
