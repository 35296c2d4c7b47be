/* Stand-in of the head unit's vendor device class, for runs and tests only: belts and passenger seat by area. */
package android.hardware.bydauto.safetybelt;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoSafetyBeltDevice extends StandInDevice {
    public static BYDAutoSafetyBeltDevice getInstance(Context context) {
        return offer(new BYDAutoSafetyBeltDevice());
    }

    public int getSafetyBeltStatus(int area) { return reading("getSafetyBeltStatus(" + area + ")").intValue(); }
    public int getPassengerStatus(int area) { return reading("getPassengerStatus(" + area + ")").intValue(); }
}
