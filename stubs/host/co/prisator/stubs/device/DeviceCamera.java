/*
 * Stand-in device for Robolectric: the cameras. A real camera can't be had here, so this shadow of
 * android.hardware.Camera (registered in robolectric.properties) gives a back camera (id 0) and a
 * front one (id 1) whose preview, from startPreview to stopPreview or release, makes 30 frames a
 * second of a plain test pattern, a luma ramp that moves from frame to frame, in NV21 at the
 * preview size set. Each frame goes to the preview callback on the main looper (into a queued
 * buffer for setPreviewCallbackWithBuffer, dropped when none is queued) and is reported to the
 * preview SurfaceTexture's OnFrameAvailableListener. Parameters are kept as set, so the torch
 * (flash mode) reads back. While {@link #held}, opening a camera fails. It renders nothing.
 */
package co.prisator.stubs.device;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static final int FRAME_MS = 1000 / 30;

    @RealObject
    private Camera _camera;
    private SurfaceTexture _texture;
    private Camera.PreviewCallback _callback;
    private boolean _withBuffer;
    private final ArrayDeque<byte[]> _buffers = new ArrayDeque<>();
    private Thread _frames;
    private boolean _configured;

    /** Set while another app holds the cameras: opening one then fails, as it does on Android. */
    public static volatile boolean held;

    /** The preview fps range (scaled by 1000) that cameras opened from now on report. */
    public static volatile String fpsRange = "10000,30000";

    @Implementation
    protected static Camera open(int cameraId) {
        if (held) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int id, Camera.CameraInfo info) {
        info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = id == 0 ? 90 : 270;
    }

    /**
     * Robolectric's defaults, plus the sizes, fps range, focus modes and flash modes of this device
     * (the front camera has no flash).
     */
    @Override
    @Implementation
    protected synchronized Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!_configured) {
            _configured = true;
            boolean back = getLastOpenedCameraId() == 0;
            parameters.set("preview-size-values", "1280x720,640x480,320x240");
            parameters.set("preview-fps-range", fpsRange);
            parameters.set("jpeg-thumbnail-size-values", "320x240,0x0");
            parameters.set("jpeg-thumbnail-width", 320);
            parameters.set("jpeg-thumbnail-height", 240);
            parameters.set("focus-mode-values", back ? "auto,continuous-video" : "fixed");
            parameters.set("focus-mode", back ? "auto" : "fixed");
            if (back) {
                parameters.set("flash-mode-values", "off,on,auto,torch");
                parameters.set("flash-mode", "off");
            } else {
                parameters.remove("flash-mode-values");
                parameters.remove("flash-mode");
            }
        }
        return parameters;
    }

    @Implementation
    protected synchronized void setPreviewTexture(SurfaceTexture texture) {
        _texture = texture;
    }

    @Override
    @Implementation
    protected synchronized void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        setCallback(callback, false);
    }

    @Override
    @Implementation
    protected synchronized void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        setCallback(callback, true);
    }

    @Override
    @Implementation
    protected synchronized void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        _buffers.add(buffer);
    }

    /**
     * Frames are timed by a thread of their own, which ends with the preview or with the test that
     * started it.
     */
    @Override
    @Implementation
    protected synchronized void startPreview() {
        super.startPreview();
        if (_frames != null) {
            return;
        }
        final Application application = RuntimeEnvironment.getApplication();
        final Handler main = new Handler(Looper.getMainLooper());
        _frames = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int n = 0; isRunning(Thread.currentThread(), application); n++) {
                    final int frame = n;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(frame);
                        }
                    });
                    frameAvailable();
                    try {
                        Thread.sleep(FRAME_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "Stand-in camera " + getLastOpenedCameraId());
        _frames.setDaemon(true);
        _frames.start();
    }

    @Override
    @Implementation
    protected synchronized void stopPreview() {
        super.stopPreview();
        _frames = null;
    }

    @Override
    @Implementation
    protected synchronized void release() {
        stopPreview();
        super.release();
    }

    private void setCallback(Camera.PreviewCallback callback, boolean withBuffer) {
        _callback = callback;
        _withBuffer = withBuffer;
        if (callback == null) {
            _buffers.clear();
        }
    }

    private synchronized boolean isRunning(Thread thread, Application application) {
        return _frames == thread && RuntimeEnvironment.getApplication() == application;
    }

    private void frameAvailable() {
        SurfaceTexture texture;
        synchronized (this) {
            texture = _texture;
        }
        if (texture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    private void deliver(int frame) {
        Camera.PreviewCallback callback;
        byte[] data;
        synchronized (this) {
            callback = _callback;
            if (_frames == null || callback == null) {
                return;
            }
            Camera.Size size = getParameters().getPreviewSize();
            int length = size.width * size.height * 3 / 2;
            data = _withBuffer ? _buffers.poll() : new byte[length];
            if (data == null || data.length < length) {
                return;
            }
            paint(data, size.width, size.height, frame);
        }
        callback.onPreviewFrame(data, _camera);
    }

    /**
     * A luma ramp along the diagonal that moves 4 steps a frame, over grey chroma.
     */
    private static void paint(byte[] data, int width, int height, int frame) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[y * width + x] = (byte) (x + y + 4 * frame);
            }
        }
        Arrays.fill(data, width * height, width * height * 3 / 2, (byte) 128);
    }
}
