/*
 * Stand-in of the head unit's vendor device base class, for runs and tests only. Every device
 * reports the readings a run sets with set(); a reading never set reports the vendor's
 * "unavailable" value 0xFFFF.
 */
package android.hardware.bydauto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StandInDevice {
    private static final Map<String, Number> READINGS = new ConcurrentHashMap<>();
    private static volatile boolean present = true;

    /**
     * Sets what a device reports for a getter ("getPowerLevel", "getDoorState(1)") or a feature
     * ("feature1145045032"); null clears it.
     */
    public static void set(Class<? extends StandInDevice> device, String reading, Number value) {
        String key = device.getSimpleName() + "#" + reading;
        if (value == null) READINGS.remove(key);
        else READINGS.put(key, value);
    }

    /** False: the unit offers no device service, so every getInstance gives null. */
    public static void present(boolean offered) {
        present = offered;
    }

    public static void reset() {
        READINGS.clear();
        present = true;
    }

    protected static <T extends StandInDevice> T offer(T device) {
        return present ? device : null;
    }

    protected Number reading(String reading) {
        return READINGS.getOrDefault(getClass().getSimpleName() + "#" + reading, 0xFFFF);
    }

    /** Feature read: the reading "feature<id>" in the requested carrier. */
    public Object get(int[] featureIds, Class<?> type) {
        Number value = reading("feature" + featureIds[0]);
        if (type == double.class) return value.doubleValue();
        if (type == long.class) return value.longValue();
        if (type == float.class) return value.floatValue();
        return value.intValue();
    }
}
