package co.prisator.stubs.hbmx;

import co.prisator.hbmx.FlipType;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.RotationFilterIntf;
import co.prisator.hbmx.VideoSettings;

/**
 * Stand-in for the rotation filter of the absent library hbmx_android. It rotates NV21 frames
 * clockwise and then mirrors them: the luma plane pixel by pixel, the interleaved VU plane pair by
 * pair. A frame shorter than the settings' size gives an empty result, which drops it.
 */
final class StandInRotationFilter extends RotationFilterIntf {

    private final int _width;
    private final int _height;
    private final Rotation _rotation;
    private final FlipType _flip;

    StandInRotationFilter(VideoSettings settings, Rotation rotation, FlipType flip) {
        _width = settings.getWidth();
        _height = settings.getHeight();
        _rotation = rotation;
        _flip = flip;
    }

    @Override
    public byte[] filter(byte[] nv21) {
        int lumaSize = _width * _height;
        if (nv21.length < lumaSize + lumaSize / 2) {
            return new byte[0];
        }
        byte[] out = new byte[lumaSize + lumaSize / 2];
        transform(nv21, 0, out, 0, _width, _height, 1);
        transform(nv21, lumaSize, out, lumaSize, _width / 2, _height / 2, 2);
        return out;
    }

    /** Moves the w x h plane of pixels of size bytes at offset into the same place in out. */
    private void transform(byte[] in, int inOffset, byte[] out, int outOffset, int w, int h, int size) {
        boolean turned = _rotation == Rotation.ROTATE90 || _rotation == Rotation.ROTATE270;
        int outW = turned ? h : w;
        int outH = turned ? w : h;
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                int fx = (_flip == FlipType.HORIZONTAL) ? outW - 1 - x : x;
                int fy = (_flip == FlipType.VERTICAL) ? outH - 1 - y : y;
                int sx;
                int sy;
                switch (_rotation) {
                    case ROTATE90:
                        sx = fy;
                        sy = h - 1 - fx;
                        break;
                    case ROTATE180:
                        sx = w - 1 - fx;
                        sy = h - 1 - fy;
                        break;
                    case ROTATE270:
                        sx = w - 1 - fy;
                        sy = fx;
                        break;
                    default:
                        sx = fx;
                        sy = fy;
                        break;
                }
                System.arraycopy(in, inOffset + (sy * w + sx) * size, out, outOffset + (y * outW + x) * size, size);
            }
        }
    }
}
