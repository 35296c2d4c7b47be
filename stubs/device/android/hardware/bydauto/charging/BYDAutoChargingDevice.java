/* Stand-in of the head unit's vendor device class, for runs and tests only: battery management state: 1 charging. */
package android.hardware.bydauto.charging;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoChargingDevice extends StandInDevice {
    public static BYDAutoChargingDevice getInstance(Context context) {
        return offer(new BYDAutoChargingDevice());
    }

    public int getBatteryManagementDeviceState() { return reading("getBatteryManagementDeviceState").intValue(); }
}
