package co.prisator.common.errors;

/**
 * Sets the error class to "video_play" when this class is initialized.
 */
public class VideoPlayError extends UserError {
    static {
        _errorClass = "video_play";
    }

    public VideoPlayError (String message, Throwable throwable) {
        super(message, throwable);
    }

}
