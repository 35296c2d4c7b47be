/*
 * Tags a metric with its origin: a required layer plus source and detail labels that default to
 * empty strings. Each of the three factories fixes one layer, so the caller picks the layer by
 * choosing the factory. isMeasured is the single check that MetricValue.isObserved relies on to
 * decide whether a value counts as measured.
 */
package app.jne.core.vehicle;

/**
 * Provenance attached to a metric: its layer, a source and a detail label.
 *
 * <p>Only {@link ProvenanceLayer#FIELD_EVIDENCE} marks a value measured.
 */
public final class Provenance {
    private final ProvenanceLayer layer;
    private final String source;
    private final String detail;

    public Provenance(ProvenanceLayer layer, String source, String detail) {
        // A null layer is rejected here so that isMeasured always compares against a real layer.
        if (layer == null) {
            throw new IllegalArgumentException("layer required");
        }
        this.layer = layer;
        this.source = source == null ? "" : source;
        this.detail = detail == null ? "" : detail;
    }

    /** Research-only reference; never treated as measured. */
    public static Provenance research(String source, String detail) {
        return new Provenance(ProvenanceLayer.RESEARCH_REFERENCE, source, detail);
    }

    /** Runtime observation; never treated as measured. */
    public static Provenance runtime(String source, String detail) {
        return new Provenance(ProvenanceLayer.RUNTIME_EVIDENCE, source, detail);
    }

    /** A measured field-evidence reading. */
    public static Provenance field(String source, String detail) {
        return new Provenance(ProvenanceLayer.FIELD_EVIDENCE, source, detail);
    }

    public ProvenanceLayer layer() {
        return layer;
    }

    public String source() {
        return source;
    }

    public String detail() {
        return detail;
    }

    /** True only for field evidence. */
    public boolean isMeasured() {
        return layer == ProvenanceLayer.FIELD_EVIDENCE;
    }
}
