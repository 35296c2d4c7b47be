/*
 * Hashes observedAt and then value with multiplier 31; a null value adds zero.
 */
package app.jne.sentry;

import java.util.Objects;

public final class ReadingHash { public static int hash(long observedAt, Object value){ return 31*Long.hashCode(observedAt)+Objects.hashCode(value); } private ReadingHash(){} }
