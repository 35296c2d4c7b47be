/*
 * Decides from Android Build fields whether the device is a BYD vehicle and how sure that call is.
 * Five independent signals are gathered, then checked for conflicts, and the first matching tier
 * wins: exact, strong, weak or conflict fallback, or unknown. A conflict means BYD evidence exists
 * but a real, non-"unknown" manufacturer or brand says otherwise. Both fallback tiers return
 * generic-android as the first id.
 */
package app.jne.vehicle.byd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class BydVehicleAdapter implements VehicleAdapter {
    public static final String ID = "byd";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public VehicleAdapterCandidate detect(AndroidBuildFields build) {
        boolean manufacturerSignal = isBydName(build.manufacturer());
        boolean brandSignal = isBydName(build.brand());
        boolean fingerprintSignal = hasBydFingerprint(build.fingerprint());
        boolean modelSignal = hasBydOrDiLinkPrefix(build.model());
        boolean deviceSignal = hasBydOrDiLinkPrefix(build.device());

        List<String> evidence = new ArrayList<>();
        if (manufacturerSignal) {
            evidence.add("manufacturer BYD");
        }
        if (brandSignal) {
            evidence.add("brand BYD");
        }
        if (fingerprintSignal) {
            evidence.add("fingerprint vendor BYD");
        }
        if (modelSignal) {
            evidence.add("model BYD/DiLink prefix");
        }
        if (deviceSignal) {
            evidence.add("device BYD/DiLink prefix");
        }

        boolean hasAnySignal = !evidence.isEmpty();
        // For example, manufacturer "Qualcomm" with model "BYD-xx" conflicts, but manufacturer
        // "unknown" or empty does not.
        boolean conflicts = hasAnySignal
            && ((provided(build.manufacturer()) && !manufacturerSignal)
            || (provided(build.brand()) && !brandSignal));
        boolean strongSuffix = fingerprintSignal || modelSignal || deviceSignal;

        if (manufacturerSignal
            && brandSignal
            && fingerprintSignal
            && !conflicts) {
            return new VehicleAdapterCandidate(
                ID,
                ID,
                "exact",
                false,
                evidence,
                "Manufacturer, brand and fingerprint contain coherent BYD evidence."
            );
        }

        // For example, brand "BYD", manufacturer "unknown" and model "DiLink3" is strong because
        // one name signal plus a model prefix agree and nothing conflicts.
        if (!conflicts
            && ((manufacturerSignal && brandSignal)
            || ((manufacturerSignal || brandSignal) && strongSuffix))) {
            return new VehicleAdapterCandidate(
                ID,
                ID,
                "strong",
                false,
                evidence,
                "Multiple coherent local Build signals identify BYD."
            );
        }

        // Here the second id still names byd while the first falls back to generic-android.
        if (hasAnySignal) {
            return new VehicleAdapterCandidate(
                "generic-android",
                ID,
                conflicts ? "conflict" : "weak",
                true,
                evidence,
                conflicts
                    ? "BYD-like evidence conflicts with manufacturer or brand."
                    : "A single BYD-like signal is insufficient; generic fallback is required."
            );
        }

        return new VehicleAdapterCandidate(
            "generic-android",
            "generic-android",
            "unknown",
            true,
            Collections.emptyList(),
            "No local Build field identifies BYD."
        );
    }

    private static boolean isBydName(String value) {
        // Underscores and hyphens become spaces, so "BYD_Auto" and "byd-auto" both match "byd
        // auto"; null normalizes to empty and never matches.
        String normalized = normalize(value).replace('_', ' ').replace('-', ' ');
        return normalized.equals("byd")
            || normalized.equals("byd auto")
            || normalized.equals("bydauto");
    }

    private static boolean hasBydFingerprint(String value) {
        String normalized = normalize(value);
        return normalized.startsWith("byd/")
            || normalized.startsWith("byd-auto/")
            || normalized.startsWith("byd_auto/")
            || normalized.contains("/byd/")
            || normalized.contains("/byd-auto/");
    }

    private static boolean hasBydOrDiLinkPrefix(String value) {
        String normalized = normalize(value).replace('_', '-');
        return normalized.startsWith("byd") || normalized.startsWith("dilink");
    }

    private static boolean provided(String value) {
        String normalized = normalize(value);
        // Treats "unknown" like a missing value, so placeholder Build fields cannot create a
        // conflict.
        return !normalized.isEmpty() && !normalized.equals("unknown");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
