/*
 * Enumerates the outcomes of checking camera capability, each paired with a user-facing Portuguese
 * message; callers test ok() for the single success value and isRetryable() to decide whether
 * another probe attempt is worth making.
 */
package app.jne.vehicle.camera;

/**
 * Resultado do probe de capacidade de câmera, com motivo estruturado quando indisponível.
 */
public enum VehicleCameraProbe {

    AVAILABLE("Câmera disponível"),
    CLASS_NOT_VISIBLE("Esta central não expõe a API de câmera do fabricante"),
    PERMISSION_DENIED("Permissão de câmera negada pela central"),
    API_UNAVAILABLE("A versão do firmware não oferece esta interface"),
    NO_CAMERA_FOUND("Nenhuma câmera foi encontrada"),
    ENCODER_UNAVAILABLE("Esta central não tem codificador de vídeo compatível"),
    UNKNOWN("Não foi possível verificar as câmeras");

    private final String message;

    VehicleCameraProbe(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    public boolean ok() {
        return this == AVAILABLE;
    }

    /** Causas que justificam uma nova tentativa do probe. */
    public boolean isRetryable() {
        // CLASS_NOT_VISIBLE, API_UNAVAILABLE and ENCODER_UNAVAILABLE return false, so a probe
        // ending in one of them is not retried.
        return this == PERMISSION_DENIED || this == UNKNOWN || this == NO_CAMERA_FOUND;
    }
}
