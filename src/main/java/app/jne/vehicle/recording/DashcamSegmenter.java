/*
 * Decides when continuous recording should close the current segment, using elapsed time, bytes
 * written and whether the current frame is a key frame, and whether a dashcam state forces
 * finalization. The limits are clamped once in the constructor and never change afterwards.
 */
package app.jne.vehicle.recording;

/**
 * Segmentação contínua.
 *
 * <p>Segmenta em janelas curtas. Rotaciona apenas em quadro-chave, ao atingir a
 * duração ou o tamanho do segmento.
 *
 * <p>Este tipo é puro: decide <em>quando</em> rotacionar. A finalização é do writer.
 *
 * <p>Instâncias imutáveis — seguras para compartilhar.
 */
public final class DashcamSegmenter {

    /** Duração padrão do segmento: 3 min. */
    public static final long DEFAULT_SEGMENT_MS = 3 * 60 * 1000L;
    /** Tamanho máximo do segmento: 512MB, parâmetro ajustável. */
    public static final long DEFAULT_MAX_SEGMENT_BYTES = 512 * 1024 * 1024L;
    /** Duração mínima permitida: 30s. */
    public static final long MIN_SEGMENT_MS = 30 * 1000L;
    /** Duração máxima: 15 min. */
    public static final long MAX_SEGMENT_MS = 15 * 60 * 1000L;

    private final long segmentMs;
    private final long maxSegmentBytes;

    public DashcamSegmenter() {
        this(DEFAULT_SEGMENT_MS, DEFAULT_MAX_SEGMENT_BYTES);
    }

    public DashcamSegmenter(long segmentMs, long maxSegmentBytes) {
        // Duration is clamped to between 30 s and 15 min, so 10_000 ms becomes 30_000 ms and 20
        // min becomes 15 min; the byte limit has a 16 MiB floor.
        this.segmentMs = Math.max(MIN_SEGMENT_MS, Math.min(MAX_SEGMENT_MS, segmentMs));
        this.maxSegmentBytes = Math.max(16 * 1024 * 1024L, maxSegmentBytes);
    }

    public long segmentMs() {
        return segmentMs;
    }

    public long maxSegmentBytes() {
        return maxSegmentBytes;
    }

    /**
     * Decide se o segmento atual deve encerrar e rotacionar.
     *
     * <p>Rotaciona apenas em limite de quadro-chave e com início de segmento válido.
     *
     * @param segmentStartedAtMs início do segmento atual
     * @param nowMs instante presente
     * @param segmentBytes bytes escritos no segmento atual
     * @param atKeyFrame o quadro é chave — condição para rotacionar
     */
    public boolean shouldRotate(long segmentStartedAtMs, long nowMs, long segmentBytes,
                                boolean atKeyFrame) {
        if (!atKeyFrame) {
            return false;
        }
        // A non-positive start time counts as no valid segment, so no rotation happens.
        if (segmentStartedAtMs <= 0) {
            return false;
        }
        long elapsed = nowMs - segmentStartedAtMs;
        // With the defaults, a segment started at 1_000 rotates at the first key frame at or after
        // 181_000 ms, or earlier once it reaches 512 MiB.
        return elapsed >= segmentMs || segmentBytes >= maxSegmentBytes;
    }

    /**
     * O estado pede finalização imediata, independente do tempo decorrido?
     *
     * <p>Verdadeiro em {@link DashcamState#STOPPING} ou {@link DashcamState#ERROR}.
     */
    public boolean mustFinalize(DashcamState state) {
        // Unlike shouldRotate(), this ignores key frames, elapsed time and size.
        return state == DashcamState.STOPPING || state == DashcamState.ERROR;
    }
}
