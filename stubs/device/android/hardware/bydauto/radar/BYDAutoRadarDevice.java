/* Stand-in of the head unit's vendor device class, for runs and tests only: obstacle distances (cm). */
package android.hardware.bydauto.radar;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoRadarDevice extends StandInDevice {
    private static volatile int[] distances = new int[0];

    public static BYDAutoRadarDevice getInstance(Context context) {
        return offer(new BYDAutoRadarDevice());
    }

    /** Sets the distances the sensors report; 0 and 255 mean no obstacle. */
    public static void setDistances(int... centimetres) {
        distances = centimetres.clone();
    }

    public int[] getAllRadarObstacleDistances() {
        return distances.clone();
    }
}
