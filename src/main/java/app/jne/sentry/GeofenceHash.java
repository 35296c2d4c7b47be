/*
 * Folds the inside, latitude, longitude and radius hashes in that order, using multiplier 31.
 */
package app.jne.sentry;

public final class GeofenceHash { public static int hash(boolean inside,double latitude,double longitude,double radiusMeters){ return 31*(31*(31*Boolean.hashCode(inside)+Double.hashCode(latitude))+Double.hashCode(longitude))+Double.hashCode(radiusMeters); } private GeofenceHash(){} }
