/*
 * Stand-in of the head unit's vendor device class, for runs and tests only: power level (0-1 off,
 * 2-4 on), doors (1 open) and windows by area, alarm, steering, 12 V battery.
 */
package android.hardware.bydauto.bodywork;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoBodyworkDevice extends StandInDevice {
    public static BYDAutoBodyworkDevice getInstance(Context context) {
        return offer(new BYDAutoBodyworkDevice());
    }

    public int getPowerLevel() { return reading("getPowerLevel").intValue(); }
    public double getSteeringWheelValue(int area) { return reading("getSteeringWheelValue(" + area + ")").doubleValue(); }
    public int getAlarmState() { return reading("getAlarmState").intValue(); }
    public int getDoorState(int area) { return reading("getDoorState(" + area + ")").intValue(); }
    public int getWindowOpenPercent(int area) { return reading("getWindowOpenPercent(" + area + ")").intValue(); }
    public int getBatteryVoltageLevel() { return reading("getBatteryVoltageLevel").intValue(); }
}
