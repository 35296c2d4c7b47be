/*
 * Folds the two minute counts, then the event, zone and coordinate hashes, with multiplier 31. A
 * null coordinate adds zero, as happens when the current location is used.
 */
package app.jne.sentry;

import java.util.Objects;

public final class SolarHash {
    public static int hash(int offsetMinutes, int windowMinutes, Object event, Object zoneId,
            Object latitude, Object longitude) {
        return 31*(31*(31*(31*(31*offsetMinutes+windowMinutes)+Objects.hashCode(event))+Objects.hashCode(zoneId))+Objects.hashCode(latitude))+Objects.hashCode(longitude);
    }
    private SolarHash() { }
}
