/*
 * Runs a Renderer on its own thread against an EGL window surface built over this TextureView's
 * SurfaceTexture. Calls from the UI thread, such as setRenderer, onPause, onResume, requestRender
 * and the surface-texture events, only change flags under _lock and notify. The GL thread, in
 * guardedRun, waits on _lock until it has work and copies the flags. Outside the lock it then
 * creates EGL if needed, reports size changes, draws and swaps, or tears EGL down.
 * onSurfaceTextureDestroyed and onDetachedFromWindow block until the thread has released EGL or
 * ended.
 */
package co.prisator.common.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TextureView that renders on its own GL thread, as GLSurfaceView does. The EGL context and
 * window surface are made when the view's SurfaceTexture is available and the view is resumed;
 * they are released, after Renderer.onSurfaceDestroyed, when that SurfaceTexture goes away or
 * the view pauses without preserving its context. All state below is guarded by _lock.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final Logger Log = LoggerFactory.getLogger(GLTextureView.class);
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;
    /**
     * EGL attribute key for the requested client API version, which EGL10 does not declare.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);
        void onSurfaceChanged(GL10 gl, int width, int height);
        void onDrawFrame(GL10 gl);
        void onSurfaceDestroyed(GL10 gl);
    }

    private final Object _lock = new Object();
    private int _clientVersion;
    private boolean _depth;
    private boolean _preserveEGLContextOnPause;
    /**
     * In continuous mode the GL loop draws on every pass. In when-dirty mode it waits for
     * requestRender, a resize, a new surface or onResume.
     */
    private int _renderMode = RENDERMODE_CONTINUOUSLY;
    private Renderer _renderer;
    private Thread _thread;
    private boolean _exit;
    private boolean _paused;
    private boolean _renderRequested;
    /**
     * The GL thread resets this flag and _renderRequested each time it wakes to draw, so several
     * requests made between passes produce one frame.
     */
    private boolean _sizeChanged;
    private SurfaceTexture _surfaceTexture;
    private int _width;
    private int _height;

    // Written on the GL thread only
    private EGL10 _egl;
    private GL10 _gl;
    private EGLSurface _eglSurface;
    /**
     * Volatile so that threads other than the GL thread see the latest EGL objects, both through
     * the getters and in the destroy wait loop, even though the GL thread writes them outside
     * _lock.
     */
    private volatile EGLDisplay _eglDisplay;
    private volatile EGLConfig _eglConfig;
    private volatile EGLContext _eglContext;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        _clientVersion = version;
    }

    /**
     * Chooses an RGB888 config, with a 16 bit depth buffer if needDepth is set.
     */
    public void setEGLConfigChooser(boolean needDepth) {
        _depth = needDepth;
    }

    /**
     * Starts the GL thread on the first call; later calls only replace the renderer.
     */
    public void setRenderer(Renderer renderer) {
        synchronized (_lock) {
            _renderer = renderer;
            // startThread creates a thread only when _thread is null, so a second call never
            // starts a second thread.
            startThread();
        }
    }

    public void setRenderMode(int renderMode) {
        synchronized (_lock) {
            _renderMode = renderMode;
            _lock.notifyAll();
        }
    }

    public void setPreserveEGLContextOnPause(boolean preserve) {
        synchronized (_lock) {
            _preserveEGLContextOnPause = preserve;
        }
    }

    public void requestRender() {
        synchronized (_lock) {
            _renderRequested = true;
            _lock.notifyAll();
        }
    }

    public void onResume() {
        synchronized (_lock) {
            _paused = false;
            // Forces one frame after resuming, even in when-dirty mode.
            _renderRequested = true;
            _lock.notifyAll();
        }
    }

    public void onPause() {
        synchronized (_lock) {
            _paused = true;
            // The GL thread decides from _preserveEGLContextOnPause whether the context survives
            // the pause.
            _lock.notifyAll();
        }
    }

    public EGLContext getEGLContext() {
        return _eglContext;
    }

    public EGLDisplay getEGLDisplay() {
        return _eglDisplay;
    }

    public EGLConfig getEGLConfig() {
        return _eglConfig;
    }

    /**
     * Makes this view's surface and context current again. Only valid on the GL thread.
     */
    public void makeCurrent() {
        _egl.eglMakeCurrent(_eglDisplay, _eglSurface, _eglSurface, _eglContext);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (_lock) {
            _surfaceTexture = surface;
            // Reuses the size handler, so a new surface also counts as a size change and wakes the
            // GL thread; Java monitors are reentrant, so the nested synchronized block does not
            // deadlock.
            onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (_lock) {
            _width = width;
            _height = height;
            // Makes the GL thread call onSurfaceChanged before its next frame, even when it keeps
            // the same context.
            _sizeChanged = true;
            _lock.notifyAll();
        }
    }

    /**
     * Waits until the GL thread has released its EGL surface, so the SurfaceTexture can go.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (_lock) {
            _surfaceTexture = null;
            // Wakes the GL thread so that it sees the null surface and tears down.
            _lock.notifyAll();
            // Waits for the notify that follows destroyEGL. It stops when the context is gone or
            // the thread has died, or early if this thread is interrupted.
            while (_eglContext != null && _thread != null && _thread.isAlive()) {
                try {
                    _lock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (_lock) {
            if (_renderer != null) {
                // Restarts rendering after a detach, which ended the previous thread and cleared
                // _thread.
                startThread();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Thread thread;
        synchronized (_lock) {
            thread = _thread;
            // Clearing _thread here lets a later attach start a fresh thread while this one is
            // still finishing.
            _thread = null;
            _exit = true;
            _lock.notifyAll();
        }
        if (thread != null) {
            try {
                // Joined outside _lock, since the exiting thread needs the lock to leave its wait
                // and to notify.
                thread.join();
            } catch (InterruptedException e) {
                Log.warn("Interrupted waiting for the GL thread");
            }
        }
        super.onDetachedFromWindow();
    }

    private void startThread() {
        if (_thread == null) {
            _exit = false;
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        guardedRun();
                    } catch (InterruptedException e) {
                        // Done.
                    } finally {
                        // Runs however the loop ends, including an exception from the renderer, so
                        // EGL is released on the GL thread. The notify then wakes
                        // onSurfaceTextureDestroyed.
                        destroyEGL();
                        synchronized (_lock) {
                            _lock.notifyAll();
                        }
                    }
                }
            }, "GLThread");
            _thread.start();
        }
    }

    private void guardedRun() throws InterruptedException {
        while (true) {
            boolean teardown;
            boolean sizeChanged;
            int width;
            int height;
            SurfaceTexture surface;
            Renderer renderer;
            synchronized (_lock) {
                while (true) {
                    if (_exit) {
                        return;
                    }
                    // Teardown is needed when a context exists and either the surface is gone or
                    // the view is paused without preserving the context. Example: paused, with
                    // preserve false and a live context, gives true, so the loop breaks and
                    // destroyEGL runs; with preserve true the thread just waits.
                    teardown = _eglContext != null &&
                        (_surfaceTexture == null || (_paused && !_preserveEGLContextOnPause));
                    // Otherwise the thread works only when it has a surface and is not paused, and
                    // then only if a context must be made, the size changed, a render was
                    // requested, or the mode is continuous. While resumed with a surface,
                    // continuous mode therefore never waits here.
                    if (teardown || (_surfaceTexture != null && !_paused &&
                        (_eglContext == null || _sizeChanged || _renderRequested ||
                            _renderMode == RENDERMODE_CONTINUOUSLY))) {
                        break;
                    }
                    _lock.wait();
                }
                // Flags are copied and cleared under the lock, so requests that arrive while
                // drawing are kept for the next pass.
                sizeChanged = _sizeChanged;
                _sizeChanged = false;
                _renderRequested = false;
                width = _width;
                height = _height;
                surface = _surfaceTexture;
                renderer = _renderer;
            }
            if (teardown) {
                destroyEGL();
                synchronized (_lock) {
                    // Wakes onSurfaceTextureDestroyed, which waits for _eglContext to become null.
                    _lock.notifyAll();
                }
                continue;
            }
            if (_eglContext == null) {
                createEGL(surface);
                renderer.onSurfaceCreated(_gl, _eglConfig);
                // A new context always needs the current size, even when no size change was
                // pending.
                sizeChanged = true;
            }
            if (sizeChanged) {
                renderer.onSurfaceChanged(_gl, width, height);
            }
            renderer.onDrawFrame(_gl);
            // Each swap posts the finished frame to the TextureView's SurfaceTexture.
            _egl.eglSwapBuffers(_eglDisplay, _eglSurface);
        }
    }

    private void createEGL(SurfaceTexture surface) {
        _egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = _egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The major and minor version numbers are not needed, so they go into a scratch array.
        _egl.eglInitialize(display, new int[2]);
        int[] configAttribs = {
            EGL10.EGL_RED_SIZE, 8,
            EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_DEPTH_SIZE, _depth ? 16 : 0,
            EGL10.EGL_RENDERABLE_TYPE, _clientVersion == 2 ? EGL_OPENGL_ES2_BIT : 1,
            EGL10.EGL_NONE
        };
        // Only the first matching config is asked for and used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!_egl.eglChooseConfig(display, configAttribs, configs, 1, numConfigs) ||
            numConfigs[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed: " + _egl.eglGetError());
        }
        int[] contextAttribs = {EGL_CONTEXT_CLIENT_VERSION, _clientVersion, EGL10.EGL_NONE};
        EGLContext context = _egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
            _clientVersion != 0 ? contextAttribs : null);
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + _egl.eglGetError());
        }
        _eglSurface = _egl.eglCreateWindowSurface(display, configs[0], surface, null);
        if (_eglSurface == null || _eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: " + _egl.eglGetError());
        }
        // The fields are set only after every step above has succeeded. Until then, the getters
        // and the destroy wait loop still see no context.
        _eglDisplay = display;
        _eglConfig = configs[0];
        _eglContext = context;
        makeCurrent();
        // The GL10 wrapper from the new context, passed to every renderer callback.
        _gl = (GL10) context.getGL();
    }

    /**
     * Lets the renderer free its GL objects while the context is still current, then releases the
     * surface and the context.
     */
    private void destroyEGL() {
        // A second call, such as the thread's finally block after a teardown, does nothing.
        if (_eglContext == null) {
            return;
        }
        try {
            _renderer.onSurfaceDestroyed(_gl);
        } finally {
            // Runs even if onSurfaceDestroyed throws, so the context is unbound before the surface
            // and the context are destroyed.
            _egl.eglMakeCurrent(_eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);
            _egl.eglDestroySurface(_eglDisplay, _eglSurface);
            _egl.eglDestroyContext(_eglDisplay, _eglContext);
            _eglSurface = null;
            // guardedRun and the destroy wait loop both test for a null _eglContext.
            _eglContext = null;
        }
    }
}
