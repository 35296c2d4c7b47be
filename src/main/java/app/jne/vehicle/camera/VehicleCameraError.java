/*
 * Pairs an error Kind with a free-text reason and maps each Kind to a fixed Portuguese user
 * message. isPermanent marks three Kinds as permanent. All the others, including
 * PERMISSION_DENIED, THERMAL and TIMEOUT, report false.
 */
package app.jne.vehicle.camera;

/** Typed camera errors, each with a PT-BR user message. */
public final class VehicleCameraError {
    public enum Kind {
        CLASS_NOT_VISIBLE,
        PERMISSION_DENIED,
        API_UNAVAILABLE,
        NO_CAMERA_FOUND,
        ENCODER_UNAVAILABLE,
        SURFACE_ERROR,
        STORAGE_ERROR,
        THERMAL,
        TIMEOUT,
        UNKNOWN
    }

    public final Kind kind;
    public final String reason;

    public VehicleCameraError(Kind kind, String reason) {
        // Null kind and reason are replaced, so message() and isPermanent() never meet null. The
        // reason is kept for callers and never appears in message().
        this.kind = kind == null ? Kind.UNKNOWN : kind;
        this.reason = reason == null ? "" : reason;
    }

    /** Short PT-BR message safe to surface to the person. */
    public String message() {
        switch (kind) {
            case CLASS_NOT_VISIBLE:
                return "Esta central não expõe a API de câmera do fabricante.";
            case PERMISSION_DENIED:
                return "Permissão de câmera negada pela central.";
            case API_UNAVAILABLE:
                return "A versão do firmware não oferece esta interface.";
            case NO_CAMERA_FOUND:
                return "Nenhuma câmera foi encontrada.";
            case ENCODER_UNAVAILABLE:
                return "Esta central não tem codificador de vídeo compatível.";
            case SURFACE_ERROR:
                return "A imagem não pôde ser exibida.";
            case STORAGE_ERROR:
                return "Sem espaço para gravar.";
            case THERMAL:
                return "A central está quente. A gravação foi reduzida.";
            case TIMEOUT:
                return "A câmera não respondeu a tempo.";
            case UNKNOWN:
            // No current Kind reaches default, but it keeps the method returning a string if a
            // member is added without a case.
            default:
                return "Não foi possível usar a câmera.";
        }
    }

    /** True when retrying cannot help (the API, firmware or encoder lacks support). */
    public boolean isPermanent() {
        return kind == Kind.CLASS_NOT_VISIBLE
            || kind == Kind.API_UNAVAILABLE
            || kind == Kind.ENCODER_UNAVAILABLE;
    }
}
