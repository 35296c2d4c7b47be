/* Stand-in of the head unit's vendor device class, for runs and tests only: lock by area: 1 unlocked, 2 locked. */
package android.hardware.bydauto.doorlock;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoDoorLockDevice extends StandInDevice {
    public static BYDAutoDoorLockDevice getInstance(Context context) {
        return offer(new BYDAutoDoorLockDevice());
    }

    public int getDoorLockStatus(int area) { return reading("getDoorLockStatus(" + area + ")").intValue(); }
}
