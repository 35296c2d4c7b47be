/*
 * Hashes logic and then children as 31 times the first plus the second.
 */
package app.jne.sentry;

import java.util.Objects;

public final class GroupHash { public static int hash(Object logic, Object children){ return 31*Objects.hashCode(logic)+Objects.hashCode(children); } private GroupHash(){} }
