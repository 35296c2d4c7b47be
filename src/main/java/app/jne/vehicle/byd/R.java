package app.jne.vehicle.byd;

public final class R {
    private R() {
    }
}
