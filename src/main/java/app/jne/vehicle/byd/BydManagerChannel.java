/*
 * Two static helpers that need no Android framework: one maps a signal primitive to the name of a
 * typed getter, and the other spots a dead remote object by matching class names along a bounded
 * cause chain.
 */
package app.jne.vehicle.byd;

/**
 * Pure helpers for the BYD manager nodes that need no Android framework.
 */
public final class BydManagerChannel {

    private BydManagerChannel() {}

    /**
     * Parameter-less typed getter for one DBC primitive.
     */
    public static String getterForPrimitive(BydSignalRegistry.Primitive primitive) {
        // Only DOUBLE and FLOAT map to getDouble; every other primitive, null included, falls back
        // to getInt.
        if (primitive == BydSignalRegistry.Primitive.DOUBLE
                || primitive == BydSignalRegistry.Primitive.FLOAT) {
            return "getDouble";
        }
        return "getInt";
    }

    /** {@code DeadObjectException}/{@code DeadSystemException} walk the cause chain. */
    public static boolean isBinderDeath(Throwable error) {
        Throwable current = error;
        // At most four throwables are checked, the error and three causes, which also ends a
        // cyclic cause chain; the match is a substring of the full class name.
        for (int depth = 0; current != null && depth < 4; depth++) {
            String name = current.getClass().getName();
            if (name.contains("DeadObject") || name.contains("DeadSystem")) return true;
            current = current.getCause();
        }
        return false;
    }
}
