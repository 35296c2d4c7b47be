/*
 * Keeps an in-memory map of recording segments keyed by segment ID, rebuilt wholesale by
 * reconcile() from a storage scan and then updated as segments start, finalize or are removed.
 * Every method synchronizes on the index. all() and playable() return unmodifiable snapshot lists
 * sorted newest first. Adding an existing ID replaces the earlier entry.
 */
package app.jne.vehicle.recording;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Índice de segmentos por ID único, sem filename como identidade. */
public final class DashcamRecordingIndex {

    private final Map<String, DashcamSegment> segments = new LinkedHashMap<>();

    /**
     * Reconcilia o índice com o estado real do armazenamento.
     *
     * <p>Segmentos encontrados como {@link DashcamSegment.Integrity#IN_PROGRESS} são
     * marcados {@link DashcamSegment.Integrity#INCOMPLETE}, mas continuam listados.
     *
     * @param found segmentos encontrados no armazenamento
     */
    public synchronized void reconcile(List<DashcamSegment> found) {
        // Clearing first means segments absent from the scan drop out of the index, and a null
        // list leaves it empty.
        segments.clear();
        if (found == null) {
            return;
        }
        for (DashcamSegment s : found) {
            if (s == null) {
                continue;
            }
            // A segment reported IN_PROGRESS is stored as an INCOMPLETE copy with every other
            // field unchanged; a later entry with a duplicate ID overwrites an earlier one.
            DashcamSegment kept = s.integrity == DashcamSegment.Integrity.IN_PROGRESS
                    ? incomplete(s) : s;
            segments.put(kept.id, kept);
        }
    }

    private static DashcamSegment incomplete(DashcamSegment s) {
        return new DashcamSegment(s.id, s.cameraId, s.startedAtMs, s.endedAtMs,
                s.sizeBytes, s.codec, s.width, s.height, s.reason, s.uri,
                DashcamSegment.Integrity.INCOMPLETE, s.protectedRecording);
    }

    public synchronized void started(DashcamSegment segment) {
        if (segment != null) {
            segments.put(segment.id, segment);
        }
    }

    /**
     * Uses the same put as started(), so finalizing replaces the entry with the same ID; a null
     * segment is ignored.
     */
    public synchronized void finalized(DashcamSegment segment) {
        if (segment == null) {
            return;
        }
        segments.put(segment.id, segment);
    }

    public synchronized boolean removed(String segmentId) {
        return segments.remove(segmentId) != null;
    }

    public synchronized DashcamSegment byId(String segmentId) {
        return segments.get(segmentId);
    }

    public synchronized List<DashcamSegment> all() {
        List<DashcamSegment> out = new ArrayList<>(segments.values());
        // Comparing b to a sorts by startedAtMs descending, so starts 100, 300, 200 come out as
        // 300, 200, 100.
        Collections.sort(out, (a, b) -> Long.compare(b.startedAtMs, a.startedAtMs));
        return Collections.unmodifiableList(out);
    }

    public synchronized List<DashcamSegment> playable() {
        List<DashcamSegment> out = new ArrayList<>();
        // Calling the synchronized all() here is allowed because Java monitors are reentrant, and
        // the result keeps the newest-first order.
        for (DashcamSegment s : all()) {
            if (s.isPlayable()) {
                out.add(s);
            }
        }
        return Collections.unmodifiableList(out);
    }

    public synchronized long totalBytes() {
        long sum = 0;
        for (DashcamSegment s : segments.values()) {
            sum += s.sizeBytes;
        }
        return sum;
    }

    public synchronized int size() {
        return segments.size();
    }

    public synchronized int incompleteCount() {
        int n = 0;
        for (DashcamSegment s : segments.values()) {
            // CORRUPT segments are counted along with INCOMPLETE ones; IN_PROGRESS and COMPLETE
            // are not.
            if (s.integrity == DashcamSegment.Integrity.INCOMPLETE
                    || s.integrity == DashcamSegment.Integrity.CORRUPT) {
                n++;
            }
        }
        return n;
    }
}
