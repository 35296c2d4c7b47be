package app.jne.vehicle.runtime;

public final class R {
    private R() {}
}
