/*
 * Builds a video encoder setting out of plain numbers and a MIME string, correcting every
 * constructor argument instead of rejecting it. degraded lowers a setting by one step for callers
 * to apply repeatedly. isFloor tells them when another step would change nothing.
 */
package app.jne.vehicle.camera;

/**
 * Conservative H.264/H.265 encoder configuration.
 * Width/height are aligned down to multiples of 16 and FPS/bitrate are clamped.
 * This is a pure value object: it never starts a codec and never opens a file.
 */
public final class VehicleCameraEncoder {
    public static final String MIME_H264 = "video/avc";
    /** H.265 (HEVC). */
    public static final String MIME_H265 = "video/hevc";

    public static final int DEFAULT_WIDTH = 1280;
    public static final int DEFAULT_HEIGHT = 720;
    public static final int DEFAULT_FPS = 24;
    /** 4 Mbps baseline for 720p. */
    public static final int DEFAULT_BITRATE = 4_000_000;
    public static final int KEYFRAME_INTERVAL_SECONDS = 2;

    public final String mime;
    public final int width;
    public final int height;
    public final int fps;
    public final int bitrate;

    public VehicleCameraEncoder(String mime, int width, int height, int fps, int bitrate) {
        // Anything other than the exact HEVC string, including null, selects H.264.
        this.mime = MIME_H265.equals(mime) ? MIME_H265 : MIME_H264;
        this.width = align(width, DEFAULT_WIDTH);
        this.height = align(height, DEFAULT_HEIGHT);
        this.fps = clamp(fps, 5, 60);
        // Bitrate has a floor of 500,000 and no ceiling; fps is clamped to 5..60.
        this.bitrate = Math.max(500_000, bitrate);
    }

    /** Conservative default: H.264, 720p, 24 fps, 4 Mbps. */
    public static VehicleCameraEncoder conservative() {
        return new VehicleCameraEncoder(MIME_H264, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS, DEFAULT_BITRATE);
    }

    /** Returns a derated copy for thermal or low-storage pressure. Never drops below a floor. */
    public VehicleCameraEncoder degraded() {
        // Prefer rebalancing bitrate/fps before touching resolution.
        if (bitrate > 1_500_000) {
            // Halving repeats while bitrate exceeds 1.5 Mbps: 4,000,000 goes to 2,000,000 and then
            // to 1,000,000. After that, fps drops to 12, and finally the size drops to 640x360.
            return new VehicleCameraEncoder(mime, width, height, fps, bitrate / 2);
        }
        if (fps > 12) {
            return new VehicleCameraEncoder(mime, width, height, 12, bitrate);
        }
        if (width > 640) {
            // Passing through the constructor aligns 360 down to 352, so the final size is
            // 640x352.
            return new VehicleCameraEncoder(mime, 640, 360, fps, bitrate);
        }
        return this;
    }

    /** True when no further degradation is possible. */
    public boolean isFloor() {
        VehicleCameraEncoder next = degraded();
        // Height isn't compared, because degraded changes it only together with width.
        return next.bitrate == bitrate && next.fps == fps && next.width == width;
    }

    public boolean isHevc() {
        return MIME_H265.equals(mime);
    }

    /** Estimated bytes for a clip of the given duration at the configured bitrate. */
    public long estimatedBytesForSeconds(long seconds) {
        long safeSeconds = Math.max(0, seconds);
        // Example: 10 seconds at 4,000,000 bits per second is 40,000,000 bits, or 5,000,000 bytes.
        // Negative durations count as zero.
        return safeSeconds * bitrate / 8L;
    }

    private static int align(int value, int fallback) {
        // Zero or negative sizes fall back to the 1280 or 720 default, not to the 160 floor.
        if (value <= 0) return fallback;
        // Align down to a multiple of 16 and keep a floor.
        int aligned = (value / 16) * 16;
        // Example: 1080 becomes 1072, and 100 becomes 96, which this floor raises to 160.
        return Math.max(160, aligned);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
