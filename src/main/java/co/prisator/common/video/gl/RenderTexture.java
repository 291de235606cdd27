/*
 * Creates one external OES texture with linear filtering and edge clamping, and wraps it in a
 * SurfaceTexture that a producer such as a camera can stream frames into. The texture id and the
 * SurfaceTexture are handed out separately, and release frees both together. Construction and
 * release issue GLES20 calls, so both need a current GL context.
 */
package co.prisator.common.video.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * An external OES texture and the SurfaceTexture that streams into it, such as the camera
 * preview. Made and released on the GL thread.
 */
public class RenderTexture {
    private final int _textureID;
    private final SurfaceTexture _surfaceTexture;

    public RenderTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        _textureID = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _textureID);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbinds the texture so later work in the same context does not inherit this binding.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        _surfaceTexture = new SurfaceTexture(_textureID);
    }

    public SurfaceTexture getSurfaceTexture() {
        return _surfaceTexture;
    }

    public int getTextureID() {
        return _textureID;
    }

    public void release() {
        // Releases the stream first, then deletes the texture it writes into.
        _surfaceTexture.release();
        GPUImageUtils.destroyTexture(_textureID);
    }
}
