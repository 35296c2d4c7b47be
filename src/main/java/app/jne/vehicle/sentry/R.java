package app.jne.vehicle.sentry;

public final class R {
    private R() {}
}
