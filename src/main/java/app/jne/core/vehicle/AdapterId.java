/*
 * String constants naming adapter seams; GENERIC_ANDROID is the fallback whenever a constructor
 * gets a null adapter id.
 */
package app.jne.core.vehicle;

/** Stable identifiers of launcher-local adapter seams. */
public final class AdapterId {
    public static final String GENERIC_ANDROID = "generic-android";
    public static final String GEELY = "geely";
    public static final String BYD = "byd";

    private AdapterId() {
    }
}
