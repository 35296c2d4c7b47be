package app.jne.vehicle.recording;

public final class R {
    private R() {}
}
