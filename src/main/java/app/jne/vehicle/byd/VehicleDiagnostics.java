/*
 * Turns a raw map of CarStatusProvider key/value strings into an immutable Snapshot of issue and
 * maintenance values. fromCarStatus reads four fixed keys. It passes text through bounded and
 * numbers through boundedInt, so a missing, blank, oversized, non-numeric or out-of-range value
 * becomes null instead of failing. The Snapshot it returns always reports reading as UNVERIFIED
 * and clearing as UNSUPPORTED, whatever the fields hold.
 */
package app.jne.vehicle.byd;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Vehicle issue/maintenance snapshot; DTC read is reported unverified and DTC clear unsupported. */
public final class VehicleDiagnostics {
    public static final String CAR_STATUS_URI = "content://com.byd.carStatusProvider/car_status";
    /**
     * Text longer than this after trimming is discarded by bounded, not truncated.
     */
    public static final int MAX_FIELD_LENGTH = 512;

    public enum CapabilityState { AVAILABLE, UNAVAILABLE, UNSUPPORTED, UNVERIFIED }

    /**
     * The constructor is package-private, so outside the package instances come from
     * fromCarStatus. The Integer fields are null when a value was absent or rejected.
     */
    public static final class Snapshot {
        private final CapabilityState readDtc;
        private final CapabilityState clearDtc;
        private final String activeIssue;
        private final Integer activeIssueCount;
        private final Integer maintenanceDays;
        private final Integer maintenanceKm;
        private final String source;
        private final String detail;
        Snapshot(CapabilityState readDtc, CapabilityState clearDtc, String activeIssue,
                Integer activeIssueCount, Integer maintenanceDays, Integer maintenanceKm,
                String source, String detail) {
            this.readDtc = readDtc; this.clearDtc = clearDtc; this.activeIssue = activeIssue;
            this.activeIssueCount = activeIssueCount; this.maintenanceDays = maintenanceDays;
            this.maintenanceKm = maintenanceKm; this.source = source; this.detail = detail;
        }
        public CapabilityState readDtc() { return readDtc; }
        public CapabilityState clearDtc() { return clearDtc; }
        public String activeIssue() { return activeIssue; }
        public Integer activeIssueCount() { return activeIssueCount; }
        public Integer maintenanceDays() { return maintenanceDays; }
        public Integer maintenanceKm() { return maintenanceKm; }
        public String source() { return source; }
        public String detail() { return detail; }
    }

    /** Converts only explicitly named, non-DTC vehicle issue/maintenance fields from CarStatusProvider. */
    public static Snapshot fromCarStatus(Map<String, String> rawFields) {
        // A null map is treated like an empty one, which yields all-null fields and the
        // "unavailable" detail. Otherwise the entries are copied, so later changes to the caller's
        // map don't affect this read.
        Map<String, String> fields = rawFields == null ? Collections.emptyMap() : new LinkedHashMap<>(rawFields);
        String issue = bounded(fields.get("car_status_issue"));
        // Each number has its own inclusive range. For example, "1000" is kept as an issue count,
        // but "1001" or "-1" becomes null. Up to 3650 days or 2,000,000 km are accepted.
        Integer issueCount = boundedInt(fields.get("car_status_issue_num"), 0, 1_000);
        Integer days = boundedInt(fields.get("car_status_maintenance_time"), 0, 3_650);
        Integer km = boundedInt(fields.get("car_status_maintenance_mile"), 0, 2_000_000);
        // One surviving value is enough to choose the "observed" detail text.
        boolean any = issue != null || issueCount != null || days != null || km != null;
        return new Snapshot(CapabilityState.UNVERIFIED, CapabilityState.UNSUPPORTED, issue,
                issueCount, days, km, CAR_STATUS_URI,
                any ? "Vehicle issues/maintenance observed; car_status_issue is not asserted to be an ECU DTC."
                        : "Known CarStatusProvider fields were unavailable.");
    }

    private static String bounded(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // Example: "  x  " becomes "x", "   " becomes null, and a 513-character value becomes
        // null.
        return trimmed.isEmpty() || trimmed.length() > MAX_FIELD_LENGTH ? null : trimmed;
    }
    private static Integer boundedInt(String value, int min, int max) {
        if (value == null) return null;
        try {
            // Whitespace is trimmed before parsing, so " 42 " yields 42. Decimals such as "4.5",
            // or values beyond int range, throw NumberFormatException and become null.
            int parsed = Integer.parseInt(value.trim());
            return parsed >= min && parsed <= max ? parsed : null;
        } catch (NumberFormatException ignored) { return null; }
    }
    private VehicleDiagnostics() {}
}
