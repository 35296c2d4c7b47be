/*
 * Holds one recording profile. Its compact constructor rejects any value outside fixed allowed
 * sets, and the accessors derive frame size, bits per second, a channel number and a segment size
 * estimate from it.
 */
package app.jne.sentry;

import java.util.Set;

/** Validated user-selected recording profile. */
public record CaptureSettings(String codec, String resolution, int fps, int bitrateMbps,
                              String layout, boolean overlay) {
    public CaptureSettings {
        if (!Set.of("AUTO", "HEVC", "AVC").contains(codec)
                || !Set.of("HD", "FHD").contains(resolution)
                || !Set.of(15, 24, 30).contains(fps)
                || !Set.of(2, 4, 8).contains(bitrateMbps)
                || !Set.of("GRID", "CAMERA_1", "CAMERA_2", "CAMERA_3", "CAMERA_4").contains(layout))
            throw new IllegalArgumentException("Unsupported recording profile");
    }
    public static CaptureSettings defaults() { return new CaptureSettings("AUTO", "HD", 24, 4, "GRID", true); }
    public int width() { return "FHD".equals(resolution) ? 1920 : 1280; }
    public int height() { return "FHD".equals(resolution) ? 1080 : 720; }
    public int bitrate() { return bitrateMbps * 1_000_000; }
    /**
     * GRID gives 0 and each CAMERA_n a fixed number, with 1↔2 and 3↔4 swapped.
     */
    public int channel() {
        return switch (layout) {
            case "CAMERA_1" -> 2;
            case "CAMERA_2" -> 1;
            case "CAMERA_3" -> 4;
            case "CAMERA_4" -> 3;
            default -> 0;
        };
    }
    public long estimatedBytes(int segmentSeconds, boolean audio) {
        int bps = bitrate() + (audio ? 64_000 : 0);
        // Segments shorter than 10 s count as 10, plus 2 MiB of overhead. For example, 4 Mbps with
        // audio for 60 s gives 4,064,000×60/8 + 2,097,152 = 32,577,152 bytes. The long cast keeps
        // the product out of int range.
        return (long) bps * Math.max(10, segmentSeconds) / 8 + 2L * 1024 * 1024;
    }
}
