/*
 * Holds the device's build identity as seven immutable values, each passed through
 * VehicleAgentValidation when constructed. Text fields are capped at 160 characters, the
 * fingerprint at 512 and the release at 64. The API level goes through requireApiLevel.
 * fromDevice() reads the platform Build constants, bounds each string with the same cap, and then
 * hands them to the constructor, so device values meet the same checks as values supplied
 * directly.
 */
package app.jne.vehicle.byd;

import android.os.Build;

/** Android build identity, validated and length-bounded. */
public final class AndroidBuildFields {
    private final String manufacturer;
    private final String brand;
    private final String model;
    private final String device;
    private final String fingerprint;
    private final String androidRelease;
    private final int apiLevel;

    /**
     * Each string is passed to optionalText with its own label and length cap. These are the same
     * caps that fromDevice() applies before calling here.
     */
    public AndroidBuildFields(String manufacturer, String brand, String model,
            String device, String fingerprint, String androidRelease, int apiLevel) {
        this.manufacturer = VehicleAgentValidation.optionalText(
                manufacturer, "build.manufacturer", 160);
        this.brand = VehicleAgentValidation.optionalText(brand, "build.brand", 160);
        this.model = VehicleAgentValidation.optionalText(model, "build.model", 160);
        this.device = VehicleAgentValidation.optionalText(device, "build.device", 160);
        this.fingerprint = VehicleAgentValidation.optionalText(
                fingerprint, "build.fingerprint", 512);
        this.androidRelease = VehicleAgentValidation.optionalText(
                androidRelease, "build.androidRelease", 64);
        this.apiLevel = VehicleAgentValidation.requireApiLevel(apiLevel);
    }

    /**
     * Reads the running device's Build strings and SDK_INT, bounding each string with the cap the
     * constructor then checks against.
     */
    public static AndroidBuildFields fromDevice() {
        return new AndroidBuildFields(
                VehicleAgentValidation.boundedBuildValue(Build.MANUFACTURER, 160),
                VehicleAgentValidation.boundedBuildValue(Build.BRAND, 160),
                VehicleAgentValidation.boundedBuildValue(Build.MODEL, 160),
                VehicleAgentValidation.boundedBuildValue(Build.DEVICE, 160),
                VehicleAgentValidation.boundedBuildValue(Build.FINGERPRINT, 512),
                VehicleAgentValidation.boundedBuildValue(
                        Build.VERSION.RELEASE, 64),
                Build.VERSION.SDK_INT);
    }

    public String manufacturer() { return manufacturer; }

    public String brand() { return brand; }

    public String model() { return model; }

    public String device() { return device; }

    public String fingerprint() { return fingerprint; }

    public String androidRelease() { return androidRelease; }

    public int apiLevel() { return apiLevel; }
}
