package co.prisator.common.errors;

/**
 * Sets the error class to "video_play" for each instance.
 */
public class VideoPlayError extends UserError {
    {
        _errorClass = "video_play";
    }

    public VideoPlayError (String message, Throwable throwable) {
        super(message, throwable);
    }

}
