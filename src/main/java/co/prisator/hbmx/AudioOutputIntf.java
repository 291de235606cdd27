package co.prisator.hbmx;

/**
 * Platform audio output. The getters describe what the device expects, and the other methods drive
 * playback.
 */
public abstract class AudioOutputIntf {

    // The expected sample rate.
    public abstract int getSampleRate();

    // The expected playback latency in microseconds.
    public abstract long getPlaybackLatencyUs();

    // The expected channel configuration.
    public abstract AudioChannelConfig getChannelConfig();

    public abstract void setPlaybackRate(double playbackRate);

    public abstract void setPlaybackFrameProvider(
            AudioFrameProvider frameProvider,
            AudioSettings audioSettings
    );

    public abstract void stopPlayback();

}
