/*
 * Converts an ISO-8601 timestamp with an offset to epoch milliseconds.
 */
package app.jne.sentry;

import java.time.OffsetDateTime;

final class PeerTimestamp {
    private PeerTimestamp() {}

    static long parse(String value) {
        return OffsetDateTime.parse(value).toInstant().toEpochMilli();
    }
}
