/*
 * Describes one vehicle camera as an immutable value and normalizes every constructor argument, so
 * later checks never meet null enums or caller-held arrays. A null enum falls back to its UNKNOWN
 * or UNAVAILABLE member, orientation is snapped to a quarter turn, and each candidate array is
 * copied. canPresentFrames combines provenance, SourceApi.deliversFrames, runtimeMode and
 * permissionState into one gate. largestCandidate picks a resolution from the copied width and
 * height lists.
 */
package app.jne.vehicle.camera;

import app.jne.core.vehicle.Provenance;
import app.jne.core.vehicle.ReadConfidence;

/**
 * Immutable description of one vehicle camera as exposed by the BYD head unit.
 * Frames are only "presentable" once the descriptor carries measured provenance,
 * a frame-delivering source, a runtime path and a granted permission.
 */
public final class VehicleCameraDescriptor {
    /** Source APIs recognized on the head unit that can feed this descriptor. */
    public enum SourceApi {
        AVM_CAMERA("android.hardware.AVMCamera"),
        NORMAL_CAMERA("android.hardware.NormalCamera"),
        BMM_CAMERA_INFO("android.hardware.BmmCameraInfo"),
        PANORAMA_DEVICE("android.hardware.bydauto.panorama.BYDAutoPanoramaDevice"),
        ANDROID_CAMERA2("android.hardware.camera2.CameraManager"),
        UNKNOWN("");

        private final String className;

        SourceApi(String className) { this.className = className; }

        public String className() { return className; }

        /** True when the API can deliver frames at all. Panorama is a CONTROL API, never a data source. */
        public boolean deliversFrames() {
            // Only these two members are excluded. Any member added to the enum later counts as
            // frame-delivering unless it is listed here.
            return this != PANORAMA_DEVICE && this != UNKNOWN;
        }
    }

    /** How the capability is reached at runtime. */
    public enum RuntimeMode {
        DIRECT_APP,
        AUTHORIZED_SHELL_HELPER,
        UNAVAILABLE
    }

    /** Permission/enable state. */
    public enum PermissionState {
        GRANTED,
        DENIED,
        NOT_REQUESTED,
        UNKNOWN
    }

    /** Logical role of the camera. */
    public enum LogicalRole {
        FRONT, REAR, LEFT, RIGHT, PANORAMA, CABIN, UNKNOWN
    }

    public final String cameraId;
    public final LogicalRole logicalRole;
    public final SourceApi sourceApi;
    public final int orientationDegrees;
    /**
     * These are copies made in the constructor. Widths and heights are paired by index, which is
     * how largestCandidate reads them.
     */
    public final int[] widthCandidates;
    public final int[] heightCandidates;
    public final int[] fpsCandidates;
    public final RuntimeMode runtimeMode;
    public final PermissionState permissionState;
    /**
     * May be null, in which case canPresentFrames returns false.
     */
    public final Provenance provenance;
    public final ReadConfidence confidence;

    public VehicleCameraDescriptor(String cameraId,
                                   LogicalRole logicalRole,
                                   SourceApi sourceApi,
                                   int orientationDegrees,
                                   int[] widthCandidates,
                                   int[] heightCandidates,
                                   int[] fpsCandidates,
                                   RuntimeMode runtimeMode,
                                   PermissionState permissionState,
                                   Provenance provenance,
                                   ReadConfidence confidence) {
        // A blank or whitespace-only id is rejected. A valid id is stored trimmed, so " 3 "
        // becomes "3".
        if (cameraId == null || cameraId.trim().isEmpty()) {
            throw new IllegalArgumentException("camera_id_required");
        }
        this.cameraId = cameraId.trim();
        this.logicalRole = logicalRole == null ? LogicalRole.UNKNOWN : logicalRole;
        this.sourceApi = sourceApi == null ? SourceApi.UNKNOWN : sourceApi;
        this.orientationDegrees = normalizeOrientation(orientationDegrees);
        this.widthCandidates = copy(widthCandidates);
        this.heightCandidates = copy(heightCandidates);
        this.fpsCandidates = copy(fpsCandidates);
        this.runtimeMode = runtimeMode == null ? RuntimeMode.UNAVAILABLE : runtimeMode;
        this.permissionState = permissionState == null ? PermissionState.UNKNOWN : permissionState;
        this.provenance = provenance;
        this.confidence = confidence == null ? ReadConfidence.UNKNOWN : confidence;
    }

    /** Human label shown in the UI; unknown roles fall back to the camera id. */
    public String displayName() {
        // Roles without a case, including UNKNOWN, fall to default, which builds the label from
        // the trimmed cameraId.
        switch (logicalRole) {
            case FRONT: return "Frontal";
            case REAR: return "Traseira";
            case LEFT: return "Esquerda";
            case RIGHT: return "Direita";
            case PANORAMA: return "Panorâmica";
            case CABIN: return "Interna";
            default: return "Câmera " + cameraId;
        }
    }

    /**
     * Frames can only be rendered when the descriptor is measured, the source can deliver
     * frames, a runtime path exists and permission was granted. A panorama descriptor with
     * SourceApi=PANORAMA_DEVICE is therefore treated as control-only and never presented.
     */
    public boolean canPresentFrames() {
        // The null check comes first so isMeasured is never called on missing provenance. All five
        // conditions must hold.
        return provenance != null
            && provenance.isMeasured()
            && sourceApi.deliversFrames()
            && runtimeMode != RuntimeMode.UNAVAILABLE
            && permissionState == PermissionState.GRANTED;
    }

    /** Largest width/height candidate pair by area, or null when none is advertised. */
    public int[] largestCandidate() {
        if (widthCandidates.length == 0 || heightCandidates.length == 0) {
            return null;
        }
        int bestIndex = 0;
        long bestArea = -1;
        // Extra entries in the longer array are ignored. Example: widths {1280, 1920, 640} with
        // heights {720, 1080} compare areas of 921,600 and 2,073,600 and return {1920, 1080}.
        int pairs = Math.min(widthCandidates.length, heightCandidates.length);
        for (int i = 0; i < pairs; i++) {
            // Multiplying as long avoids int overflow. On equal areas the earlier pair is kept,
            // because the comparison is strict.
            long area = (long) widthCandidates[i] * (long) heightCandidates[i];
            if (area > bestArea) {
                bestArea = area;
                bestIndex = i;
            }
        }
        // bestArea stays negative only if every pair's product is negative, for example when one
        // side is negative. In that case null is returned.
        return bestArea < 0 ? null : new int[] {widthCandidates[bestIndex], heightCandidates[bestIndex]};
    }

    private static int normalizeOrientation(int degrees) {
        int normalized = degrees % 360;
        if (normalized < 0) normalized += 360;
        // The value is reduced into 0..359 and then rounded down to a multiple of 90. For example,
        // -90 becomes 270, 100 becomes 90, and 359 becomes 270.
        return (normalized / 90) * 90;
    }

    private static int[] copy(int[] source) {
        // A null array becomes an empty one, which makes largestCandidate return null.
        if (source == null) return new int[0];
        int[] out = new int[source.length];
        System.arraycopy(source, 0, out, 0, source.length);
        return out;
    }
}
