/*
 * Holds immutable metadata for one recorded segment. The constructor turns nulls into empty
 * strings or defaults, so durationMs(), isPlayable() and isDeletable() never meet a null field.
 * The index and the storage policy use these checks to decide what to list, play and delete.
 */
package app.jne.vehicle.recording;

/**
 * Segmento gravado.
 *
 * <p>Metadados do segmento. O ID do segmento é a identidade única; filename é uma
 * conveniência e nunca chave primária. O campo {@code protectedRecording}
 * bloqueia remoção por limpeza de espaço.
 */
public final class DashcamSegment {

    public enum Integrity {
        /** Segmento finalizado. */
        COMPLETE,
        /** Gravação em andamento. */
        IN_PROGRESS,
        /** Interrompido antes de finalizar; continua listado. */
        INCOMPLETE,
        /** Segmento corrompido. */
        CORRUPT
    }

    public enum Reason {
        CONTINUOUS,
        MANUAL,
        EVENT,
        STARTUP
    }

    /** ID único do segmento — identidade primária. */
    public final String id;
    public final String cameraId;
    public final long startedAtMs;
    public final long endedAtMs;
    public final long sizeBytes;
    public final String codec;
    public final int width;
    public final int height;
    public final Reason reason;
    /** URI do arquivo, ou vazia se ausente. */
    public final String uri;
    public final Integrity integrity;
    /** Impede remoção na limpeza. */
    public final boolean protectedRecording;

    public DashcamSegment(String id, String cameraId, long startedAtMs, long endedAtMs,
                          long sizeBytes, String codec, int width, int height, Reason reason,
                          String uri, Integrity integrity, boolean protectedRecording) {
        // A null or blank ID is rejected because the ID is the map key; the stored ID is trimmed,
        // so " a1 " becomes "a1".
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("segment_id_required");
        }
        this.id = id.trim();
        this.cameraId = cameraId == null ? "" : cameraId;
        this.startedAtMs = startedAtMs;
        this.endedAtMs = endedAtMs;
        // Negative sizes are stored as 0, so they never lower a sum of segment bytes.
        this.sizeBytes = Math.max(0, sizeBytes);
        this.codec = codec == null ? "" : codec;
        this.width = width;
        this.height = height;
        this.reason = reason == null ? Reason.CONTINUOUS : reason;
        this.uri = uri == null ? "" : uri;
        // A missing integrity defaults to IN_PROGRESS, which leaves the segment neither playable
        // nor deletable until it is replaced.
        this.integrity = integrity == null ? Integrity.IN_PROGRESS : integrity;
        this.protectedRecording = protectedRecording;
    }

    /** Duração em ms. Retorna 0 se timestamps forem inválidos, nunca negativo. */
    public long durationMs() {
        // An end at or before the start gives 0, so start 5000 and end 3000 yield 0 rather than
        // -2000.
        return endedAtMs > startedAtMs ? endedAtMs - startedAtMs : 0;
    }

    /** Reproduzível apenas se completo, com duração positiva e URI. */
    public boolean isPlayable() {
        return integrity == Integrity.COMPLETE
                && durationMs() > 0
                && !uri.isEmpty();
    }

    /** Elegível para remoção por limpeza de espaço. */
    public boolean isDeletable() {
        // Any integrity other than IN_PROGRESS qualifies, including INCOMPLETE and CORRUPT, unless
        // the segment is protected.
        return !protectedRecording && integrity != Integrity.IN_PROGRESS;
    }
}
