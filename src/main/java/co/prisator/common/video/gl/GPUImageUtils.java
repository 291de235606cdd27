package co.prisator.common.video.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Vertex and texture coordinate buffers for GPUImage filters. The booleans are GPUImage's flip
 * flags (horizontal, vertical). The sized variants crop the texture around its center so that a
 * source of one aspect ratio fills a destination of another without distortion.
 */
public class GPUImageUtils {

    private static final float[] CUBE = {
        -1.0f, -1.0f,
        1.0f, -1.0f,
        -1.0f, 1.0f,
        1.0f, 1.0f,
    };

    public static FloatBuffer createPositionBuffer() {
        return createBuffer(CUBE);
    }

    public static FloatBuffer createTexCoordBuffer(Rotation rotation, boolean flipHorizontal,
                                                   boolean flipVertical) {
        return createBuffer(TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical));
    }

    /**
     * degrees is 0, 90, 180 or 270.
     */
    public static FloatBuffer createTexCoordBuffer(int degrees, boolean flipHorizontal,
                                                   boolean flipVertical) {
        return createTexCoordBuffer(Rotation.fromInt(degrees), flipHorizontal, flipVertical);
    }

    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical) {
        return createTexCoordBuffer(Rotation.NORMAL, flipHorizontal, flipVertical);
    }

    /**
     * The source picture, whose true width / height is aspectRatio, filling width x height.
     */
    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical,
                                                   float aspectRatio, int width, int height) {
        float[] coords = normalCoords(flipHorizontal, flipVertical);
        crop(coords, aspectRatio, (float) width / height);
        return createBuffer(coords);
    }

    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical,
                                                   int srcWidth, int srcHeight,
                                                   int dstWidth, int dstHeight) {
        return createTexCoordBuffer(flipHorizontal, flipVertical,
            (float) srcWidth / srcHeight, dstWidth, dstHeight);
    }

    /**
     * The part of the preview that the encoder records, filling the surface.
     */
    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical,
                                                   int previewWidth, int previewHeight,
                                                   int encoderWidth, int encoderHeight,
                                                   int surfaceWidth, int surfaceHeight) {
        float[] coords = normalCoords(flipHorizontal, flipVertical);
        float encoderAspectRatio = (float) encoderWidth / encoderHeight;
        crop(coords, (float) previewWidth / previewHeight, encoderAspectRatio);
        crop(coords, encoderAspectRatio, (float) surfaceWidth / surfaceHeight);
        return createBuffer(coords);
    }

    public static void destroyTexture(int textureID) {
        GLES20.glDeleteTextures(1, new int[] {textureID}, 0);
    }

    /**
     * Scales (x, y) pairs about the center, keeping the middle of a source of srcAspectRatio that
     * has dstAspectRatio. For example 4:3 into 16:9 keeps 3/4 of the height.
     */
    private static void crop(float[] coords, float srcAspectRatio, float dstAspectRatio) {
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        if (srcAspectRatio > dstAspectRatio) {
            scaleX = dstAspectRatio / srcAspectRatio;
        } else {
            scaleY = srcAspectRatio / dstAspectRatio;
        }
        for (int i = 0; i < coords.length; i += 2) {
            coords[i] = 0.5f + (coords[i] - 0.5f) * scaleX;
            coords[i + 1] = 0.5f + (coords[i + 1] - 0.5f) * scaleY;
        }
    }

    /**
     * A copy, since getRotation may return GPUImage's shared array.
     */
    private static float[] normalCoords(boolean flipHorizontal, boolean flipVertical) {
        return TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical).clone();
    }

    private static FloatBuffer createBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
