package app.jne.core.vehicle;

/**
 * Provenance layers carried by a metric.
 *
 * <p>A value counts as measured only when it carries {@link #FIELD_EVIDENCE}.
 */
public enum ProvenanceLayer {
    /** Reference material; not a measurement. */
    RESEARCH_REFERENCE,
    /** Runtime observation; not a measurement. */
    RUNTIME_EVIDENCE,
    /** The only measured provenance. */
    FIELD_EVIDENCE
}
