/*
 * Folds daysMask, startMinute, endMinute, dayOfMonth, month and the zone hash in order with
 * multiplier 31; int overflow simply wraps.
 */
package app.jne.sentry;

import java.util.Objects;

public final class ScheduleHash { public static int hash(int daysMask, int startMinute, int endMinute, int dayOfMonth, int month, Object zoneId){ return 31*(31*(31*(31*(31*daysMask+startMinute)+endMinute)+dayOfMonth)+month)+Objects.hashCode(zoneId); } private ScheduleHash(){} }
