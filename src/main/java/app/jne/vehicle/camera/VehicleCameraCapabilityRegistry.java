/*
 * Holds a fixed, read-only list of camera capability entries, built once when the class is
 * initialized and shared by all callers. Each entry pairs a VehicleCameraDescriptor.SourceApi with
 * the class or property name to probe. It also records how the API would be reached at runtime,
 * its permission state, a provenance layer and a read confidence. Lookups scan the list in
 * insertion order. Every entry built here is RESEARCH_REFERENCE, so countFieldConfirmed returns 0
 * until an entry is changed to FIELD_EVIDENCE.
 */
package app.jne.vehicle.camera;

import app.jne.core.vehicle.ProvenanceLayer;
import app.jne.core.vehicle.ReadConfidence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static map of the known BYD camera APIs.
 * Registering a class here does NOT mean it is usable: every entry is paired with
 * a permission state and a provenance layer, and all entries start at RESEARCH_REFERENCE.
 */
public final class VehicleCameraCapabilityRegistry {
    /** Framework jar required on the CLASSPATH for the vendor camera classes. */
    public static final String BMM_CAMERA_JAR = "/system/framework/bmmcamera.jar";
    /** System property treated as a HINT, never as proof of a camera role. */
    public static final String CAM_SORT_PROPERTY = "vehicle.config.cam_sort";

    /**
     * Built during class initialization, so all() and byId() never see a partially built list.
     */
    private static final List<Capability> ENTRIES = build();

    private VehicleCameraCapabilityRegistry() {}

    /** Immutable view of every known entry. */
    public static List<Capability> all() {
        // The same unmodifiable list is returned on every call. Attempts to add or remove entries
        // throw UnsupportedOperationException.
        return ENTRIES;
    }

    /** Looks an entry up by its stable identifier. Returns null when unknown. */
    public static Capability byId(String capabilityId) {
        for (Capability capability : ENTRIES) {
            // The comparison starts from the stored id, so a null argument matches nothing and
            // returns null. Ids are matched case-sensitively.
            if (capability.capabilityId.equals(capabilityId)) {
                return capability;
            }
        }
        return null;
    }

    /** Count of entries backed by field evidence. */
    public static int countFieldConfirmed() {
        int total = 0;
        for (Capability capability : ENTRIES) {
            // Only fieldStatus decides the count; confidence and permission state are ignored.
            if (capability.isFieldConfirmed()) total++;
        }
        return total;
    }

    private static List<Capability> build() {
        List<Capability> out = new ArrayList<>();
        // Entries are appended in a fixed order, which is the order all() exposes and byId()
        // searches. Ids must stay unique, because byId returns the first match.
        out.add(new Capability("camera.avm.frames",
                VehicleCameraDescriptor.SourceApi.AVM_CAMERA,
                VehicleCameraDescriptor.SourceApi.AVM_CAMERA.className(),
                VehicleCameraDescriptor.RuntimeMode.AUTHORIZED_SHELL_HELPER,
                VehicleCameraDescriptor.PermissionState.UNKNOWN,
                ProvenanceLayer.RESEARCH_REFERENCE, ReadConfidence.UNKNOWN,
                "Aquisicao de quadro. Exige /system/framework/bmmcamera.jar no CLASSPATH."));
        out.add(new Capability("camera.normal.frames",
                VehicleCameraDescriptor.SourceApi.NORMAL_CAMERA,
                VehicleCameraDescriptor.SourceApi.NORMAL_CAMERA.className(),
                VehicleCameraDescriptor.RuntimeMode.AUTHORIZED_SHELL_HELPER,
                VehicleCameraDescriptor.PermissionState.UNKNOWN,
                ProvenanceLayer.RESEARCH_REFERENCE, ReadConfidence.UNKNOWN,
                "Caminho alternativo de aquisicao."));
        out.add(new Capability("camera.bmm.inventory",
                VehicleCameraDescriptor.SourceApi.BMM_CAMERA_INFO,
                VehicleCameraDescriptor.SourceApi.BMM_CAMERA_INFO.className(),
                VehicleCameraDescriptor.RuntimeMode.AUTHORIZED_SHELL_HELPER,
                VehicleCameraDescriptor.PermissionState.UNKNOWN,
                ProvenanceLayer.RESEARCH_REFERENCE, ReadConfidence.UNKNOWN,
                "Enumeracao de cameras e metadados. Nao entrega quadro sozinha."));
        out.add(new Capability("camera.panorama.control",
                VehicleCameraDescriptor.SourceApi.PANORAMA_DEVICE,
                VehicleCameraDescriptor.SourceApi.PANORAMA_DEVICE.className(),
                VehicleCameraDescriptor.RuntimeMode.AUTHORIZED_SHELL_HELPER,
                VehicleCameraDescriptor.PermissionState.UNKNOWN,
                ProvenanceLayer.RESEARCH_REFERENCE, ReadConfidence.UNKNOWN,
                "API de CONTROLE do panorama. NAO e API de aquisicao de quadro."));
        // This is the only entry marked DIRECT_APP with NOT_REQUESTED permission. All the others
        // use AUTHORIZED_SHELL_HELPER with UNKNOWN permission.
        out.add(new Capability("camera.android.camera2",
                VehicleCameraDescriptor.SourceApi.ANDROID_CAMERA2,
                VehicleCameraDescriptor.SourceApi.ANDROID_CAMERA2.className(),
                VehicleCameraDescriptor.RuntimeMode.DIRECT_APP,
                VehicleCameraDescriptor.PermissionState.NOT_REQUESTED,
                ProvenanceLayer.RESEARCH_REFERENCE, ReadConfidence.UNKNOWN,
                "Caminho padrao do Android. Centrais BYD costumam nao expor as cameras do veiculo por aqui."));
        // This entry has no frame source. Its cameraApi is UNKNOWN, its className field holds a
        // system property name instead of a class, and it is the only entry with WEAK confidence.
        out.add(new Capability("camera.cam_sort.hint",
                VehicleCameraDescriptor.SourceApi.UNKNOWN,
                CAM_SORT_PROPERTY,
                VehicleCameraDescriptor.RuntimeMode.AUTHORIZED_SHELL_HELPER,
                VehicleCameraDescriptor.PermissionState.UNKNOWN,
                ProvenanceLayer.RESEARCH_REFERENCE, ReadConfidence.WEAK,
                "DICA de ordenacao. Nao define papel de camera ate confirmacao em campo."));
        // Wrapping the list here is what keeps ENTRIES read-only after construction.
        return Collections.unmodifiableList(out);
    }

    /** One entry of the registry: what the head unit exposes, and how much we trust it. */
    public static final class Capability {
        /**
         * Fields are public and final. Instances come only from the package-private constructor,
         * so code outside the package can obtain them only from this registry.
         */
        public final String capabilityId;
        public final VehicleCameraDescriptor.SourceApi cameraApi;
        public final String className;
        public final VehicleCameraDescriptor.RuntimeMode runtimeMode;
        public final VehicleCameraDescriptor.PermissionState permissionState;
        public final ProvenanceLayer fieldStatus;
        public final ReadConfidence confidence;
        public final String notes;

        Capability(String capabilityId,
                   VehicleCameraDescriptor.SourceApi cameraApi,
                   String className,
                   VehicleCameraDescriptor.RuntimeMode runtimeMode,
                   VehicleCameraDescriptor.PermissionState permissionState,
                   ProvenanceLayer fieldStatus,
                   ReadConfidence confidence,
                   String notes) {
            this.capabilityId = capabilityId;
            this.cameraApi = cameraApi;
            this.className = className;
            this.runtimeMode = runtimeMode;
            this.permissionState = permissionState;
            this.fieldStatus = fieldStatus;
            this.confidence = confidence;
            // Null notes are stored as an empty string, so readers of notes need no null check.
            this.notes = notes == null ? "" : notes;
        }

        /** True only when this capability carries field evidence. */
        public boolean isFieldConfirmed() {
            // Only FIELD_EVIDENCE counts here.
            return fieldStatus == ProvenanceLayer.FIELD_EVIDENCE;
        }
    }
}
