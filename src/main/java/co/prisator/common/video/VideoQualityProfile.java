/*
 * An immutable set of capture and encoding numbers. The constructor is private, so the two
 * constants are its only instances, and callers pick one and read it through the getters.
 */
package co.prisator.common.video;

/**
 * The sizes and rates that the camera, the codecs and the recorder work at.
 */
public class VideoQualityProfile {
    public static final VideoQualityProfile CURRENT_FLIPLIP =
            new VideoQualityProfile(1280, 720, 30, 2000000, 44100, 64000);
    /**
     * 640x480 is 307200 pixels, a third of the 921600 in 1280x720, at half the video bit rate,
     * with the same frame rate and audio settings.
     */
    public static final VideoQualityProfile CURRENT_FLIPLIP_640_480 =
            new VideoQualityProfile(640, 480, 30, 1000000, 44100, 64000);

    private final int _videoWidth;
    private final int _videoHeight;
    private final int _videoFrameRate;
    private final int _videoBitRate;
    /**
     * Both presets use the same audio values: 44100 samples per second at bit rate 64000.
     */
    private final int _audioSampleRate;
    private final int _audioBitRate;

    private VideoQualityProfile(int videoWidth, int videoHeight, int videoFrameRate, int videoBitRate,
                                int audioSampleRate, int audioBitRate) {
        _videoWidth = videoWidth;
        _videoHeight = videoHeight;
        _videoFrameRate = videoFrameRate;
        _videoBitRate = videoBitRate;
        _audioSampleRate = audioSampleRate;
        _audioBitRate = audioBitRate;
    }

    public int getVideoWidth() {
        return _videoWidth;
    }

    public int getVideoHeight() {
        return _videoHeight;
    }

    public int getVideoFrameRate() {
        return _videoFrameRate;
    }

    public int getVideoBitRate() {
        return _videoBitRate;
    }

    public int getAudioSampleRate() {
        return _audioSampleRate;
    }

    public int getAudioBitRate() {
        return _audioBitRate;
    }
}
