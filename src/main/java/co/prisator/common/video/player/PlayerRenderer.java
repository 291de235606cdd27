/*
 * Drives an on-demand GLTextureView by queuing render tasks from callers and running them on the
 * GL thread. requestRender appends a task and wakes the view, and onDrawFrame then runs every
 * queued task in order. It keeps the last task it ran so renderLast can queue it again. The
 * surface size is recorded for getBackingWidth and getBackingHeight, and configure stores the
 * settings that getProjectionMatrix reads. Subclasses supply the three abstract surface hooks,
 * which the Renderer callbacks call after this class has done its own work.
 */
package co.prisator.common.video.player;

import android.opengl.GLES20;
import android.opengl.Matrix;

import co.prisator.common.views.GLTextureView;
import co.prisator.hbmx.GLViewIntf;
import co.prisator.hbmx.RunnableIntf;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoUtilsIntf;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PlayerRenderer extends GLViewIntf implements GLTextureView.Renderer {

    private static final Logger Log = LoggerFactory.getLogger(PlayerRenderer.class);

    private final GLTextureView _textureView;
    /**
     * Callers fill this queue and the GL thread drains it, so every access is synchronized on the
     * list itself.
     */
    private final LinkedList<RunnableIntf> _pendingFrames;

    private int _surfaceWidth;
    private int _surfaceHeight;
    /**
     * This is cleared when the surface is destroyed, so renderLast does nothing until a new frame
     * has been drawn.
     */
    private RunnableIntf _lastFrame;

    /**
     * The field is volatile, so settings written by configure on one thread are seen by
     * getProjectionMatrix on another.
     */
    private volatile VideoSettings _settings;

    public PlayerRenderer(GLTextureView textureView) {
        _textureView = textureView;
        _pendingFrames = new LinkedList<RunnableIntf>();

        _textureView.setEGLContextClientVersion(2);
        _textureView.setEGLConfigChooser(false);
        _textureView.setRenderer(this);
        // Render only when requested
        _textureView.setRenderMode(GLTextureView.RENDERMODE_WHEN_DIRTY);

        _textureView.setPreserveEGLContextOnPause(true);
    }

    /**
     * This does nothing before the first drawn frame and after onSurfaceDestroyed.
     */
    public void renderLast() {
        if (_lastFrame != null) {
            requestRender(_lastFrame);
        }
    }

    @Override
    public co.prisator.hbmx.Error configure(VideoSettings settings) {
        _settings = settings;
        synchronized(_pendingFrames) {
            // Tasks queued under the old settings are dropped rather than run with the new ones.
            _pendingFrames.clear();
        }

        // This returns null in every case.
        return null;
    }

    @Override
    public void requestRender(RunnableIntf renderTask) {
        synchronized(_pendingFrames) {
            _pendingFrames.addLast(renderTask);
        }

        // The view renders only when dirty, so without this call the queued task would wait until
        // some other render request.
        _textureView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        _surfaceHeight = height;
        _surfaceWidth = width;

        GLES20.glViewport(0, 0, width, height);

        onSurfaceChanged();
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        _lastFrame = null;
        synchronized(_pendingFrames) {
            _pendingFrames.clear();
        }

        onSurfaceDestroyed();
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        synchronized(_pendingFrames) {
            // The lock is held for the whole drain, so a requestRender call made meanwhile blocks
            // until every queued task has run. Several tasks queued between two draws all run in
            // this single frame.
            while (!_pendingFrames.isEmpty()) {
                RunnableIntf frame = _pendingFrames.removeFirst();
                frame.run();
                _lastFrame = frame;
            }
        }
    }

    @Override
    public ArrayList<Double> getProjectionMatrix() {
        float[] projectionMatrix = new float[16];
        Matrix.setIdentityM(projectionMatrix, 0);
        // Matrix.setRotateM fills the whole array with a rotation about the negative z axis by the
        // settings' rotation in degrees. configure must have run first, because _settings is read
        // here.
        Matrix.setRotateM(projectionMatrix, 0, VideoUtilsIntf.convertToRotationDegrees(_settings.getRotation()), 0, 0, -1);

        ArrayList<Double> matrixList = new ArrayList<Double>();

        // This flattens the 16 floats in android.opengl.Matrix's column-major order into doubles.
        for (int i = 0; i < 16; i++) {
            matrixList.add((double) projectionMatrix[i]);
        }

        return matrixList;
    }

    @Override
    public int getBackingHeight() {
        return _surfaceHeight;
    }

    @Override
    public int getBackingWidth() {
        return _surfaceWidth;
    }

    @Override
    public boolean isViewModeFit() {
        return false;
    }

    /**
     * This runs from the Renderer callback of the same name.
     */
    public abstract void onSurfaceCreated();
    /**
     * By the time this runs, the viewport and the backing size already hold the new dimensions.
     */
    public abstract void onSurfaceChanged();
    /**
     * By the time this runs, the pending queue and the last frame have already been cleared.
     */
    public abstract void onSurfaceDestroyed();
}
