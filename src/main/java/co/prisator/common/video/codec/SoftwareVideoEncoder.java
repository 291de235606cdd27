package co.prisator.common.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import co.prisator.common.CommonApplication;
import co.prisator.hbmx.ColorFormat;
import co.prisator.hbmx.H264EncoderIntf;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.VideoSettings;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Codec on the hbmx library's software H.264 encoder, for devices without a usable hardware one.
 * It takes I420 frames and encodes each as it is queued. The first frame and one per I-frame
 * interval of the format are key frames, asked for with headers and flagged as sync frames. Its
 * codec data is the encoder's extradata.
 */
public class SoftwareVideoEncoder implements Codec {

  private static final String NAME = "SoftwareVideoEncoder";
  private final LinkedList<Frame> _output = new LinkedList<>();
  private MediaFormat _format;
  private H264EncoderIntf _encoder;
  private ByteBuffer _inputBuffer;
  private int _keyFrameInterval;
  private int _frameCount;
  private boolean _endOfStream;

  /**
   * The option for this encoder at the current video profile.
   */
  public CodecOption getOption() {
    CodecOption option = new CodecOption(NAME, getColorFormat(), true);
    option.setVideoProfile(CommonApplication.getEnvironment().getVideoQualityProfile());
    return option;
  }

  @Override
  public void setFormat(MediaFormat format) {
    _format = format;
  }

  /**
   * Creates the native encoder from the format; the option is not needed.
   */
  @Override
  public void configureCodecOption(CodecOption codecOption) throws IllegalStateException {
    final int width = _format.getInteger(MediaFormat.KEY_WIDTH);
    final int height = _format.getInteger(MediaFormat.KEY_HEIGHT);
    final int frameRate = _format.getInteger(MediaFormat.KEY_FRAME_RATE);
    _encoder = Hbmx.h264Encoder(new VideoSettings(width, height,
        _format.getInteger(MediaFormat.KEY_BIT_RATE), frameRate,
        ColorFormat.YUV420PLANAR, Rotation.ROTATE0));
    _inputBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
    _keyFrameInterval = Math.max(1, frameRate * _format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
  }

  @Override
  public int getColorFormat() {
    return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public boolean flushed() {
    return _endOfStream && _output.isEmpty();
  }

  @Override
  public void cleanup() {
    _encoder = null;
    _output.clear();
  }

  @Override
  public void reportEndOfStream() {
    _endOfStream = true;
  }

  @Override
  public ByteBuffer getNextInputBuffer(Frame frame) {
    _inputBuffer.clear();
    return _inputBuffer;
  }

  /**
   * Encodes the first size bytes of the input buffer; an empty result gives no output.
   */
  @Override
  public void queueSample(int size, long presentationTimeUs, int flags) {
    final byte[] data = new byte[size];
    _inputBuffer.rewind();
    _inputBuffer.get(data);
    final boolean keyFrame = _frameCount++ % _keyFrameInterval == 0;
    final byte[] encoded = _encoder.encode(data, keyFrame, false);
    if (encoded != null && encoded.length > 0) {
      Frame frame = new Frame();
      frame.flags = keyFrame ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
      frame.size = encoded.length;
      frame.presentationTimeUs = presentationTimeUs;
      frame.buffer = ByteBuffer.wrap(encoded);
      _output.add(frame);
    }
  }

  @Override
  public Frame getNextOutputBuffer() throws InterruptedException {
    return _output.peek();
  }

  @Override
  public void releaseOutputBuffer() throws InterruptedException {
    _output.poll();
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public byte[] getCodecData() {
    return _encoder.getExtradata();
  }
}
