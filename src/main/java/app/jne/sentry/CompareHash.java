/*
 * Combines the hashes of field, comparison and value with multiplier 31; a null contributes zero.
 */
package app.jne.sentry;

import java.util.Objects;

public final class CompareHash { public static int hash(Object field, Object comparison, Object value){ return 31*(31*Objects.hashCode(field)+Objects.hashCode(comparison))+Objects.hashCode(value); } private CompareHash(){} }
