/*
 * Static checks that the vehicle-agent value types run in their constructors. A bad value throws
 * IllegalArgumentException "invalid <field>"; boundedBuildValue is the one helper that never throws.
 */
package app.jne.vehicle.byd;

import java.util.List;
import java.util.regex.Pattern;

final class VehicleAgentValidation {
    /** Ids are lowercase dotted/hyphenated tokens, e.g. "bydauto.bydautostatisticdevice.named-device-getter". */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,127}");

    private VehicleAgentValidation() {}

    static String requireId(String value, String field) {
        if (value == null || !ID.matcher(value).matches()) throw invalid(field);
        return value;
    }

    static String requireText(String value, String field, int maxLength) {
        if (value == null || value.isBlank()) throw invalid(field);
        return optionalText(value, field, maxLength);
    }

    /** Null becomes "", never null. */
    static String optionalText(String value, String field, int maxLength) {
        if (value == null) return "";
        if (value.length() > maxLength) throw invalid(field);
        return value;
    }

    static long requireTimestamp(long millis, String field) {
        if (millis <= 0L) throw invalid(field);
        return millis;
    }

    static int requireApiLevel(int apiLevel) {
        if (apiLevel < 1) throw invalid("apiLevel");
        return apiLevel;
    }

    /** A device Build string cut to maxLength; null becomes "". */
    static String boundedBuildValue(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /** An unmodifiable copy of at most maxItems non-null items. */
    static <T> List<T> immutableItems(List<T> items, String field, int maxItems) {
        if (items == null || items.size() > maxItems) throw invalid(field);
        for (T item : items) if (item == null) throw invalid(field);
        return List.copyOf(items);
    }

    /** As immutableItems, each item non-blank text of at most 160 characters. */
    static List<String> immutableStrings(List<String> items, String field, int maxItems) {
        List<String> copy = immutableItems(items, field, maxItems);
        for (String item : copy) requireText(item, field, 160);
        return copy;
    }

    private static IllegalArgumentException invalid(String field) {
        return new IllegalArgumentException("invalid " + field);
    }
}
