/*
 * Holds one codec output buffer with its type, flags, size, timing and bytes.
 */
package co.prisator.common.video.codec;

import java.nio.ByteBuffer;

public class Frame {
  public int type;
  public int flags;
  public int size;
  public long presentationTimeUs;
  public int track;
  public ByteBuffer buffer;
}
