package co.prisator.common.video.codec;

import android.media.MediaCodecInfo;

import java.util.Arrays;

/**
 * Reorders the chroma of a YUV 4:2:0 frame in place between layouts: 22, the camera's NV21 (V
 * and U interleaved), the semi-planar MediaCodec formats (U and V interleaved), and the planar
 * one (a U plane, then a V plane). The luma plane stays as it is.
 */
public class ImageFormatConverter {

  public static final int NV21 = 22;

  /**
   * The encoder color formats frames can be converted to, most preferred first.
   */
  public static final int[] SUPPORTED_COLOR_FORMATS = {
      MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
      MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
      MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
  };

  private int _sourceFormat;
  private int _destFormat;

  public void setSourceFormat(int sourceFormat) {
    _sourceFormat = sourceFormat;
  }

  public void setDestFormat(int destFormat) {
    _destFormat = destFormat;
  }

  public void convert(byte[] data, int width, int height) {
    if (_sourceFormat == _destFormat) {
      return;
    }
    final int lumaSize = width * height;
    final int count = lumaSize / 4;
    final byte[] chroma = Arrays.copyOfRange(data, lumaSize, lumaSize + 2 * count);
    for (int i = 0; i < count; i++) {
      data[lumaSize + offset(_destFormat, i, count, false)] = chroma[offset(_sourceFormat, i, count, false)];
      data[lumaSize + offset(_destFormat, i, count, true)] = chroma[offset(_sourceFormat, i, count, true)];
    }
  }

  /**
   * Where the i-th U (or V) sample of count lies after the luma plane.
   */
  private static int offset(int format, int i, int count, boolean v) {
    switch (format) {
      case NV21:
        return 2 * i + (v ? 0 : 1);
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
      case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
        return 2 * i + (v ? 1 : 0);
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
        return (v ? count : 0) + i;
      default:
        throw new IllegalArgumentException("Unsupported color format: " + format);
    }
  }
}
