/*
 * Stand-in device for Robolectric: the GPU as EGL10 reaches it. Robolectric loads
 * javax.microedition.khronos.egl outside its sandbox and uninstrumented, so no shadow reaches the
 * EGLImpl that EGLContext.getEGL() makes, and android-all's EGLImpl is all native. This class
 * takes its place: it comes ahead of android-all on the test class path. It answers EGL10 with
 * plain objects: one display, the config asked for, contexts and window or pbuffer surfaces that
 * are only handles, and a current display, surface and context per thread. Its contexts are the
 * EGLContextImpl here. It renders nothing.
 */
package com.google.android.gles_jni;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private static final AtomicLong HANDLES = new AtomicLong(1);
    /** Display, draw surface, read surface and context current on each thread. */
    private static final ThreadLocal<Object[]> CURRENT = new ThreadLocal<Object[]>() {
        @Override
        protected Object[] initialValue() {
            return new Object[] {EGL_NO_DISPLAY, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT};
        }
    };

    /** A config that has the attributes it was chosen with. */
    private static final class Config extends EGLConfig {
        final Map<Integer, Integer> attributes = new HashMap<>();
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size,
                                   int[] count) {
        Config config = new Config();
        for (int i = 0; attributes != null && i + 1 < attributes.length && attributes[i] != EGL_NONE; i += 2) {
            config.attributes.put(attributes[i], attributes[i + 1]);
        }
        if (configs != null && size > 0) {
            configs[0] = config;
        }
        if (count != null) {
            count[0] = 1;
        }
        return true;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(display, null, configs, size, count);
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        Integer asked = ((Config) config).attributes.get(attribute);
        value[0] = asked != null ? asked : 0;
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
                                       int[] attributes) {
        return new EGLContextImpl(HANDLES.getAndIncrement());
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                             int[] attributes) {
        return new EGLSurfaceImpl(HANDLES.getAndIncrement());
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
        return new EGLSurfaceImpl(HANDLES.getAndIncrement());
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap,
                                             int[] attributes) {
        return new EGLSurfaceImpl(HANDLES.getAndIncrement());
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        CURRENT.set(new Object[] {display, draw, read, context});
        return true;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return (EGLDisplay) CURRENT.get()[0];
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readDraw) {
        return (EGLSurface) CURRENT.get()[readDraw == EGL_READ ? 2 : 1];
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return (EGLContext) CURRENT.get()[3];
    }

    @Override
    public boolean eglReleaseThread() {
        CURRENT.remove();
        return true;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return true;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return true;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }

    @Override
    public int eglGetError() {
        return EGL_SUCCESS;
    }
}
