/* Stand-in of the head unit's vendor device class, for runs and tests only: state of charge (%), range and mileage (km); other statistics by feature id. */
package android.hardware.bydauto.statistic;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoStatisticDevice extends StandInDevice {
    public static BYDAutoStatisticDevice getInstance(Context context) {
        return offer(new BYDAutoStatisticDevice());
    }

    public double getElecPercentageValue() { return reading("getElecPercentageValue").doubleValue(); }
    public int getElecDrivingRangeValue() { return reading("getElecDrivingRangeValue").intValue(); }
    public int getEVMileageValue() { return reading("getEVMileageValue").intValue(); }
    public int getTotalMileageValue() { return reading("getTotalMileageValue").intValue(); }
}
