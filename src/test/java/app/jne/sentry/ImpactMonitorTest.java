/*
 * Tests ImpactMonitor with Robolectric's shadow SensorManager. A shadow accelerometer is
 * registered, synthetic readings are pushed to the registered listeners, and the callbacks are
 * counted. The test checks that repeated start and stop calls leave one listener or none, that a
 * jolt held over two readings is counted once, and that level 1 needs a harder jolt than level 3.
 */
package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ImpactMonitorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager manager = context.getSystemService(SensorManager.class);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    private void shake(float x) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, 0f, 9.81f}).build());
    }

    @Test
    public void joltAboveTheSensitivityThresholdCallsBack() {
        // The accelerometer is added to the manager before start, so a sensor is there to register
        // against.
        shadowOf(manager).addSensor(accelerometer);
        AtomicInteger impacts = new AtomicInteger();
        ImpactMonitor monitor = new ImpactMonitor(context, impacts::incrementAndGet);
        monitor.start(3);
        // The second start must not register a second listener, which the size check right after
        // confirms.
        monitor.start(3);
        assertEquals(1, shadowOf(manager).getListeners().size());
        shake(4f);   // about 0.8 m/s² off gravity: below every threshold
        shake(12f);  // about 5.7 m/s²: a jolt for "Alta"
        // This reading is still over the threshold, and the count stays at 1, so a jolt that goes
        // on is not counted again.
        shake(12f);  // the same jolt continuing
        assertEquals(1, impacts.get());
        monitor.stop();
        monitor.start(1);
        // Readings are (x, 0, 9.81). A reading of 0 gives a magnitude of 9.81, with nothing off
        // gravity. A reading of 12 gives √(144+96.2) ≈ 15.5, which is 5.7 over and below level 1.
        // A reading of 20 gives ≈ 22.3, which is about 12.5 over and crosses it.
        shake(0f);
        shake(12f);
        assertEquals(1, impacts.get());
        shake(20f);
        assertEquals(2, impacts.get());
        assertEquals("ARMED", monitor.status().optString("state"));
        monitor.stop();
        // A second stop must not throw, and no listener may be left behind.
        monitor.stop();
        assertFalse(shadowOf(manager).hasListener(monitor));
    }
}
