package co.prisator.stubs.hbmx;

import co.prisator.hbmx.ApiIntf;
import co.prisator.hbmx.ApiSettings;
import co.prisator.hbmx.AppCallbackIntf;
import co.prisator.hbmx.AudioFilterIntf;
import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.FlipType;
import co.prisator.hbmx.GLViewIntf;
import co.prisator.hbmx.H264EncoderIntf;
import co.prisator.hbmx.Mp4WriterIntf;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.RotationFilterIntf;
import co.prisator.hbmx.TransmissionManagerIntf;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.hbmx.VideoPlayerCallbackIntf;
import co.prisator.hbmx.VideoPlayerIntf;
import co.prisator.hbmx.VideoSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the static natives of ApiIntf in the absent library hbmx_android (Hbmx inherits
 * them). Each factory returns a Java object that does the work; h264Decoder and enableAnalytics,
 * which the app never reaches here, are left out.
 */
@Implements(value = ApiIntf.class, isInAndroidSdk = false)
public class ShadowApiIntf {

    private static TransmissionManagerIntf transmissionManager;

    @Implementation
    protected static void initializeAppInterface(AppCallbackIntf appInterface, ApiSettings settings) {
        StandIn.app = appInterface;
    }

    @Implementation
    protected static synchronized TransmissionManagerIntf getTransmissionManager() {
        if (transmissionManager == null) {
            transmissionManager = new StandInTransmissionManager();
        }
        return transmissionManager;
    }

    @Implementation
    protected static AudioFilterIntf audioFilter(AudioSettings settings) {
        return new StandInAudioFilter();
    }

    @Implementation
    protected static H264EncoderIntf h264Encoder(VideoSettings settings) {
        return new StandInH264Encoder(settings);
    }

    /** The flag's meaning isn't known; RecordingSession always passes true. */
    @Implementation
    protected static Mp4WriterIntf mp4Writer(String path, boolean b, VideoSettings videoSettings,
                                             AudioSettings audioSettings) {
        return new StandInMp4Writer(path, videoSettings, audioSettings);
    }

    @Implementation
    protected static RotationFilterIntf rotationFilter(VideoSettings videoSettings, Rotation rotation,
                                                       FlipType flipType) {
        return new StandInRotationFilter(videoSettings, rotation, flipType);
    }

    @Implementation
    protected static VideoPlayerIntf videoPlayer(GLViewIntf view, VideoPlayerCallbackIntf callbacks) {
        return new StandInVideoPlayer(view, callbacks);
    }

    @Implementation
    protected static VideoConverterIntf videoConverter(String inputFile, String outputFile) {
        return new StandInVideoConverter(inputFile, outputFile);
    }
}
