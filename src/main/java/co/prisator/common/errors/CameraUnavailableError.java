package co.prisator.common.errors;

/**
 * Sets the error class to "camera_unavailable" when this class is initialized.
 */
public class CameraUnavailableError extends UserError {

    static {
        _errorClass = "camera_unavailable";
    }

    public CameraUnavailableError(String message) {
        super(message);
    }

    public CameraUnavailableError(Throwable throwable) {
        super(throwable);
    }

}
