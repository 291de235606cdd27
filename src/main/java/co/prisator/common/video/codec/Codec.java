/*
 * Declares the operations a media codec wrapper offers: set a format, configure it with a
 * CodecOption and start it, fill input buffers and queue samples, poll output frames, then stop
 * and clean up.
 */
package co.prisator.common.video.codec;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface Codec {
  public void setFormat(MediaFormat format);
  public void configureCodecOption(CodecOption codecOption) throws IllegalStateException;
  public int getColorFormat();
  public void start();
  public void stop();
  public boolean flushed();
  public void cleanup();
  public void reportEndOfStream();

  public ByteBuffer getNextInputBuffer(Frame frame);

  public void queueSample(int size, long presentationTimeUs, int flags);

  /**
   * Returns null while no output is ready, which is why callers poll it in a loop.
   */
  public Frame getNextOutputBuffer() throws InterruptedException;

  public void releaseOutputBuffer() throws InterruptedException;

  public String getName();
  public byte[] getCodecData();
}
