package co.prisator.common.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Codec on a platform MediaCodec, found by name through a CodecOption. Input and output buffers
 * are polled with a short timeout. Output comes as a Frame whose type is 2 for codec config data,
 * MediaCodec's BUFFER_FLAG_CODEC_CONFIG, and 0 otherwise.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class HardwareCodec implements Codec {

  private static final long TIMEOUT_US = 10000;

  String _name;
  protected MediaCodec _codec;
  protected MediaFormat _format;
  private String _mimeType;
  private boolean _isEncoder;
  private boolean _started;
  private boolean _flushed;
  private CodecOption _codecOption;
  private int _inputIndex = -1;
  private int _outputIndex = -1;
  private final MediaCodec.BufferInfo _bufferInfo = new MediaCodec.BufferInfo();

  public void setIsEncoder(boolean isEncoder) {
    _isEncoder = isEncoder;
  }

  public boolean isEncoder() {
    return _isEncoder;
  }

  public void setMimeType(String mimeType) {
    _mimeType = mimeType;
  }

  /**
   * One option per codec of this direction and MIME type and per color format it takes; audio
   * codecs, which list none, give one option with color format 0.
   */
  @SuppressWarnings("deprecation")
  public CodecOption[] getValidCodecs() {
    ArrayList<CodecOption> options = new ArrayList<>();
    for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
      MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
      if (info.isEncoder() != _isEncoder) {
        continue;
      }
      for (String type : info.getSupportedTypes()) {
        if (type.equalsIgnoreCase(_mimeType)) {
          int[] colorFormats = info.getCapabilitiesForType(type).colorFormats;
          if (colorFormats.length == 0) {
            options.add(new CodecOption(info.getName(), 0, _isEncoder));
          }
          for (int colorFormat : colorFormats) {
            options.add(new CodecOption(info.getName(), colorFormat, _isEncoder));
          }
        }
      }
    }
    return options.toArray(new CodecOption[options.size()]);
  }

  @Override
  public void setFormat(MediaFormat format) {
    _format = format;
    _mimeType = format.getString(MediaFormat.KEY_MIME);
  }

  /**
   * Creates the named codec and configures it with the format set before.
   */
  @Override
  public void configureCodecOption(CodecOption codecOption) throws IllegalStateException {
    _codecOption = codecOption;
    _name = codecOption.getName();
    try {
      _codec = MediaCodec.createByCodecName(_name);
    } catch (IOException e) {
      throw new IllegalStateException("Failed to create codec " + _name, e);
    }
    _codec.configure(_format, null, null, _isEncoder ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
  }

  /**
   * The format's color format, 0 if it has none.
   */
  @Override
  public int getColorFormat() {
    return _format != null && _format.containsKey(MediaFormat.KEY_COLOR_FORMAT)
        ? _format.getInteger(MediaFormat.KEY_COLOR_FORMAT) : 0;
  }

  @Override
  public void start() {
    _codec.start();
    _started = true;
  }

  @Override
  public void stop() {
    if (_started) {
      _codec.stop();
      _started = false;
    }
  }

  /**
   * True once the end-of-stream output has been seen.
   */
  @Override
  public boolean flushed() {
    return _flushed;
  }

  @Override
  public void cleanup() {
    if (_codec != null) {
      _codec.release();
      _codec = null;
    }
  }

  /**
   * Queues an empty buffer flagged as the end of the stream.
   */
  @Override
  public void reportEndOfStream() {
    if (getNextInputBuffer(null) != null) {
      queueSample(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
  }

  /**
   * The buffer stays this codec's next input until queueSample, so asking again returns it again.
   */
  @Override
  @SuppressWarnings("deprecation")
  public ByteBuffer getNextInputBuffer(Frame frame) {
    if (_inputIndex < 0) {
      _inputIndex = _codec.dequeueInputBuffer(TIMEOUT_US);
      if (_inputIndex < 0) {
        return null;
      }
    }
    ByteBuffer buffer = _codec.getInputBuffers()[_inputIndex];
    buffer.clear();
    return buffer;
  }

  @Override
  public void queueSample(int size, long presentationTimeUs, int flags) {
    _codec.queueInputBuffer(_inputIndex, 0, size, presentationTimeUs, flags);
    _inputIndex = -1;
  }

  /**
   * The frame's buffer holds just the payload, from position 0. An empty end-of-stream buffer is
   * released here and gives null.
   */
  @Override
  @SuppressWarnings("deprecation")
  public Frame getNextOutputBuffer() throws InterruptedException {
    int index = _codec.dequeueOutputBuffer(_bufferInfo, TIMEOUT_US);
    if (index < 0) {
      return null;
    }
    if ((_bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
      _flushed = true;
      if (_bufferInfo.size == 0) {
        _codec.releaseOutputBuffer(index, false);
        return null;
      }
    }
    _outputIndex = index;
    ByteBuffer buffer = _codec.getOutputBuffers()[index];
    buffer.limit(_bufferInfo.offset + _bufferInfo.size);
    buffer.position(_bufferInfo.offset);

    Frame frame = new Frame();
    frame.type = _bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
    frame.flags = _bufferInfo.flags;
    frame.size = _bufferInfo.size;
    frame.presentationTimeUs = _bufferInfo.presentationTimeUs;
    frame.buffer = buffer.slice();
    return frame;
  }

  @Override
  public void releaseOutputBuffer() throws InterruptedException {
    if (_outputIndex >= 0) {
      _codec.releaseOutputBuffer(_outputIndex, false);
      _outputIndex = -1;
    }
  }

  @Override
  public String getName() {
    return _name;
  }

  /**
   * The config data CodecFactory stored in the option.
   */
  @Override
  public byte[] getCodecData() {
    return _codecOption != null ? _codecOption.getData() : null;
  }
}
