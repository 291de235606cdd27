/*
 * Callbacks the app implements so native code can hand over still thumbnails as bytes, animated
 * thumbnail file paths and log messages with their source location.
 */
package co.prisator.hbmx;

public abstract class AppCallbackIntf {

    public abstract void thumbCreated(
            String recordingId,
            byte[] thumb,
            VideoSettings videoSettings
    );

    public abstract void animatedThumbCreated(
            String recordingId,
            String path
    );

    public abstract void logPrint(
            LogLevel level,
            String file,
            int line,
            String function,
            String msg
    );
}
