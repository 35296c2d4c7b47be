/*
 * Folds waitMs, kind, action, condition and programId with multiplier 31; the fields that a step's
 * kind leaves null add zero.
 */
package app.jne.sentry;

import java.util.Objects;

public final class StepHash { public static int hash(long waitMs, Object kind, Object action, Object condition, Object programId){ return 31*(31*(31*(31*Long.hashCode(waitMs)+Objects.hashCode(kind))+Objects.hashCode(action))+Objects.hashCode(condition))+Objects.hashCode(programId); } private StepHash(){} }
