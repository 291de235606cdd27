package co.prisator.common.video.gl;

import android.graphics.SurfaceTexture;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An EGL10 window surface on another view's SurfaceTexture, drawn with a shared context, so a
 * second view can show textures of the first.
 */
public class EGL10RenderTarget {
    private final EGL10 _egl;
    private final EGLContext _context;
    private final EGLDisplay _display;
    private final EGLSurface _surface;

    public EGL10RenderTarget(EGLContext context, EGLDisplay display, EGLConfig config,
                             SurfaceTexture surfaceTexture) {
        _egl = (EGL10) EGLContext.getEGL();
        _context = context;
        _display = display;
        _surface = _egl.eglCreateWindowSurface(display, config, surfaceTexture, null);
    }

    public void makeCurrent() {
        _egl.eglMakeCurrent(_display, _surface, _surface, _context);
    }

    public void swapBuffers() {
        _egl.eglSwapBuffers(_display, _surface);
    }
}
