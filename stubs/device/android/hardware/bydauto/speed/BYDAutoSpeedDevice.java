/* Stand-in of the head unit's vendor device class, for runs and tests only: speed, pedals. */
package android.hardware.bydauto.speed;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoSpeedDevice extends StandInDevice {
    public static BYDAutoSpeedDevice getInstance(Context context) {
        return offer(new BYDAutoSpeedDevice());
    }

    public double getCurrentSpeed() { return reading("getCurrentSpeed").doubleValue(); }
    public int getAccelerateDeepness() { return reading("getAccelerateDeepness").intValue(); }
    public int getBrakeDeepness() { return reading("getBrakeDeepness").intValue(); }
}
