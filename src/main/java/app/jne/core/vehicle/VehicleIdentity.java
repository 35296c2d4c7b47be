/*
 * Describes the detected vehicle and replaces every null argument with a default, so all accessors
 * return non-null values. A missing adapter becomes the generic adapter, and missing firmware
 * becomes an empty tuple with API level 0. isSpecificAdapter then decides from the adapter id and
 * the confidence whether a non-generic adapter was identified with enough certainty.
 */
package app.jne.core.vehicle;

/**
 * Detected vehicle identity: adapter, manufacturer, model, firmware tuple and
 * read confidence.
 */
public final class VehicleIdentity {
    private final String adapterId;
    private final String manufacturer;
    private final String model;
    private final FirmwareIdentity firmware;
    private final ReadConfidence confidence;

    public VehicleIdentity(
            String adapterId,
            String manufacturer,
            String model,
            FirmwareIdentity firmware,
            ReadConfidence confidence) {
        this.adapterId = adapterId == null ? AdapterId.GENERIC_ANDROID : adapterId;
        this.manufacturer = manufacturer == null ? "" : manufacturer;
        this.model = model == null ? "" : model;
        // This fallback tuple has an empty fingerprint, so firmware().known() returns false for
        // it.
        this.firmware = firmware == null ? new FirmwareIdentity(null, null, 0) : firmware;
        this.confidence = confidence == null ? ReadConfidence.UNKNOWN : confidence;
    }

    public String adapterId() {
        return adapterId;
    }

    public String manufacturer() {
        return manufacturer;
    }

    public String model() {
        return model;
    }

    public FirmwareIdentity firmware() {
        return firmware;
    }

    public ReadConfidence confidence() {
        return confidence;
    }

    /**
     * True only when a specific (non-generic) adapter has at least STRONG
     * confidence.
     */
    public boolean isSpecificAdapter() {
        // Example: adapter "geely" with WEAK confidence gives false, "geely" with STRONG gives
        // true, and "generic-android" gives false at any confidence, including a null adapter,
        // which was stored as generic.
        return !AdapterId.GENERIC_ANDROID.equals(adapterId)
                && (confidence == ReadConfidence.EXACT || confidence == ReadConfidence.STRONG);
    }
}
