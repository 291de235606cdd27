/*
 * Finds which MediaCodec components to use for H.264 video and AAC audio, caches the choice in
 * preferences and hands it to other code. cachePlatformCodecs does one of two things. If the four
 * stored options still match the current quality profile, it publishes them at once. Otherwise it
 * starts a background task that probes the platform, gets codec config bytes by briefly running an
 * encoder, and stores and publishes the results; below API 18 that task also runs EncoderTest. The
 * getters block in waitForCodecs on _codecLock until _codecsReady is set. That means
 * cachePlatformCodecs must be called first, or callers wait until their thread is interrupted.
 */
package co.prisator.common.video.codec;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import co.prisator.common.CommonApplication;
import co.prisator.common.logging.Analytics;
import co.prisator.common.tasks.BackgroundTask;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.VideoQualityProfile;
import co.prisator.common.video.recorder.AudioRecorder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CodecFactory {

  static final Logger Log = LoggerFactory.getLogger(CodecFactory.class);

  /**
   * Guards the four option fields, the hardware flag and _codecsReady. Both publishing paths set
   * every field and then call notifyAll while holding it, so waiting readers wake to a complete
   * set.
   */
  static final Object _codecLock = new Object();
  /**
   * Set to true by either path of cachePlatformCodecs and never cleared in this class.
   */
  static boolean _codecsReady;

  static CodecOption _videoEncoderCodecOption;
  static CodecOption _videoDecoderCodecOption;
  static CodecOption _audioEncoderCodecOption;
  static CodecOption _audioDecoderCodecOption;
  /**
   * True only when probing some entry of SUPPORTED_COLOR_FORMATS produced codec config data, or
   * when that result was restored from preferences.
   */
  static boolean _hardwareVideoEncodingSupported;
  /**
   * Set if the color format the encoder really uses differs from
   * the one reported by _videoEncoderCodecOption.getColorFormat(), otherwise 0.
   */
  static volatile int _videoEncoderEffectiveColorFormat;

  /**
   * Returns the video encoder for the device.
   *
   * @return the video encoder option if it exists, otherwise null
   */
  public static CodecOption getVideoEncoderCodecOption() {
    // Blocks until codecs are published; returns null if the wait was interrupted first.
    if (!waitForCodecs()) {
      return null;
    }
    return _videoEncoderCodecOption;
  }

  /**
   * Returns the audio encoder for the device.
   *
   * @return the audio encoder option if it exists, otherwise null
   */
  public static CodecOption getAudioEncoderCodecOption() {
    if (!waitForCodecs()) {
      return null;
    }
    return _audioEncoderCodecOption;
  }

  /**
   * Returns true if hardware video encoding is supported
   * on this platform.
   *
   * @return true if hardware video encoding is supported
   */
  public static boolean isHardwareVideoEncodingSupported() {
    if (!waitForCodecs()) {
      return false;
    }
    return _hardwareVideoEncodingSupported;
  }

  /**
   * Does not wait for caching. Before publication the cached option is null, so the encoder's own
   * reported format is returned. The tested format is used only when the encoder's name equals the
   * cached video encoder's name and a stored or tested value is nonzero.
   */
  public static int getEffectiveEncoderColorFormat(final Codec encoder) {
    // Read once into a local so the null check and the name comparison see the same option.
    final CodecOption encoderOption = _videoEncoderCodecOption;
    if(encoderOption != null &&
            encoder.getName().equals(encoderOption.getName()) &&
            _videoEncoderEffectiveColorFormat != 0) {
      return _videoEncoderEffectiveColorFormat;
    } else {
      return encoder.getColorFormat();
    }
  }

    /**
     * Factory method for decoder hardware.
     *
     * @return an uninitialized codec
     */
    public static HardwareCodec createHardwareDecoder() {
        return createHardwareCodec(false);
    }

  /**
   * Factory method for encoder hardware.
   *
   * @return an uninitialized codec
   */
  public static HardwareCodec createHardwareEncoder() {
      return createHardwareCodec(true);
  }

  /**
   * Produces a fresh, unconfigured HardwareCodec whose only setting is the encoder flag; callers
   * still set a format and option before start.
   */
  private static HardwareCodec createHardwareCodec(boolean isEncoder){
      HardwareCodec codec = new HardwareCodec();
      codec.setIsEncoder(isEncoder);
      return codec;
  }

  /**
   * Determines the supported MediaCodec's for the running
   * device platform and caches that information.
   */
  public static void cachePlatformCodecs() {
    final Preferences prefs = Preferences.getInstance();
    final VideoQualityProfile videoProfile = CommonApplication.getEnvironment().getVideoQualityProfile();

    // Each lookup yields null if the entry is missing or cannot be read, and any null forces full
    // discovery below.
    CodecOption videoEncoderOption = getCachedCodecOption("VIDEO_ENCODER_CODEC");
    CodecOption videoDecoderOption = getCachedCodecOption("VIDEO_DECODER_CODEC");
    CodecOption audioEncoderOption = getCachedCodecOption("AUDIO_ENCODER_CODEC");
    CodecOption audioDecoderOption = getCachedCodecOption("AUDIO_DECODER_CODEC");
    boolean hwVideoEncoderSupport = prefs.getBoolean("HARDWARE_VIDEO_ENCODING_SUPPORT");

    // If the cached codecs match the current profile
    // we just need to use the cached values.
    if(videoEncoderOption != null && matchesVideoProfile(videoEncoderOption, videoProfile) &&
       videoDecoderOption != null && matchesVideoProfile(videoDecoderOption, videoProfile) &&
       audioEncoderOption != null && matchesAudioProfile(audioEncoderOption, videoProfile) &&
       audioDecoderOption != null && matchesAudioProfile(audioDecoderOption, videoProfile)) {
      // The tested color format, if an earlier encoder test stored one.
      _videoEncoderEffectiveColorFormat = prefs.getInteger("VIDEO_ENCODER_FORMAT");
      // Publishes the restored options and wakes every thread blocked in waitForCodecs. The return
      // then skips the background discovery entirely.
      synchronized (_codecLock) {
        _videoEncoderCodecOption = videoEncoderOption;
        _videoDecoderCodecOption = videoDecoderOption;
        _audioEncoderCodecOption = audioEncoderOption;
        _audioDecoderCodecOption = audioDecoderOption;
        _hardwareVideoEncodingSupported = hwVideoEncoderSupport;
        _codecsReady = true;
        Log.debug("Using cached codecs!");
        _codecLock.notifyAll();
        return;
      }
    }

    // Discovery runs off the calling thread, so cachePlatformCodecs returns before any codec is
    // chosen. Getter calls made meanwhile block until the synchronized block near the end of this
    // task runs.
    BackgroundTask discoveryTask = new BackgroundTask("Get platform codecs") {
      @Override
      public void doInBackground() {
        CodecOption videoEncoderOption = null;
        CodecOption videoDecoderOption = null;
        CodecOption audioEncoderOption = null;
        CodecOption audioDecoderOption = null;
        boolean hwVideoEncoderSupport = false;  // assume no hardware support to start
        // Stays 0 unless some color format yields codec config data; 0 later means no hardware
        // encoder worked.
        int colorFormat = 0;

        // Kept in a local because EncoderTest reuses the same list after publication.
        final ArrayList<CodecOption> videoCodecs = getOptionsForType("video/avc");

        // ///////////////////////
        // Video codec discovery
        {
          final ArrayList<CodecOption> codecs = videoCodecs;
          Log.trace("Getting video codec data");
          ByteBuffer borrowedCodecData = null;
          // Formats are tried in array order, and the first one whose probe returns data wins. An
          // exception only logs and moves on to the next format. For example, if the first format
          // throws and the second returns data, colorFormat becomes the second value and hardware
          // support is set.
          for (int tryColorFormat : ImageFormatConverter.SUPPORTED_COLOR_FORMATS) {
            Log.trace("Trying color format: " + tryColorFormat);

            try {
              MediaFormat videoFormat = buildVideoFormat(videoProfile, tryColorFormat);
              borrowedCodecData = getCodecDataForFormat(videoFormat, codecs);
              if (borrowedCodecData != null) {
                colorFormat = tryColorFormat;
                break;
              }
            } catch (Exception e) {
              Log.warn("Failed to get data for video codec with color format: " + tryColorFormat, e);
            }
          }

          Log.trace("Video encoder color format: " + colorFormat);
          // If no format produced data, borrowedCodecData is still null here, because it is only
          // non-null on the break path.
          if (colorFormat == 0) {
            // Use this format as the fallback to use with the software encoder
            // since we pass colorFormat to getBestCodecOption
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
          } else {
            hwVideoEncoderSupport = true;
          }

          Log.trace("Hardware video encoding support: " + hwVideoEncoderSupport);
          // Stored before the encoder is chosen, so it reflects only the probe result.
          prefs.setBoolean("HARDWARE_VIDEO_ENCODING_SUPPORT", hwVideoEncoderSupport);

          Log.trace("Getting video encoder option");
          videoEncoderOption = getBestCodecOption(codecs, true, colorFormat);
          // The software encoder is used whenever probing gave no data, even if a matching
          // hardware option exists. Its option comes from the encoder's own color format rather
          // than colorFormat.
          if (videoEncoderOption == null || borrowedCodecData == null) {
            // Encoder is not available on this device, use software codec
            SoftwareVideoEncoder codec = new SoftwareVideoEncoder();
            MediaFormat format = buildVideoFormat(videoProfile, codec.getColorFormat());
            codec.setFormat(format);
            videoEncoderOption = codec.getOption();
          } else {
            videoEncoderOption.setVideoProfile(videoProfile);
            // We need to copy the data so that it is stored in contiguous memory
            byte[] data = new byte[borrowedCodecData.remaining()];
            borrowedCodecData.get(data);
            videoEncoderOption.setData(data);
          }
          // Written on both branches, so a software choice is cached as well.
          prefs.setObject("VIDEO_ENCODER_CODEC", videoEncoderOption);

          Log.trace("Getting video decoder option");
          // Passing 0 turns off color filtering, so the first decoder that passes the blacklist
          // check is taken.
          videoDecoderOption = getBestCodecOption(codecs, false, 0);
          if(videoDecoderOption != null) {
            videoDecoderOption.setVideoProfile(videoProfile);
            prefs.setObject("VIDEO_DECODER_CODEC", videoDecoderOption);
          } else {
            // Decoder is not available. This should never happen.
            Log.warn("No video decoder option!");
          }
        }

        // ///////////////////////
        // Audio codec discovery
        {
          final ArrayList<CodecOption> codecs = getOptionsForType("audio/mp4a-latm");
          Log.trace("Getting audio codec data");
          ByteBuffer borrowedCodecData = null;
          MediaFormat audioFormat = buildAudioFormat(videoProfile);
          try {
            // The probe is tried once. On an exception borrowedCodecData stays null and no audio
            // encoder is published.
            borrowedCodecData = getCodecDataForFormat(audioFormat, codecs);
          } catch (Exception e) {
            Log.warn("Failed to get data for audio codec", e);
          }

          Log.trace("Getting audio encoder option");

          audioEncoderOption = getBestCodecOption(codecs, true, 0);
          // Without config data this run publishes a null audio encoder and writes no
          // AUDIO_ENCODER_CODEC entry, so getAudioEncoderCodecOption returns null.
          if(audioEncoderOption != null && borrowedCodecData != null) {
            audioEncoderOption.setAudioProfile(videoProfile);
            // We need to copy the data so that it is stored in contiguous memory
            final byte[] data = new byte[borrowedCodecData.remaining()];
            borrowedCodecData.get(data);
            audioEncoderOption.setData(data);
            Log.trace("caching audio encoder data: " + Arrays.toString(data));
            prefs.setObject("AUDIO_ENCODER_CODEC", audioEncoderOption);
          } else {
            // Encoder is not available. This should never happen.
            Log.warn("No audio encoder option!");
          }

          Log.trace("Getting audio decoder option");
          audioDecoderOption = getBestCodecOption(codecs, false, 0);
          if(audioDecoderOption != null) {
            audioDecoderOption.setAudioProfile(videoProfile);
            prefs.setObject("AUDIO_DECODER_CODEC", audioDecoderOption);
          } else {
            Log.warn("No audio decoder option!");
          }
        }

        // Must come before the encoder test below. EncoderTest calls
        // isHardwareVideoEncodingSupported and getVideoEncoderCodecOption, and both block until
        // _codecsReady is true.
        synchronized (_codecLock) {
          _videoEncoderCodecOption = videoEncoderOption;
          _videoDecoderCodecOption = videoDecoderOption;
          _audioEncoderCodecOption = audioEncoderOption;
          _audioDecoderCodecOption = audioDecoderOption;
          _hardwareVideoEncodingSupported = hwVideoEncoderSupport;
          _codecsReady = true;
          Log.debug("Cached codecs!");
          _codecLock.notifyAll();
        }

        // On older platforms run a full encode/decode test to find the color format
        // the encoder really produces
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
          // Stays 0 if the test throws, so the encoder's reported format is then used. A nonzero
          // result replaces it in getEffectiveEncoderColorFormat.
          int effectiveColorFormat = 0;
          try {
            effectiveColorFormat = EncoderTest.testVideoEncode(videoCodecs);
            Analytics.getInstance().encoderTestPass(effectiveColorFormat != 0);
          } catch (IllegalStateException e) {
            Analytics.getInstance().encoderTestFail(e.getLocalizedMessage());
          }
          // Written outside the lock; the field is volatile, so other threads see the new value
          // without synchronizing.
          _videoEncoderEffectiveColorFormat = effectiveColorFormat;
          prefs.setInteger("VIDEO_ENCODER_FORMAT", _videoEncoderEffectiveColorFormat);
        }
      }
    };
    discoveryTask.execute();
  }

  /**
   * Decoder options come first, then encoder options. getBestCodecOption returns the first match
   * for a role, so the order from getValidCodecs decides preference within each role.
   */
  public static ArrayList<CodecOption> getOptionsForType(String mimeType) {
    HardwareCodec hardwareCodec = CodecFactory.createHardwareDecoder();
    hardwareCodec.setMimeType(mimeType);
    CodecOption[] decoders = hardwareCodec.getValidCodecs();
    Log.trace("decoders: " + Arrays.toString(decoders));

    hardwareCodec = CodecFactory.createHardwareEncoder();
    hardwareCodec.setMimeType(mimeType);
    final CodecOption[] encoders = hardwareCodec.getValidCodecs();
    Log.trace("encoders: " + Arrays.toString(encoders));

    ArrayList<CodecOption> codecs = new ArrayList<>();
    codecs.addAll(Arrays.asList(decoders));
    codecs.addAll(Arrays.asList(encoders));
    return codecs;
  }

  /**
   * Exact-name linear search. mimeType is used only in the warning. Returns null when the name is
   * absent or the list is null.
   */
  static public CodecOption getOptionByName(String mimeType, String name, ArrayList<CodecOption> codecs) {
    if (codecs != null) {
      for (CodecOption option : codecs) {
        if(option.getName().equals(name)) {
          return option;
        }
      }
    } else {
      Log.warn("Supported codecs do not exist for " + mimeType);
    }
    return null;
  }

  public static MediaFormat buildVideoFormat(
          int videoWidth,
          int videoHeight,
          int videoFrameRate,
          int videoBitRate,
          int colorFormat) {
    MediaFormat format = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
    format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate);
    // Requests a key frame every 2 seconds.
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    return format;
  }

  public static MediaFormat buildVideoFormat(VideoQualityProfile videoProfile, int colorFormat) {
    return buildVideoFormat(videoProfile.getVideoWidth(),
            videoProfile.getVideoHeight(),
            videoProfile.getVideoFrameRate(),
            videoProfile.getVideoBitRate(),
            colorFormat);
  }

  public static MediaFormat buildAudioFormat(int audioSampleRate, int audioBitRate) {
    // Mono only, matching the CHANNEL_IN_MONO size calculation below.
    final int channelCount = 1; // constrain audio to 1 channel

    MediaFormat format = MediaFormat.createAudioFormat(
            "audio/mp4a-latm",
            audioSampleRate,
            channelCount);
    format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioSampleRate);
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    // Max input size equals the recorder's minimum buffer for mono 16-bit PCM at the same sample
    // rate.
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
            AudioRecorder.getMinBufferSize(audioSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT));

    return format;
  }

  public static MediaFormat buildAudioFormat(VideoQualityProfile videoProfile) {
    return buildAudioFormat(
      videoProfile.getAudioSampleRate(),
      videoProfile.getAudioBitRate());
  }

  /**
   * Attempts to get the previously cached codec data.
   *
   * @param key name of the cached entry
   * @return the codec data if it was loaded successfully, otherwise null
   */
  private static CodecOption getCachedCodecOption(String key) {
    // Any Throwable during reading or casting is swallowed, so an unreadable or mismatched entry
    // simply triggers rediscovery.
    CodecOption option = null;
    Preferences prefs = Preferences.getInstance();
    try {
      option = (CodecOption) prefs.getObject(key, false);
    } catch (Throwable e) {
    }
    return option;
  }

  private static boolean waitForCodecs() {
    try {
      synchronized (_codecLock) {
        // Waits in a loop so a wakeup before publication waits again.
        while (!_codecsReady) {
          _codecLock.wait();
        }
      }
    } catch (InterruptedException e) {
    }
    // Reached with false only after an interrupt ended the wait; the interrupt itself is
    // swallowed.
    if (!_codecsReady) {
      Log.warn("Failure setting supported codecs!");
      return false;
    }
    return true;
  }

  /**
   * Finds an appropriate codec option given the color format
   */
  static CodecOption getBestCodecOption(
          ArrayList<CodecOption> codecs,
          boolean encoder,
          int colorFormat) {

    // Returns the first option with the requested role that passes the blacklist check and the
    // color filter. The blacklist applies only below API 18. colorFormat 0 accepts any format. For
    // example, on API 17 with COLOR_FormatYUV420Planar, an OMX.ffmpeg encoder of that format is
    // skipped and the next matching encoder is returned.
    if (codecs != null) {
      for (CodecOption codec: codecs) {
        if(codec.isEncoder() == encoder &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ||
                        !isBlacklisted(codec.getName())) &&
                (colorFormat == 0 || codec.getColorFormat() == colorFormat))
          return codec;
      }
    } else {
      Log.warn("Supported codecs do not exist");
    }
    return null;
  }

  /**
   * Returns codec config bytes, positioned at 0, from one of two sources. If the format already
   * carries csd-0, that buffer and an optional csd-1 are concatenated; for example, 25 and 8
   * remaining bytes give a 33-byte buffer. Otherwise an encoder is run just long enough to emit
   * its first output. The result is null when no option matches, start fails, the wait is
   * interrupted, or the first output is not config data.
   */
  static ByteBuffer getCodecDataForFormat(MediaFormat format, ArrayList<CodecOption> codecs) {
    ByteBuffer codecData = null;
    if (format.containsKey("csd-0")) {
      ByteBuffer csd0 = format.getByteBuffer("csd-0");
      int len = csd0.remaining();
      ByteBuffer csd1 = null;
      if (format.containsKey("csd-1")) {
        csd1 = format.getByteBuffer("csd-1");
        len += csd1.remaining();
      }
      codecData = ByteBuffer.allocateDirect(len);
      // Each put advances the source buffer's position, and the rewind lets the caller read the
      // result from the start.
      codecData.put(csd0);
      if (csd1 != null) {
        codecData.put(csd1);
      }
      codecData.rewind();
      Log.trace("Got codec config from format");
    } else {
      HardwareCodec codec = CodecFactory.createHardwareEncoder();
      codec.setFormat(format);
      String mimeType = format.getString(MediaFormat.KEY_MIME);

      // For AAC a specific codec is preferred
      CodecOption codecOption =
              (mimeType.equals("audio/mp4a-latm")) ? getOptionByName(
                      mimeType,
                      "OMX.google.aac.encoder", codecs) : null;
      if(codecOption == null) {
        codecOption = getBestCodecOption(codecs, codec.isEncoder(), codec.getColorFormat());
      }
      if (codecOption != null) {
        try {
          codec.configureCodecOption(codecOption);
          codec.start();
        } catch (Exception e) {
          Log.error("failed to start codec to get data format", e);
          codec.stop();
          codec.cleanup();
          return codecData;
        }
        Log.trace("Getting codec config from " + codec._name);
        Log.trace("Format " + format);
        try {
          while (codec.getNextInputBuffer(null) == null);
          codec.queueSample(1, 0, 0);

          Frame frame;
          while ((frame = codec.getNextOutputBuffer()) == null);
          // type 2 is codec config data
          if (frame.type == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            codecData = ByteBuffer.allocateDirect(frame.buffer.limit());
            codecData.put(frame.buffer);
            codecData.rewind();
          }

        } catch (InterruptedException e) {
        } finally {
          // Runs on success and on interrupt alike, so the probing codec is always released once
          // started.
          codec.stop();
          codec.cleanup();
        }

        if(codecData != null) {
          Log.trace("data: " + codecData);
        }
      }
    }
    return codecData;
  }

  /**
   * Some codecs are just not stable and not suitable for use.
   *
   * @param codecName codec to check for blacklisting
   * @return true if codec is blacklisted, false otherwise
   */
  private static boolean isBlacklisted(final String codecName) {
    // Prefix match on the codec name; getBestCodecOption consults this only below API 18.
    return codecName.startsWith("AACEncoder") ||
        codecName.startsWith("OMX.ARICENT.AUDIO.ENC.AAC") ||
        codecName.startsWith("OMX.MARVELL.VIDEO.HW.CODA7542ENCODER") ||
        codecName.startsWith("OMX.ffmpeg");
  }

  static private boolean matchesVideoProfile(CodecOption codecOption, VideoQualityProfile profile) {
    // Compares the values stored by setVideoProfile, so changing any of the four, such as bit
    // rate, makes the cached option stale and forces rediscovery.
    return(codecOption.getWidth() == profile.getVideoWidth() &&
           codecOption.getHeight() == profile.getVideoHeight() &&
           codecOption.getFrameRate() == profile.getVideoFrameRate() &&
           codecOption.getBitRate() == profile.getVideoBitRate());
  }

  static private boolean matchesAudioProfile(CodecOption codecOption, VideoQualityProfile profile) {
    // Compares _frameRate with the audio sample rate because setAudioProfile stores the sample
    // rate there.
    return(codecOption.getFrameRate() == profile.getAudioSampleRate() &&
           codecOption.getBitRate() == profile.getAudioBitRate());
  }
}
