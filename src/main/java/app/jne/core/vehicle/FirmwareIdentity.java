/*
 * Holds a vehicle's firmware tuple and turns null strings into empty ones, so accessors never
 * return null. Whether the fingerprint is known is worked out from that stored string.
 */
package app.jne.core.vehicle;

/**
 * Firmware tuple for a vehicle: build fingerprint, Android release and API level.
 */
public final class FirmwareIdentity {
    private final String buildFingerprint;
    private final String androidRelease;
    private final int apiLevel;

    public FirmwareIdentity(String buildFingerprint, String androidRelease, int apiLevel) {
        this.buildFingerprint = buildFingerprint == null ? "" : buildFingerprint;
        this.androidRelease = androidRelease == null ? "" : androidRelease;
        // The API level is kept as given; zero is accepted, and VehicleIdentity uses it for its
        // fallback tuple.
        this.apiLevel = apiLevel;
    }

    public String buildFingerprint() {
        return buildFingerprint;
    }

    public String androidRelease() {
        return androidRelease;
    }

    public int apiLevel() {
        return apiLevel;
    }

    /** A fingerprint is known only when non-empty. */
    public boolean known() {
        // A null fingerprint was stored as empty, so known() is false both for null and for an
        // empty string.
        return !buildFingerprint.isEmpty();
    }
}
