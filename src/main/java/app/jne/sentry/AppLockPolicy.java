/*
 * Pure rules for the PIN lock: PIN format, PBKDF2-HMAC-SHA256 hashing with fixed salt and output
 * sizes, comparison of the derived hash, failure backoff, the relock timeout, and validation of a
 * remote payload into a Remote. AppLock supplies stored values and clock readings. Nothing here
 * reads storage or time, so every rule depends only on its arguments.
 */
package app.jne.sentry;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class AppLockPolicy {
    public static final int ITERATIONS = 60_000;
    public static final int SALT_BYTES = 16;
    public static final int HASH_BYTES = 32;
    public static final long RELOCK_MS = 60_000;
    public static final int FREE_FAILURES = 5;
    public static final long FIRST_WAIT_MS = 30_000;
    public static final long MAX_WAIT_MS = 300_000;

    private AppLockPolicy() {}

    public static boolean validPin(String pin) {
        return pin != null && pin.matches("[0-9]{4,8}");
    }

    /**
     * For example, 5 failures gives 30,000 ms, 6 gives 60,000, 7 gives 120,000 and 8 gives
     * 240,000, while 9 would give 480,000 and is capped at 300,000. Java masks a long shift
     * distance to six bits, so bounding extra at 10 stops a large count from wrapping back to a
     * short wait.
     */
    public static long waitAfter(int failures) {
        if (failures < FREE_FAILURES) return 0;
        int extra = Math.min(failures - FREE_FAILURES, 10);
        return Math.min(MAX_WAIT_MS, FIRST_WAIT_MS << extra);
    }

    public static boolean needsUnlock(boolean enabled, boolean unlocked, long leftAt, long now) {
        // If the user is unlocked and in the foreground (leftAt 0), no PIN is needed. With leftAt
        // 1,000 and now 61,000, the gap is 60,000 ≥ RELOCK_MS, so the lock returns.
        return enabled && (!unlocked || (leftAt > 0 && now - leftAt >= RELOCK_MS));
    }

    public static byte[] hash(String pin, byte[] salt, int iterations) {
        // Any iteration count other than ITERATIONS is rejected, so stored or remote values cannot
        // change the work factor.
        if (!validPin(pin) || salt == null || salt.length != SALT_BYTES || iterations != ITERATIONS)
            throw new IllegalArgumentException("lock_params");
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, iterations, HASH_BYTES * 8);
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                        .generateSecret(spec).getEncoded();
            } finally {
                spec.clearPassword();
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("pbkdf2_unavailable", e);
        }
    }

    public static boolean matches(String pin, byte[] salt, int iterations, byte[] expected) {
        if (!validPin(pin) || expected == null || expected.length != HASH_BYTES) return false;
        // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
        // differing byte.
        return MessageDigest.isEqual(hash(pin, salt, iterations), expected);
    }

    public static Remote parseRemote(Map<String, Object> map) {
        // Five keys is the size of the largest accepted form, the "set" payload.
        if (map == null || map.size() > 5) throw new IllegalArgumentException("lock_payload");
        // equals on an Integer requires an Integer value, so a Long or Double 1 is rejected.
        if (!Integer.valueOf(1).equals(map.get("version")))
            throw new IllegalArgumentException("lock_version");
        Object raw = map.get("action");
        String action = raw instanceof String ? (String) raw : "";
        Set<String> fields = "clear".equals(action) ? Set.of("version", "action")
                : "set".equals(action) ? Set.of("version", "action", "salt", "iterations", "hash") : null;
        if (fields == null) throw new IllegalArgumentException("lock_action");
        // Exact key-set equality rejects both missing and extra fields.
        if (!fields.equals(map.keySet())) throw new IllegalArgumentException("lock_field");
        if ("clear".equals(action)) return new Remote(action, null, 0, null);
        if (!Integer.valueOf(ITERATIONS).equals(map.get("iterations")))
            throw new IllegalArgumentException("lock_iterations");
        byte[] salt = b64(map.get("salt"), SALT_BYTES);
        byte[] hash = b64(map.get("hash"), HASH_BYTES);
        return new Remote(action, salt, ITERATIONS, hash);
    }

    private static byte[] b64(Object object, int expected) {
        String value = object instanceof String ? (String) object : "";
        // A 16-byte salt encodes to 24 characters and a 32-byte hash to 44, so the 64-character
        // limit accepts both while bounding decode work.
        if (value.isEmpty() || value.length() > 64 || !value.matches("[A-Za-z0-9+/]+={0,2}"))
            throw new IllegalArgumentException("lock_base64");
        byte[] bytes = Base64.getDecoder().decode(value);
        if (bytes.length != expected) throw new IllegalArgumentException("lock_size");
        return bytes;
    }

    public static final class Remote {
        public final String action;
        public final byte[] salt;
        public final int iterations;
        public final byte[] hash;

        Remote(String action, byte[] salt, int iterations, byte[] hash) {
            this.action = action;
            this.salt = salt;
            this.iterations = iterations;
            this.hash = hash;
        }
    }
}
