package co.prisator.common.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import co.prisator.common.video.gl.EGL14RenderSurface;

import java.nio.ByteBuffer;

/**
 * Hardware encoder fed through its input surface: frames are drawn with GL on the thread that
 * called makeActiveOnThread, and queueSample hands each drawn frame over with its time.
 */
@TargetApi(18)
public class SurfaceEncoder extends HardwareCodec {

  private static final ByteBuffer NO_DATA = ByteBuffer.allocate(0);
  private Surface _inputSurface;
  private EGL14RenderSurface _renderSurface;

  public SurfaceEncoder() {
    setIsEncoder(true);
  }

  /**
   * Configures for surface input; the format keeps its own color format.
   */
  @Override
  public void configureCodecOption(CodecOption codecOption) throws IllegalStateException {
    final int colorFormat = getColorFormat();
    _format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    try {
      super.configureCodecOption(codecOption);
    } finally {
      _format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    }
    _inputSurface = _codec.createInputSurface();
  }

  /**
   * Makes renderSurface draw into the encoder's input surface, current on the calling thread.
   */
  public void makeActiveOnThread(EGL14RenderSurface renderSurface) {
    _renderSurface = renderSurface;
    _renderSurface.makeCurrent(_inputSurface);
  }

  /**
   * The surface takes a frame at any time; the buffer returned is empty, as the frame is drawn.
   */
  @Override
  public ByteBuffer getNextInputBuffer(Frame frame) {
    return NO_DATA;
  }

  @Override
  public void queueSample(int size, long presentationTimeUs, int flags) {
    _renderSurface.swapBuffers(presentationTimeUs * 1000L);
  }

  @Override
  public void reportEndOfStream() {
    _codec.signalEndOfInputStream();
  }

  @Override
  public void cleanup() {
    if (_renderSurface != null) {
      _renderSurface.releaseSurface();
      _renderSurface = null;
    }
    if (_inputSurface != null) {
      _inputSurface.release();
      _inputSurface = null;
    }
    super.cleanup();
  }
}
