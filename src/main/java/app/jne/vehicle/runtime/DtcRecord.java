/*
 * Holds one trouble code with normalised text fields, so callers can compare codes and test for a
 * label without null checks; only the code itself is mandatory.
 */
package app.jne.vehicle.runtime;

import app.jne.core.vehicle.Provenance;

import java.util.Locale;

/**
 * A diagnostic trouble code as read from the vehicle, with its state, optional label and provenance.
 */
public final class DtcRecord {

    /** The state a code is reported in. */
    public enum State { ACTIVE, STORED, PENDING, CLEARED, UNKNOWN }

    public final String code;        // e.g. "P0562"
    public final String subsystem;   // ignition / charging / brakes / powertrain / gateway / …
    public final State state;
    public final String description; // human-readable label, or "" when not known
    public final String source;      // adapter id
    public final long observedAtMs;
    public final Provenance provenance;

    public DtcRecord(String code, String subsystem, State state, String description,
                     String source, long observedAtMs, Provenance provenance) {
        // A null, empty or whitespace-only code is refused here, while every other field has a
        // fallback below.
        if (code == null || code.trim().isEmpty()) throw new IllegalArgumentException("dtc_code_required");
        // Normalising stores " p0562 " as "P0562", so the same code read with different case or
        // padding compares equal.
        this.code = code.trim().toUpperCase(Locale.ROOT);
        this.subsystem = subsystem == null ? "" : subsystem;
        this.state = state == null ? State.UNKNOWN : state;
        // Trimming turns a whitespace-only label into "", which makes hasDescription false and
        // makes display show the bare code.
        this.description = description == null ? "" : description.trim();
        this.source = source != null ? source : "";
        this.observedAtMs = observedAtMs;
        // Provenance is stored as given and may be null.
        this.provenance = provenance;
    }

    /** True when a human label is known for this code. */
    public boolean hasDescription() { return !description.isEmpty(); }

    /** Display: "P0562" or "P0562 · Battery voltage low" when a label is known. */
    public String display() {
        return hasDescription() ? code + " · " + description : code;
    }
}
