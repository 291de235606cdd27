package co.prisator.hbmx;

/**
 * Pixel layouts. Hbmx.videoSettingsForFormat maps MediaCodec color formats onto them; NV21 is the
 * camera preview layout.
 */
public enum ColorFormat {
    NONE,
    RGB8BIT,
    RGB16BIT,
    RGB24BIT,
    BGRA32BIT,
    ARGB32BIT,
    YUV420PLANAR,
    NV12,
    NV21
}
