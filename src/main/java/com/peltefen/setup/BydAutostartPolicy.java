/*
 * Decides which packages the autostart automation may handle. jneTarget names the two packages
 * accepted for signature-checked requests and result broadcasts. The local checks let only the
 * host package, running under its own uid, request any package on a fixed list.
 */
package com.peltefen.setup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class BydAutostartPolicy {
    public static final String MICRO_G = "app.revanced.android.gms";
    /**
     * Includes MICRO_G, so localTarget also admits it.
     */
    public static final List<String> LOCAL_TARGETS = Collections.unmodifiableList(
        Arrays.asList("app.jne.sentry", "app.jne.mobile",
            "com.gpack.agent", "app.jne.launcher", MICRO_G));

    public static boolean jneTarget(String packageName) {
        return "app.jne.sentry".equals(packageName) ||
            "app.jne.launcher".equals(packageName);
    }

    public static boolean localMicroG(String hostPackage, boolean sameUid) {
        // Both conditions must hold; the host package name alone is not enough.
        return "com.gpack.agent".equals(hostPackage) && sameUid;
    }

    public static boolean localTarget(String hostPackage, boolean sameUid,
                                      String target) {
        // Requires the local host check to pass as well as list membership of the target.
        return localMicroG(hostPackage, sameUid) &&
            LOCAL_TARGETS.contains(target);
    }

    private BydAutostartPolicy() {
    }
}
