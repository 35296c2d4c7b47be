package app.jne.core.vehicle;

public final class R {
    private R() {
    }
}
