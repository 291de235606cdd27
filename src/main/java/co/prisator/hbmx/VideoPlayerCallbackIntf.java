package co.prisator.hbmx;

/**
 * Implemented by the application and handed to ApiIntf.videoPlayer. Times are in seconds, and
 * playerDidFinish gets null after a normal end.
 */
public abstract class VideoPlayerCallbackIntf {

    public abstract void playerBufferingComplete();

    public abstract void playerDidUpdatePosition(double position, double duration);

    public abstract void playerPlayStateChanged(boolean playing);

    public abstract void playerStallStateChanged(boolean stalled);

    public abstract void playerDidFinish(Error error);

}
