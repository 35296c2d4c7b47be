/*
 * The context handed only to the vendor SDK: it answers the SDK's own checks of the vendor read
 * permissions that RuntimeBydTelemetryReader reports, and hands every other call to the base.
 */
package app.jne.vehicle.byd;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import java.util.Set;

final class BydSdkPermissionContext extends ContextWrapper {
    private static final Set<String> READ_PERMISSIONS = Set.of(
            "android.permission.BYDAUTO_STATISTIC_GET",
            "android.permission.BYDAUTO_STATISTIC_COMMON",
            "android.permission.BYDAUTO_BODYWORK_GET",
            "android.permission.BYDAUTO_BODYWORK_COMMON");

    BydSdkPermissionContext(Context base) {
        super(base);
    }

    static boolean handles(String permission) {
        return permission != null && READ_PERMISSIONS.contains(permission);
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {
        return handles(permission) ? PackageManager.PERMISSION_GRANTED : super.checkPermission(permission, pid, uid);
    }

    @Override
    public int checkSelfPermission(String permission) {
        return handles(permission) ? PackageManager.PERMISSION_GRANTED : super.checkSelfPermission(permission);
    }

    @Override
    public int checkCallingOrSelfPermission(String permission) {
        return handles(permission) ? PackageManager.PERMISSION_GRANTED
                : super.checkCallingOrSelfPermission(permission);
    }

    @Override
    public void enforceCallingOrSelfPermission(String permission, String message) {
        if (!handles(permission)) super.enforceCallingOrSelfPermission(permission, message);
    }
}
