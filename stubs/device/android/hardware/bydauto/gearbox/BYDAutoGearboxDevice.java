/* Stand-in of the head unit's vendor device class, for runs and tests only: gear: 1 P, 2 R, 3 N, 4 D, 5 M, 6 S. */
package android.hardware.bydauto.gearbox;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoGearboxDevice extends StandInDevice {
    public static BYDAutoGearboxDevice getInstance(Context context) {
        return offer(new BYDAutoGearboxDevice());
    }

    public int getGearboxAutoModeType() { return reading("getGearboxAutoModeType").intValue(); }
}
