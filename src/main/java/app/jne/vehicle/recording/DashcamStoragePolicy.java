/*
 * Judges dashcam disk usage against a byte quota, a free-space floor and a maximum age, and
 * chooses which segments to delete to get back within those limits. check() gives the verdict for
 * a pair of used and free byte counts. selectForDeletion() simulates deletions with that same
 * check, and hasRoomFor() applies it to a projected recording. The policy is immutable once built.
 */
package app.jne.vehicle.recording;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Limpeza de espaço para o dashcam.
 *
 * <p>Os padrões abaixo são conservadores; os limites são parâmetros do construtor.
 */
public final class DashcamStoragePolicy {

    /** Quota total do dashcam em disco: 8 GB. */
    public static final long DEFAULT_MAX_TOTAL_BYTES = 8L * 1024 * 1024 * 1024;
    /** Espaço livre mínimo preservado: 1 GB. */
    public static final long DEFAULT_MIN_FREE_BYTES = 1024L * 1024 * 1024;
    /** Retenção máxima de segmentos comuns: 14 dias. */
    public static final long DEFAULT_MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000;

    public final long maxTotalBytes;
    public final long minFreeBytes;
    public final long maxAgeMs;

    public DashcamStoragePolicy(long maxTotalBytes, long minFreeBytes, long maxAgeMs) {
        // Each limit has a floor: a 100 MiB quota becomes 256 MiB, the free-space minimum is at
        // least 128 MiB, and the age limit is at least one hour.
        this.maxTotalBytes = Math.max(256 * 1024 * 1024L, maxTotalBytes);
        this.minFreeBytes = Math.max(128 * 1024 * 1024L, minFreeBytes);
        this.maxAgeMs = Math.max(60 * 60 * 1000L, maxAgeMs);
    }

    /** Política padrão com os limites conservadores acima. */
    public static DashcamStoragePolicy conservative() {
        return new DashcamStoragePolicy(
                DEFAULT_MAX_TOTAL_BYTES, DEFAULT_MIN_FREE_BYTES, DEFAULT_MAX_AGE_MS);
    }

    /** Veredito do estado atual. */
    public enum Verdict {
        OK,
        /** Excedeu o limite de gravação — apagar os mais antigos. */
        OVER_QUOTA,
        /** O espaço livre no volume está abaixo de {@link #minFreeBytes}. */
        LOW_FREE_SPACE
    }

    /**
     * Avalia o estado de uso em disco.
     *
     * @param usedBytes bytes usados pelo dashcam
     * @param freeBytes bytes livres no volume
     */
    public Verdict check(long usedBytes, long freeBytes) {
        // Free space is tested first, so when both limits are broken the verdict is
        // LOW_FREE_SPACE.
        if (freeBytes < minFreeBytes) {
            return Verdict.LOW_FREE_SPACE;
        }
        // Usage exactly equal to the quota is still OK; only a value strictly greater gives
        // OVER_QUOTA.
        if (usedBytes > maxTotalBytes) {
            return Verdict.OVER_QUOTA;
        }
        return Verdict.OK;
    }

    /**
     * Seleciona quais segmentos apagar, do mais antigo, até recuperar o espaço.
     *
     * <p>Protegidos e em andamento nunca entram na lista. Segmentos além da idade
     * máxima são sempre incluídos.
     *
     * @param segments todos os segmentos conhecidos
     * @param usedBytes bytes usados hoje
     * @param freeBytes bytes livres hoje
     * @param nowMs instante atual, para medir idade
     * @return segmentos a remover, em ordem de prioridade
     */
    public List<DashcamSegment> selectForDeletion(List<DashcamSegment> segments,
                                                  long usedBytes, long freeBytes, long nowMs) {
        List<DashcamSegment> victims = new ArrayList<>();
        // With no segments, an empty list is returned even when the verdict is not OK.
        if (segments == null || segments.isEmpty()) {
            return victims;
        }

        // candidatos: só os que podem ser apagados (não protegidos, não em andamento)
        List<DashcamSegment> candidates = new ArrayList<>();
        for (DashcamSegment s : segments) {
            if (s.isDeletable()) {
                candidates.add(s);
            }
        }

        // ordem: mais antigos primeiro; em empate, maiores primeiro
        Collections.sort(candidates, (a, b) -> {
            int byAge = Long.compare(a.startedAtMs, b.startedAtMs);
            return byAge != 0 ? byAge : Long.compare(b.sizeBytes, a.sizeBytes);
        });

        // 1) remove por idade, independente de espaço
        long used = usedBytes;
        long free = freeBytes;
        for (DashcamSegment s : candidates) {
            // Age is measured from startedAtMs. Every expired candidate is selected, and its bytes
            // move from used to free in the running totals.
            if (nowMs - s.startedAtMs > maxAgeMs) {
                victims.add(s);
                used -= s.sizeBytes;
                free += s.sizeBytes;
            }
        }

        // 2) remove por cota/espaço, do mais antigo, até recuperar a folga
        for (DashcamSegment s : candidates) {
            // The verdict is rechecked before each addition, so the loop stops as soon as the
            // simulated totals pass check(). Example with the conservative policy: used is 9216
            // MiB, free is 5 GiB, no segment has expired, and each segment is 300 MiB. After 3
            // removals used is 8316 MiB, still above 8192. After 4 it is 8016 MiB and the loop
            // stops.
            if (check(used, free) == Verdict.OK) {
                break;
            }
            // Segments already taken by age are skipped, so none appears twice.
            if (victims.contains(s)) {
                continue;
            }
            victims.add(s);
            used -= s.sizeBytes;
            free += s.sizeBytes;
        }

        return victims;
    }

    /**
     * O disco tem espaço livre para iniciar a gravação sem gravar além do limite?
     *
     * @param estimatedBytes estimativa do tamanho da gravação a iniciar
     */
    public boolean hasRoomFor(long estimatedBytes, long usedBytes, long freeBytes) {
        long projectedUsed = usedBytes + estimatedBytes;
        long projectedFree = freeBytes - estimatedBytes;
        // The estimate is added to used and taken from free before check(). With ample free space,
        // 7.9 GiB used plus a 0.2 GiB estimate exceeds the 8 GiB quota, so the method returns
        // false.
        return check(projectedUsed, projectedFree) == Verdict.OK;
    }
}
