/*
 * Fans each published camera frame out to per-consumer FIFO queues that share one memory budget,
 * all under the instance's lock. A consumer must be attached before it receives frames, and it
 * then drains its queue with poll. publish never blocks: it evicts that consumer's own oldest
 * frames or refuses the new one. totalBytes tracks bytes across every queue and is adjusted by
 * offer, poll, detach and clear, while dropped counts evicted or refused frames per consumer.
 */
package app.jne.vehicle.camera;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps preview, recorder and sentry lanes independent. Each consumer gets its own queue;
 * a full consumer drops its own oldest frames without blocking the producer.
 *
 * <p>Backpressure is double-bounded: a per-consumer frame capacity tuned to its role, and a
 * global byte budget that publish() enforces before adding a frame.
 */
public final class VehicleCameraFrameDistributor {
    /** 24 MiB. */
    public static final long DEFAULT_MAX_TOTAL_BYTES = 24L * 1024L * 1024L;

    /** Recommended frame capacity per consumer role. */
    public static int capacityFor(Consumer consumer) {
        switch (consumer) {
            case PREVIEW:
                return 2; // drop old frames, show the newest
            case RECORDER:
                return 16;
            case SENTRY_BUFFER:
                return 64;
            default:
                return 4;
        }
    }

    private final long maxTotalBytes;
    /**
     * LinkedHashMap keeps attach order, which is the order publish offers a frame to consumers, so
     * earlier consumers claim budget first.
     */
    private final Map<Consumer, Deque<Frame>> queues = new LinkedHashMap<>();
    private final Map<Consumer, Long> dropped = new LinkedHashMap<>();
    /**
     * A Frame held by several queues is counted once per queue. For example, a 1 MiB frame
     * accepted by all three consumers adds 3 MiB.
     */
    private long totalBytes;

    public VehicleCameraFrameDistributor(long maxTotalBytes) {
        // Budget floor of 1 MiB.
        this.maxTotalBytes = Math.max(1024L * 1024L, maxTotalBytes);
    }

    public VehicleCameraFrameDistributor() {
        this(DEFAULT_MAX_TOTAL_BYTES);
    }

    public synchronized void attach(Consumer consumer) {
        if (consumer == null) { // defensive: never persist a null key in the queue map
            return;
        }
        // Re-attaching an already attached consumer keeps its queue and its drop count.
        queues.putIfAbsent(consumer, new ArrayDeque<>());
        dropped.putIfAbsent(consumer, 0L);
    }

    public synchronized void detach(Consumer consumer) {
        // The consumer's drop count stays in place, so droppedFrames still reports it after
        // detach.
        Deque<Frame> queue = queues.remove(consumer);
        if (queue != null) {
            for (Frame frame : queue) {
                totalBytes -= frame.sizeBytes();
            }
            queue.clear();
        }
    }

    /**
     * Offers the frame to every consumer independently; one queue per consumer.
     * Returns how many consumers accepted it.
     */
    public synchronized int publish(Frame frame) {
        if (frame == null || queues.isEmpty()) {
            return 0;
        }
        int accepted = 0;
        for (Map.Entry<Consumer, Deque<Frame>> entry : queues.entrySet()) {
            if (offer(entry.getKey(), entry.getValue(), frame)) {
                accepted++;
            }
        }
        return accepted;
    }

    /**
     * Eviction touches only this consumer's queue, even when other queues hold most of the budget.
     * A frame larger than the whole budget empties this queue and is still refused.
     */
    private boolean offer(Consumer consumer, Deque<Frame> queue, Frame frame) {
        // Example: a PREVIEW queue holding 2 frames evicts its oldest before adding a third.
        int capacity = capacityFor(consumer);
        // Both bounds are enforced BEFORE adding so the queue never goes over budget.
        while (queue.size() >= capacity || totalBytes + frame.sizeBytes() > maxTotalBytes) {
            Frame oldest = queue.pollFirst();
            if (oldest == null) {
                // Nothing left to evict from this queue: drop the new frame for this consumer.
                dropped.merge(consumer, 1L, Long::sum);
                return false;
            }
            totalBytes -= oldest.sizeBytes();
            // Each evicted frame counts as a drop, on top of any refusal of the new frame.
            dropped.merge(consumer, 1L, Long::sum);
        }
        queue.addLast(frame);
        totalBytes += frame.sizeBytes();
        return true;
    }

    /** Next frame for a consumer, or null when its queue is empty. */
    public synchronized Frame poll(Consumer consumer) {
        Deque<Frame> queue = queues.get(consumer);
        if (queue == null) {
            return null;
        }
        Frame frame = queue.pollFirst();
        if (frame != null) {
            // A polled frame stops counting toward the budget as soon as it leaves the queue.
            totalBytes -= frame.sizeBytes();
        }
        return frame;
    }

    public synchronized int depth(Consumer consumer) {
        Deque<Frame> queue = queues.get(consumer);
        return queue == null ? 0 : queue.size();
    }

    public synchronized long droppedFrames(Consumer consumer) {
        Long value = dropped.get(consumer);
        return value == null ? 0L : value;
    }

    /** Current memory held across all consumer queues. */
    public synchronized long bufferedBytes() {
        return totalBytes;
    }

    /**
     * Not synchronized, because the field is final and set once in the constructor.
     */
    public long maxTotalBytes() {
        return maxTotalBytes;
    }

    public synchronized int consumerCount() {
        return queues.size();
    }

    public synchronized void clear() {
        // Consumers stay attached and drop counters are kept; only the queued frames and the byte
        // total are reset.
        queues.values().forEach(Collection::clear);
        totalBytes = 0L;
    }

    public enum Consumer {
        PREVIEW, RECORDER, SENTRY_BUFFER
    }

    public static final class Frame {
        public final byte[] data;
        public final int width;
        public final int height;
        public final long timestampUs;
        public final boolean keyFrame;

        public Frame(byte[] data, int width, int height, long timestampUs, boolean keyFrame) {
            // The array is stored as given, not copied, so later writes to it are visible through
            // every queue holding this frame.
            this.data = data;
            this.width = width;
            this.height = height;
            this.timestampUs = timestampUs;
            this.keyFrame = keyFrame;
        }

        /** Byte size of the buffered frame, used by the distributor's memory budget. */
        public int sizeBytes() {
            // A null data array counts as zero bytes, so such frames never press against the
            // budget.
            return data == null ? 0 : data.length;
        }
    }
}
