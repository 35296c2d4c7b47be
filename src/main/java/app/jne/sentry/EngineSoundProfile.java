/*
 * Reads imported WAV bytes into a mono float loop that EngineSoundModel.render plays, and supplies
 * SHA-256 hex digests, digest checks, local id checks and display-name cleanup around the import.
 * decode checks the RIFF header, walks the chunks, takes one fmt and one data chunk, then accepts
 * only 16-bit PCM with one or two channels at 8000–48000 Hz and a length of 256 frames up to 30
 * seconds. Stereo is averaged down to mono.
 */
package app.jne.sentry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Bounded PCM16 mono/stereo WAV decoder and integrity checks for imported engine sounds.
 */
public final class EngineSoundProfile {
    /**
     * Upper bound for both decode and sha256 input, 8 MiB.
     */
    public static final int MAX_BYTES = 8 * 1024 * 1024;

    public final int sampleRate;
    public final float[] samples;
    public final int sourceChannels;

    private EngineSoundProfile(int rate, float[] loop, int channels) {
        sampleRate = rate;
        samples = loop;
        sourceChannels = channels;
    }

    /**
     * Example: 44100 frames at 44100 Hz give 1000 ms.
     */
    public long durationMs() { return samples.length * 1_000L / sampleRate; }

    public static boolean isLocalId(String id) {
        if (id == null || !id.startsWith("local.") || id.length() != 42) return false;
        // Parsing and printing back rejects non-canonical text such as upper-case hex, because
        // toString always prints lower case.
        try { return UUID.fromString(id.substring(6)).toString().equals(id.substring(6)); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    public static String sha256(byte[] data) throws IOException {
        if (data == null || data.length > MAX_BYTES) throw new IOException("sound_file_too_large");
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder out = new StringBuilder();
            // Two lower-case hex digits per byte, 64 characters in all.
            for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException error) { throw new IOException("sound_hash_unavailable", error); }
    }

    public static void verifyDigest(byte[] data, String expected) throws IOException {
        // The pattern demands lower-case hex to match sha256 output; a null or malformed digest
        // fails like a mismatch.
        if (expected == null || !expected.matches("[0-9a-f]{64}")
                || !MessageDigest.isEqual(sha256(data).getBytes(StandardCharsets.US_ASCII),
                expected.getBytes(StandardCharsets.US_ASCII)))
            throw new IOException("sound_integrity_failed");
    }

    public static String displayName(String source) {
        // UI metadata is untrusted too; never retain terminal/bidi controls from filenames.
        if (source == null) return "Meu som";
        // Removes control and format characters, then trims, keeping at most 80 chars; an empty
        // result falls back to the default name.
        String clean = source.replaceAll("[\\p{Cc}\\p{Cf}]", "").strip();
        return clean.isEmpty() ? "Meu som" : clean.substring(0, Math.min(80, clean.length()));
    }

    public static EngineSoundProfile decode(byte[] data) throws IOException {
        // The RIFF size field counts everything after its first 8 bytes, so it must equal total
        // length minus 8.
        if (data == null || data.length < 44 || data.length > MAX_BYTES || !tag(data, 0, "RIFF")
                || !tag(data, 8, "WAVE") || u32(data, 4) + 8L != data.length) throw new IOException("sound_wav_invalid");
        int offset = 12, channels = 0, rate = 0, bits = 0, block = 0, dataOffset = -1, dataLength = 0, format = 0;
        long declaredRate = 0L; boolean fmt = false;
        while (offset + 8 <= data.length) {
            // A chunk is an 8-byte header (tag, little-endian size) followed by its body.
            long size = u32(data, offset + 4); long next = offset + 8L + size;
            if (next > data.length) throw new IOException("sound_wav_truncated");
            if (tag(data, offset, "fmt ")) {
                if (fmt || size < 16) throw new IOException("sound_wav_format"); fmt = true;
                // Format code 1 is uncompressed PCM.
                format = u16(data, offset + 8); channels = u16(data, offset + 10); rate = (int) u32(data, offset + 12);
                declaredRate = u32(data, offset + 16); block = u16(data, offset + 20); bits = u16(data, offset + 22);
            } else if (tag(data, offset, "data")) {
                if (dataOffset >= 0) throw new IOException("sound_wav_multiple_data"); dataOffset = offset + 8; dataLength = (int) size;
            }
            // Chunks are padded to an even length.
            offset = (int) (next + (size & 1));
        }
        // Ending exactly at the array end rejects trailing bytes and a missing final pad byte. The
        // byte rate must equal rate times block: 44100 Hz stereo gives block 4 and 176400.
        if (offset != data.length || format != 1 || channels < 1 || channels > 2 || bits != 16 || rate < 8_000
                || rate > 48_000 || block != channels * 2 || dataOffset < 0 || declaredRate != (long) rate * block
                || dataLength % block != 0) throw new IOException("sound_wav_pcm16_required");
        int frames = dataLength / block;
        // Between 256 frames and 30 seconds at the file's own rate.
        if (frames < 256 || frames > rate * 30) throw new IOException("sound_loop_duration");
        float[] loop = new float[frames];
        for (int i = 0; i < frames; i++) {
            // The short cast sign-extends the unsigned 16-bit read back to signed.
            int sum = (short) u16(data, dataOffset + i * block);
            if (channels == 2) sum += (short) u16(data, dataOffset + i * block + 2);
            // Full-scale stereo (32767 per side) gives 65534 / 65536, and mono -32768 gives
            // exactly -1.
            loop[i] = sum / (32768f * channels);
        }
        return new EngineSoundProfile(rate, loop, channels);
    }

    private static boolean tag(byte[] data, int offset, String value) {
        if (offset + 4 > data.length) return false;
        return value.equals(new String(data, offset, 4, StandardCharsets.US_ASCII));
    }
    /**
     * Both readers are little-endian; u32 returns long so sizes above 2^31 stay positive.
     */
    private static int u16(byte[] data, int offset) { return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8); }
    private static long u32(byte[] data, int offset) {
        return (data[offset] & 0xffL) | ((data[offset + 1] & 0xffL) << 8) | ((data[offset + 2] & 0xffL) << 16)
                | ((data[offset + 3] & 0xffL) << 24);
    }
}
