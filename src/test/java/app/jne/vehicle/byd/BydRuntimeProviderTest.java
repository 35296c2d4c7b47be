package app.jne.vehicle.byd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.radar.BYDAutoRadarDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;

import app.jne.core.vehicle.MetricValue;
import app.jne.sentry.VehicleSignals;
import app.jne.vehicle.runtime.RuntimeReadResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BydRuntimeProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void bydUnit() {
        ShadowBuild.setManufacturer("BYD");
        ShadowBuild.setBrand("BYD");
        ShadowBuild.setFingerprint("BYD/dilink/dilink:12/SQ1A/1:user/release-keys");
        StandInDevice.reset();
    }

    @Test
    public void carReadingsReachTelemetryAndSignalsAndFollowTheCar() throws InterruptedException {
        car(80.5, 4, 42.5, 3, 1);
        StandInDevice.set(BYDAutoStatisticDevice.class, "getElecDrivingRangeValue", 401);
        StandInDevice.set(BYDAutoStatisticDevice.class, "getTotalMileageValue", 12_345);
        BYDAutoRadarDevice.setDistances(0, 120, 255, 80);
        BydRuntimeProvider provider = BydRuntimeProvider.resolve(context);
        VehicleSignals signals = new VehicleSignals(context, provider);
        assertEquals("byd", provider.adapterId());

        Map<String, Double> metrics = observed(provider.telemetrySnapshot());
        assertEquals(80.5, metrics.get("byd.battery.hv-soc"), 0);
        assertEquals(401, metrics.get("byd.battery.range"), 0);
        assertEquals(12_345, metrics.get("byd.powertrain.odometer"), 0);
        read(signals);
        assertEquals("D", signals.gear);
        assertEquals(42.5, signals.speedKmh, 0);
        assertEquals(Boolean.TRUE, signals.carOn());
        assertEquals(Boolean.TRUE, signals.anyDoorOpen);
        assertEquals(Integer.valueOf(80), signals.radarMinCm);

        car(79, 1, 0, 0, 0);
        assertEquals(79, observed(provider.telemetrySnapshot()).get("byd.battery.hv-soc"), 0);
        read(signals);
        assertEquals("P", signals.gear);
        assertEquals(0, signals.speedKmh, 0);
        assertEquals(Boolean.FALSE, signals.carOn());
        assertEquals(Boolean.FALSE, signals.anyDoorOpen);
    }

    @Test
    public void withNoVendorDeviceEveryReadingStaysUnknown() {
        car(80, 4, 42, 3, 1);
        StandInDevice.present(false); // the unit offers no device: no tier of the reader's ladder finds one
        BydRuntimeProvider provider = BydRuntimeProvider.resolve(context);
        VehicleSignals signals = new VehicleSignals(context, provider);
        RuntimeReadResult<List<MetricValue>> telemetry = provider.telemetrySnapshot();
        assertFalse(telemetry.isObserved());
        assertTrue(observed(telemetry).isEmpty());
        signals.read();
        assertNull(signals.gear);
        assertNull(signals.speedKmh);
        assertNull(signals.carOn());
        assertNull(signals.anyDoorOpen);
        for (var reading : provider.drivingSnapshot().values()) assertNull(reading.value);
    }

    /** State of charge, gear, speed, power level and door 2 open (1) or closed (0), doors 1-6. */
    private static void car(double soc, int gear, double speed, int powerLevel, int door2) {
        StandInDevice.set(BYDAutoStatisticDevice.class, "getElecPercentageValue", soc);
        StandInDevice.set(BYDAutoGearboxDevice.class, "getGearboxAutoModeType", gear);
        StandInDevice.set(BYDAutoSpeedDevice.class, "getCurrentSpeed", speed);
        StandInDevice.set(BYDAutoBodyworkDevice.class, "getPowerLevel", powerLevel);
        for (int area = 1; area <= 6; area++)
            StandInDevice.set(BYDAutoBodyworkDevice.class, "getDoorState(" + area + ")", area == 2 ? door2 : 0);
    }

    /** Reads as the agent does, every 500 ms, until the car is in: a getter cut off under load waits 5 s. */
    private static void read(VehicleSignals signals) throws InterruptedException {
        for (int i = 0; i < 16; i++) {
            signals.read();
            if (signals.gear != null && signals.speedKmh != null && signals.carOn() != null
                    && signals.anyDoorOpen != null) return;
            Thread.sleep(500);
        }
    }

    private static Map<String, Double> observed(RuntimeReadResult<List<MetricValue>> telemetry) {
        Map<String, Double> values = new HashMap<>();
        for (MetricValue metric : telemetry.value) if (metric.isObserved()) values.put(metric.metricId(), metric.value());
        return values;
    }
}
