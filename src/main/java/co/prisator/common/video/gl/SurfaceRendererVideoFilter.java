/*
 * A GPUImage filter that draws an external OES texture. Its fragment shader samples the texture,
 * and its vertex shader multiplies each texture coordinate by the SurfaceTexture's current
 * transform matrix. onInit looks up the matrix uniform once the program is linked. Each onDraw
 * fetches the latest matrix, binds the external texture itself and lets the base class draw.
 * onDrawArraysPre then uploads the matrix just before the draw call.
 */
package co.prisator.common.video.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * Draws the external OES texture of a SurfaceTexture, its texture coordinates mapped through the
 * SurfaceTexture's transform matrix, so the frames come out upright as 2D textures.
 */
public class SurfaceRendererVideoFilter extends GPUImageFilter {
    private static final String VERTEX_SHADER = "" +
        "attribute vec4 position;\n" +
        "attribute vec4 inputTextureCoordinate;\n" +
        "uniform mat4 textureTransform;\n" +
        "varying vec2 textureCoordinate;\n" +
        "void main()\n" +
        "{\n" +
        "    gl_Position = position;\n" +
        "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n" +
        "}";
    private static final String FRAGMENT_SHADER = "" +
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "varying vec2 textureCoordinate;\n" +
        "uniform samplerExternalOES inputImageTexture;\n" +
        "void main()\n" +
        "{\n" +
        "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
        "}";

    private final SurfaceTexture _surfaceTexture;
    /**
     * A column-major 4x4 matrix, refilled from the SurfaceTexture at every draw;
     * getTransformMatrix writes all 16 floats.
     */
    private final float[] _transform = new float[16];
    private int _transformLocation;

    public SurfaceRendererVideoFilter(SurfaceTexture surfaceTexture) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        _surfaceTexture = surfaceTexture;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Must come after super.onInit, which builds the program this location belongs to.
        _transformLocation = GLES20.glGetUniformLocation(getProgram(), "textureTransform");
    }

    /**
     * textureId is the external texture; GPUImageFilter itself binds only 2D textures.
     */
    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        _surfaceTexture.getTransformMatrix(_transform);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // NO_TEXTURE keeps the base class from binding a 2D texture on unit 0 over the external
        // binding made above.
        super.onDraw(OpenGlUtils.NO_TEXTURE, cubeBuffer, textureBuffer);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    protected void onDrawArraysPre() {
        // The base draw calls this after setting its attributes and before glDrawArrays, so this
        // frame uses the matrix fetched at the start of onDraw.
        GLES20.glUniformMatrix4fv(_transformLocation, 1, false, _transform, 0);
    }
}
