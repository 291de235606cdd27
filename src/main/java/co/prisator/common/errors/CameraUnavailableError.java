package co.prisator.common.errors;

/**
 * Sets the error class to "camera_unavailable" for each instance.
 */
public class CameraUnavailableError extends UserError {

    {
        _errorClass = "camera_unavailable";
    }

    public CameraUnavailableError(String message) {
        super(message);
    }

    public CameraUnavailableError(Throwable throwable) {
        super(throwable);
    }

}
