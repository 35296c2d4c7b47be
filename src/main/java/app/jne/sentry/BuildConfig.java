package app.jne.sentry;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean ENFORCE_SENTRY_LICENSE = true;

    public static final String APPLICATION_ID = "app.jne.sentry";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 32;
    public static final String VERSION_NAME = "0.4.0-beta.32";
}
