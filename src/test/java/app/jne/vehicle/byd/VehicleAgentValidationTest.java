package app.jne.vehicle.byd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.jne.core.vehicle.CapabilityStatus;
import app.jne.core.vehicle.MetricValue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class VehicleAgentValidationTest {
    @Test
    public void badValuesThrowNamingTheFieldAndReaderIdsPass() {
        for (String id : new String[] {"generic-android", "byd", "app.jne.vehicleagent",
                "bydauto.bydautostatisticdevice.generic-device-feature-get", "bydauto.statistic.derived-cell-delta",
                "permission.bydauto-statistic-get", "device.bydautostatisticdevice", "manager.byd-auto-manager",
                "android.system-service.auto", "byd.battery.hv-soc", "exact", "conflict", "fallback", "oem-direct",
                "unverified", "fresh", "not-observed", "named-device-getter", "explicit-device-type-get"})
            assertEquals(id, VehicleAgentValidation.requireId(id, "metric.id"));
        assertFails("metric.id", () -> VehicleAgentValidation.requireId("Bad id", "metric.id"));
        assertFails("metric.id", () -> VehicleAgentValidation.requireId("x".repeat(129), "metric.id"));
        assertFails("capability.reason", () -> VehicleAgentValidation.requireText(" ", "capability.reason", 256));
        assertFails("metric.unit", () -> VehicleAgentValidation.optionalText("x".repeat(33), "metric.unit", 32));
        assertEquals("", VehicleAgentValidation.optionalText(null, "metric.unit", 32));
        assertFails("snapshot.capturedAtMillis", () -> VehicleAgentValidation.requireTimestamp(0, "snapshot.capturedAtMillis"));
        assertFails("apiLevel", () -> VehicleAgentValidation.requireApiLevel(0));
        assertFails("snapshot.evidence", () -> VehicleAgentValidation.immutableItems(
                Collections.nCopies(17, "e"), "snapshot.evidence", 16));
        assertFails("adapter.matchedSignals", () -> VehicleAgentValidation.immutableStrings(
                List.of("brand BYD", ""), "adapter.matchedSignals", 12));
        assertEquals(512, VehicleAgentValidation.boundedBuildValue("f".repeat(600), 512).length());
        assertEquals("", VehicleAgentValidation.boundedBuildValue(null, 160));
    }

    @Test
    public void observedMetricsBecomeAvailableFieldEvidenceOthersStayUnobserved() {
        MetricValue soc = BydRuntimeProvider.metricValue(metric("byd.battery.hv-soc", VehicleAgentStatus.OBSERVED, "80.5"));
        assertTrue(soc.isObserved());
        assertEquals(80.5, soc.value(), 0);
        assertEquals("%", soc.unit());
        assertEquals(1_000L, soc.observedAt());
        assertEquals(CapabilityStatus.AVAILABLE, soc.status());
        MetricValue missing = BydRuntimeProvider.metricValue(metric("byd.battery.range", VehicleAgentStatus.UNAVAILABLE, ""));
        assertFalse(missing.isObserved());
        assertEquals(null, missing.value());
    }

    private static VehicleAgentTelemetryMetric metric(String id, VehicleAgentStatus status, String value) {
        return new VehicleAgentTelemetryMetric(id, status, "bydauto.bydautostatisticdevice.named-device-getter",
                value, "%", 1_000L, "fresh", "byd", "named-device-getter", BydSignalRegistry.STATISTIC_CLASS,
                BydSignalRegistry.STATISTIC_DEVICE_TYPE, 1_246_777_400L, "double", "Double", "oem-direct", "read");
    }

    private static void assertFails(String field, org.junit.function.ThrowingRunnable check) {
        assertTrue(assertThrows(IllegalArgumentException.class, check).getMessage().contains(field));
    }
}
