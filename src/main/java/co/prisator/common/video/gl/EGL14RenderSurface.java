/*
 * Sets up EGL on the default display with an RGB888, OpenGL ES 2 config marked recordable, and a
 * context that shares objects with the one passed in. makeCurrent binds that context to a window
 * surface on the calling thread. swapBuffers hands each drawn frame to the surface with a
 * timestamp. releaseSurface and release tear down the surface and then the context. The surface
 * methods are synchronized on the instance, so they don't interleave across threads.
 */
package co.prisator.common.video.gl;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL14 context that shares the textures of the given context, made on that context's thread,
 * and the window surface it draws into (an encoder's input surface), made and used on another
 * thread.
 */
@TargetApi(18)
public class EGL14RenderSurface {
    /**
     * The EGL_RECORDABLE_ANDROID attribute, which asks for a config whose surfaces a video
     * encoder's input surface can accept.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private final EGLDisplay _display;
    private final EGLConfig _config;
    private final EGLContext _context;
    /**
     * Starts as EGL_NO_SURFACE, so releaseSurface and release leave the surface alone before the
     * first makeCurrent.
     */
    private EGLSurface _surface = EGL14.EGL_NO_SURFACE;

    public EGL14RenderSurface(EGLContext sharedContext) {
        _display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(_display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
        }
        int[] configAttribs = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first matching config is asked for, and a config count of 0 fails the same way
        // as a false return.
        if (!EGL14.eglChooseConfig(_display, configAttribs, 0, configs, 0, 1, numConfigs, 0) ||
            numConfigs[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed: " + EGL14.eglGetError());
        }
        _config = configs[0];
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        _context = EGL14.eglCreateContext(_display, _config, sharedContext, contextAttribs, 0);
        if (_context == null || _context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + EGL14.eglGetError());
        }
    }

    /**
     * Draws of the calling thread go to surface from now on.
     */
    public synchronized void makeCurrent(Surface surface) {
        // Only one window surface is held, so a second makeCurrent destroys the previous surface
        // before making the new one.
        releaseSurface();
        _surface = EGL14.eglCreateWindowSurface(_display, _config, surface,
            new int[] {EGL14.EGL_NONE}, 0);
        if (_surface == null || _surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: " + EGL14.eglGetError());
        }
        EGL14.eglMakeCurrent(_display, _surface, _surface, _context);
    }

    /**
     * Hands the frame drawn since the last call to the surface, stamped with the time given.
     */
    public synchronized void swapBuffers(long presentationTimeNs) {
        // The time is in nanoseconds; SurfaceEncoder multiplies its microsecond times by 1000
        // before calling.
        EGLExt.eglPresentationTimeANDROID(_display, _surface, presentationTimeNs);
        EGL14.eglSwapBuffers(_display, _surface);
    }

    public synchronized void releaseSurface() {
        if (_surface != EGL14.EGL_NO_SURFACE) {
            // Unbinds only when this context is current on the calling thread, and leaves another
            // thread's context alone.
            if (_context.equals(EGL14.eglGetCurrentContext())) {
                EGL14.eglMakeCurrent(_display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            }
            EGL14.eglDestroySurface(_display, _surface);
            _surface = EGL14.EGL_NO_SURFACE;
        }
    }

    public synchronized void release() {
        releaseSurface();
        EGL14.eglDestroyContext(_display, _context);
    }
}
