package app.jne.vehicle.camera;

/** Empty resource holder; this domain layer has no Android resource IDs. */
public final class R { private R() {} }
