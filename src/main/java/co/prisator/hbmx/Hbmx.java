/*
 * Sets up the native hbmx library as a process-wide singleton and converts between Android
 * MediaFormat and the library's audio and video settings. getInstance returns null until
 * initialize has run. initialize loads the native libraries, initializes the platform layer,
 * passes the app callbacks with production settings to native code, and registers analytics only
 * when callbacks are given. The four static helpers need no instance: two read a MediaFormat into
 * settings, and two build an AAC or AVC MediaFormat from settings, leaving out fields whose value
 * is zero.
 */
package co.prisator.hbmx;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Wrapper around the native hbmx API.
 */
public class Hbmx extends ApiIntf {

    public static void initialize(Context context,
                                  AppCallbackIntf appCallbackIntf,
                                  AnalyticsIntf analyticsCallbacks) {
        // Each call builds a new instance and repeats all native setup, replacing the previous
        // singleton.
        _instance = new Hbmx(context, appCallbackIntf, analyticsCallbacks);
    }

    public static Hbmx getInstance() {
        return _instance;
    }

    // singleton
    private Hbmx(Context context, AppCallbackIntf appCallbackIntf, AnalyticsIntf analyticsCallbacks) {

        // ApiIntf's native methods below need the libraries loaded first; calling them earlier
        // throws UnsatisfiedLinkError.
        loadNativeLibraries();

        _context = context;

        PlatformImpl.initialize();

        // Every instance passes the PROD build type with animated thumbnails turned off.
        ApiSettings settings = new ApiSettings(BuildType.PROD, false);
        ApiIntf.initializeAppInterface(appCallbackIntf, settings);

        // Enable analytics if callbacks were given.
        if (null != analyticsCallbacks) {
            ApiIntf.enableAnalytics(analyticsCallbacks);
        }
    }

    public Context getContext() {
        return _context;
    }

    /* MediaFormat helpers */
    public static AudioSettings audioSettingsForFormat(MediaFormat format) {
        // Sample rate, channel count and bit rate are read without a containsKey check, so a
        // format missing any of them makes getInteger throw; ADTS is optional and defaults to off.
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        int isAdts = 0;
        if (format.containsKey(MediaFormat.KEY_IS_ADTS)) {
            isAdts = format.getInteger(MediaFormat.KEY_IS_ADTS);
        }

        // The AudioSettings constructor takes bit rate before channel count, unlike the order of
        // the reads above.
        return new AudioSettings(sampleRate, bitRate, channelCount, 0 != isAdts);
    }

    public static MediaFormat formatForAudioSettings(AudioSettings s) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                s.getSampleRate(), s.getChannelCount());

        // A zero bit rate means unset and leaves the key out of the format.
        if (0 != s.getBitRate()) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, s.getBitRate());
        }

        if (s.getAdts()) {
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        }

        return format;
    }

    /**
     * rotationDeg is matched exactly against 90, 180 and 270; any other value, for example -90 or
     * 360, becomes ROTATE0.
     */
    public static VideoSettings videoSettingsForFormat(MediaFormat format, int rotationDeg) {
        // Width and height are required; bit rate and frame rate default to 0 when absent, which
        // formatForVideoSettings treats as unset.
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int bitRate = 0;
        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
            bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        }
        int frameRate = 0;
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }

        ColorFormat colorFormat = ColorFormat.NONE;
        if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            // Only the listed color constants are recognized; any other value gives
            // ColorFormat.NONE, as does a format without the key.
            switch (format.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
                case MediaCodecInfo.CodecCapabilities.COLOR_Format8bitRGB332:
                    colorFormat = ColorFormat.RGB8BIT;
                    break;

                case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565:
                    colorFormat = ColorFormat.RGB16BIT;
                    break;

                case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888:
                    colorFormat = ColorFormat.RGB24BIT;
                    break;

                case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888:
                    colorFormat = ColorFormat.BGRA32BIT;
                    break;

                case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888:
                    colorFormat = ColorFormat.ARGB32BIT;
                    break;

                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    colorFormat = ColorFormat.YUV420PLANAR;
                    break;

                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    colorFormat = ColorFormat.NV12;
                    break;

                case 22:
                    colorFormat = ColorFormat.NV21;
                    break;

                default:
                    colorFormat = ColorFormat.NONE;
                    break;
            }
        }

        Rotation rotationEnum = Rotation.ROTATE0;
        switch (rotationDeg) {
            case 90:
                rotationEnum = Rotation.ROTATE90;
                break;

            case 180:
                rotationEnum = Rotation.ROTATE180;
                break;

            case 270:
                rotationEnum = Rotation.ROTATE270;
                break;
        }
        return new VideoSettings(width, height, bitRate, frameRate, colorFormat, rotationEnum);
    }

    public static MediaFormat formatForVideoSettings(VideoSettings s) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                s.getWidth(), s.getHeight());

        if (0 != s.getBitRate()) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, s.getBitRate());
        }

        // The key-frame interval is set only together with a frame rate; KEY_I_FRAME_INTERVAL is
        // in seconds, so at 30 fps a key frame comes every 600 frames.
        if (0 != s.getFrameRate()) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, s.getFrameRate());
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 20);
        }

        return format;
    }

    private static void loadNativeLibraries() {
        // gnustl_shared, the NDK's shared C++ standard library, is loaded before hbmx_android so
        // that it is present when hbmx_android loads.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("hbmx_android");
    }

    /**
     * Null until initialize runs.
     */
    private static Hbmx _instance;

    /**
     * The context given at initialize, returned as is by getContext.
     */
    private Context _context;

}
