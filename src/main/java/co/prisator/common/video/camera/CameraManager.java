/*
 * Wraps the Android Camera API behind one shared instance that picks front and back camera
 * indices, opens and configures the chosen camera, and runs its preview. initCameras finds the
 * indices or restores them from Preferences, and openCamera calls it first if needed. openCamera
 * releases any open camera, opens the current index and fills a CameraDetails cache for that
 * camera from its parameters. It then applies the preview size, NV21 format, focus mode and
 * display orientation. Derived settings are saved in Preferences per camera index so later runs
 * skip detection, and resetCamera clears them.
 */
package co.prisator.common.video.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Pair;

import co.prisator.common.CommonApplication;
import co.prisator.common.errors.CameraUnavailableError;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.VideoQualityProfile;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraManager {
    private final static Logger Log =
            LoggerFactory.getLogger(CameraManager.class);

    /**
     * Created lazily by getInstance; the private constructor leaves that as the only way to obtain
     * a manager.
     */
    private static CameraManager _instance;

    /**
     * Set by initCameras and cleared by resetCamera, so the next openCamera after a reset finds
     * the cameras again.
     */
    private boolean _initted;

    /**
     * The open camera handle, or null when none is held; openCamera replaces it only after
     * releasing the previous one.
     */
    private Camera _camera;

    /**
     * -1 means no camera of that facing was found; the current index stays -1 only when neither
     * facing exists, and then openCamera opens nothing.
     */
    private volatile int _frontCameraIndex = -1;
    private volatile int _backCameraIndex = -1;
    private volatile int _currentCameraIndex = -1;

    /**
     * One details object per facing, created on first open and kept across flips;
     * _currentCameraDetails points at one of them after openCamera and is null before it.
     */
    private CameraDetails _frontCameraDetails;
    private CameraDetails _backCameraDetails;
    private CameraDetails _currentCameraDetails;


    private CameraManager() {
    }

    /**
     * Before any camera is opened this returns 0 and logs a Throwable so the log shows the
     * caller's stack; the other getters below follow the same rule with 0 or false.
     */
    public synchronized float getThumbAspectRatio() {
        if (_currentCameraDetails == null) {
            Log.error("getThumbAspectRatio() called with null camera details", new Throwable("null camera details"));
            return 0.0f;
        }
        return _currentCameraDetails.getThumbAspectRatio();
    }

    public synchronized int getPreviewWidth() {
        if (_currentCameraDetails == null) {
            Log.error("getPreviewWidth() called with null camera details", new Throwable("null camera details"));
            return 0;
        }
        return _currentCameraDetails.getPreviewWidth();
    }

    public synchronized int getPreviewHeight() {
        if (_currentCameraDetails == null) {
            Log.error("getPreviewHeight() called with null camera details", new Throwable("null camera details"));
            return 0;
        }
        return _currentCameraDetails.getPreviewHeight();
    }

    public synchronized int getVideoFPS() {
        if (_currentCameraDetails == null) {
            Log.error("getVideoFPS() called with null camera details", new Throwable("null camera details"));
            return 0;
        }
        return _currentCameraDetails.getVideoFPS();
    }

    public synchronized boolean isFlashAvailable() {
        if (_currentCameraDetails == null) {
            Log.error("isFlashAvailable() called with null camera details", new Throwable("null camera details"));
            return false;
        }
        return _currentCameraDetails.isFlashAvailable();
    }

    /**
     * These index checks are unsynchronized and rely on the index fields being volatile to see
     * current values.
     */
    public boolean hasBackCamera() {
        return (_backCameraIndex != -1);
    }

    public boolean hasFrontCamera() {
        return (_frontCameraIndex != -1);
    }

    public boolean isFlipSupported() {
        return hasBackCamera() && hasFrontCamera();
    }

    public boolean isFrontCameraOpen() {
        return (_currentCameraIndex == _frontCameraIndex);
    }

    /**
     * Returns a fixed 270 for the front camera and 90 otherwise, separate from the display
     * rotation worked out in CameraDetails; before initCameras both indices are -1, so the front
     * branch is taken.
     */
    public int getRotation() {
        return (_currentCameraIndex == _frontCameraIndex) ? 270 : 90;
    }

    /**
     * Torch mode keeps the light on continuously instead of firing per shot; errors from the
     * camera are logged, not thrown, and nothing happens when no camera is open.
     */
    public synchronized void setFlashEnabled(boolean enabled) {
        if (_camera != null) {
            try {
                Camera.Parameters parameters =_camera.getParameters();
                parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                _camera.setParameters(parameters);
            } catch (Throwable t) {
                Log.warn("Failed to enable/disable flash", t);
            }
        }
    }

    // start stop

    public synchronized void openCamera() throws Throwable {
        // Lazy first-time setup lets callers open the camera without calling initCameras
        // themselves.
        if (!_initted) {
            initCameras();
        }

        if (_currentCameraIndex != -1) {
            // open the camera
            releaseCamera();
            // Any previously held camera is stopped and released just above, before this index is
            // opened.
            _camera = Camera.open(_currentCameraIndex);

            // A null handle is turned into CameraUnavailableError so callers see one error type
            // for a failed open.
            if (_camera == null) {
                throw new CameraUnavailableError("camera open failed");
            }

            // check the camera details for the opened camera
            if (isFrontCameraOpen()) {
                if (_frontCameraDetails == null)
                    _frontCameraDetails = new CameraDetails(_currentCameraIndex);

                _currentCameraDetails = _frontCameraDetails;
            } else {
                if (_backCameraDetails == null)
                    _backCameraDetails = new CameraDetails(_currentCameraIndex);

                _currentCameraDetails = _backCameraDetails;
            }

            // get the default camera parameters and init parameters for the opened camera
            Camera.Parameters parameters = _camera.getParameters();

            // init computes values only on the first call for each CameraDetails; later opens of
            // the same camera reuse the cached results.
            _currentCameraDetails.init(parameters);

            parameters.setPreviewSize(
                    _currentCameraDetails.getPreviewWidth(),
                    _currentCameraDetails.getPreviewHeight()
            );

            // NV21 is the format that addCallbackBuffers sizes its buffers for, so the two must
            // change together.
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setRecordingHint(true);

            Log.info("Camera parameters:\n" + parameters.flatten());
            // Size and format are applied here on their own; the focus mode goes in a second
            // setParameters call inside its own try, so a device that rejects it keeps the size
            // and format already set.
            _camera.setParameters(parameters);

            // apply the focus mode
            try {
                String focusMode = _currentCameraDetails.getFocusMode();
                // The focus mode is null when the camera offers neither continuous-video nor auto
                // focus, and then no focus mode is applied.
                if (focusMode != null) {
                    parameters.setFocusMode(focusMode);
                    _camera.setParameters(parameters);
                }
            } catch (Throwable t) {
                Log.warn("Failed attempting to set focus mode", t);
            }

            // rotate camera
            try {
                _camera.setDisplayOrientation(_currentCameraDetails.getDisplayRotation());
            } catch (Throwable t) {
                Log.warn("Failed setting display orientation", t);
            }
        }
    }

    /**
     * The new index is stored before openCamera runs, so openCamera opens the other facing and
     * selects its details; isFlipSupported reports whether both facings exist.
     */
    public synchronized void flipCamera() throws Throwable {
        int cameraIndex;
        if (_currentCameraIndex == _frontCameraIndex) {
            cameraIndex = _backCameraIndex;
        } else {
            cameraIndex = _frontCameraIndex;
        }
        _currentCameraIndex = cameraIndex;

        openCamera();
    }

    /**
     * Stops the preview before releasing and nulls the handle, so later preview, flash and buffer
     * calls become no-ops.
     */
    public synchronized void releaseCamera() {
        stopPreview();

        if (_camera != null) {
            _camera.release();
            _camera = null;
        }
    }

    /**
     * Clears the saved indices and each camera's cached settings so the next openCamera detects
     * everything again; it does not close a camera that is already open.
     */
    public synchronized void resetCamera() {
        Preferences pref = Preferences.getInstance();
        pref.remove("FRONT_CAMERA_INDEX");
        pref.remove("BACK_CAMERA_INDEX");
        pref.remove("CURRENT_CAMERA_INDEX");

        if (_frontCameraDetails != null) {
            _frontCameraDetails.reset();
        }
        if (_backCameraDetails != null) {
            _backCameraDetails.reset();
        }

        _initted = false;
    }

    /**
     * Any running preview is stopped before the texture is swapped, then restarted on the new
     * surface.
     */
    public synchronized void startPreview(SurfaceTexture surfaceTexture) throws Throwable {
        if (_camera != null) {
            stopPreview();
            _camera.setPreviewTexture(surfaceTexture);
            _camera.startPreview();
        }
    }

    public synchronized void stopPreview() {
        if (_camera != null) {
            _camera.stopPreview();
            // Clearing the callback stops frame delivery once the preview has stopped.
            _camera.setPreviewCallback(null);
        }
    }

    // auto-focus

    public void autoFocus(Camera.AutoFocusCallback cb) {
        // The camera is captured under the lock, but the callback below runs after the lock is
        // released, so user code does not run while the manager is held.
        boolean needed, success = true;
        Camera camera;

        synchronized(this) {
            if (_camera == null) {
                return;
            }
            camera = _camera;

            // The flag is false for continuous-video focus, so no autofocus run is started and the
            // callback is told success straight away.
            needed = _currentCameraDetails.isAutoFocusNeeded();
            if (needed) {
                try {
                    _camera.autoFocus(cb);
                } catch (Exception e) {
                    Log.warn("autofocus failed", e);
                    success = false;
                }
            }
        }

        if (!needed || !success) {
            // No autofocus run was started, so report the result to the callback directly.
            cb.onAutoFocus(success, camera);
        }
    }

    // callbacks

    public synchronized void setPreviewCallback(Camera.PreviewCallback cb) {
        // The with-buffer variant delivers frames only into buffers queued through
        // addCallbackBuffers or addCallbackBuffer.
        if (_camera != null) {
            _camera.setPreviewCallbackWithBuffer(cb);
        }
    }

    public synchronized void addCallbackBuffers(int number) {
        if (_camera != null) {
            // Worked size: a 640x480 preview is 307200 pixels, and NV21's 12 bits per pixel gives
            // 307200 * 12 / 8 = 460800 bytes per buffer.
            int bufferSize = _currentCameraDetails.getPreviewWidth() * _currentCameraDetails.getPreviewHeight();
            int numBits = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
            bufferSize = bufferSize * numBits / 8;

            for (int i = 0; i < number; i++) {
                _camera.addCallbackBuffer(new byte[bufferSize]);
            }
        }
    }

    /**
     * Hands a buffer back to the camera's queue after a frame is processed so it can be filled
     * again.
     */
    public synchronized void addCallbackBuffer(byte[] buffer) {
        if (_camera != null) {
            _camera.addCallbackBuffer(buffer);
        }
    }

    // info and state

    public synchronized boolean isInitted() {
        return _initted;
    }

    public synchronized void initCameras() {
        Preferences pref = Preferences.getInstance();
        // Saved indices are used only when all three keys exist; otherwise every camera is
        // enumerated and the result is saved.
        if (pref.contains("FRONT_CAMERA_INDEX") &&
                pref.contains("BACK_CAMERA_INDEX") &&
                pref.contains("CURRENT_CAMERA_INDEX")) {
            _frontCameraIndex = pref.getInteger("FRONT_CAMERA_INDEX");
            _backCameraIndex = pref.getInteger("BACK_CAMERA_INDEX");
            _currentCameraIndex = pref.getInteger("CURRENT_CAMERA_INDEX");
        } else {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);

                // If several cameras share a facing, the last index seen for that facing is kept.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    _frontCameraIndex = i;
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    _backCameraIndex = i;
                }
            }

            // The front camera is preferred as the starting camera, with the back camera used only
            // when there is no front camera.
            if (_frontCameraIndex != -1) {
                _currentCameraIndex = _frontCameraIndex;
            } else if (_backCameraIndex != -1) {
                _currentCameraIndex = _backCameraIndex;
            }

            // Indices are saved even when -1, so a device without a facing is not scanned again on
            // later runs.
            pref.setInteger("FRONT_CAMERA_INDEX", _frontCameraIndex);
            pref.setInteger("BACK_CAMERA_INDEX", _backCameraIndex);
            pref.setInteger("CURRENT_CAMERA_INDEX", _currentCameraIndex);
        }

        _initted = true;
    }

    // singleton

    public synchronized static CameraManager getInstance() {
        // Synchronized on the class, so concurrent first calls create only one manager.
        if (_instance == null) {
            _instance = new CameraManager();
        }
        return _instance;
    }

    /**
     * Holds one camera's derived settings, computed once from its Parameters and saved in
     * Preferences under keys ending in the camera index.
     */
    private class CameraDetails {
        /**
         * Guards init so the detection work runs once per object until reset clears it.
         */
        private boolean _initted = false;

        private volatile float _thumbAspectRatio;
        private volatile int _previewWidth;
        private volatile int _previewHeight;
        private volatile int _videoFPS;
        private volatile boolean _flashAvailable;
        private volatile String _focusMode;
        private volatile boolean _autoFocusNeeded;
        private volatile int _displayRotation;

        /**
         * The camera id, used as the preference key suffix and for Camera.getCameraInfo.
         */
        private int _index;

        public CameraDetails(int index) {
            _index = index;
        }

        public float getThumbAspectRatio() {
            return _thumbAspectRatio;
        }

        public String getFocusMode() {
            return _focusMode;
        }

        public int getPreviewWidth() {
            return _previewWidth;
        }

        public int getPreviewHeight() {
            return _previewHeight;
        }

        public int getVideoFPS() {
            return _videoFPS;
        }

        public int getDisplayRotation() {
            return _displayRotation;
        }

        public boolean isFlashAvailable() {
            return _flashAvailable;
        }

        public boolean isAutoFocusNeeded() {
            return _autoFocusNeeded;
        }

        public synchronized void init(Camera.Parameters parameters) {
            if (!_initted) {
                final VideoQualityProfile qualityProfile = CommonApplication.getEnvironment().getVideoQualityProfile();
                final Pair<Integer, Integer> desiredPreviewDim = CommonApplication.getEnvironment().getTargetPreviewDimensions();

                Preferences pref = Preferences.getInstance();

                // size

                if (pref.contains("CAMERA_PREVIEW_WIDTH_V2" + _index) && pref.contains("CAMERA_PREVIEW_HEIGHT_V2" + _index)) {
                    _previewWidth = pref.getInteger("CAMERA_PREVIEW_WIDTH_V2" + _index);
                    _previewHeight = pref.getInteger("CAMERA_PREVIEW_HEIGHT_V2" + _index);
                } else {
                    List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

                    Pair<Integer, Integer> size = CameraManager.getBestSize(previewSizes, desiredPreviewDim);
                    _previewWidth = size.first;
                    _previewHeight = size.second;

                    Log.trace("Desired preview size: " + desiredPreviewDim.first + "x" + desiredPreviewDim.second);
                    Log.trace("Best supported preview size: " + _previewWidth + "x" + _previewHeight);

                    pref.setInteger("CAMERA_PREVIEW_WIDTH_V2" + _index, _previewWidth);
                    pref.setInteger("CAMERA_PREVIEW_HEIGHT_V2" + _index, _previewHeight);
                }

                // fps (the supported range is scaled by 1000)

                int [] range = new int[2];
                // The camera reports its fps range multiplied by 1000, so the target is scaled the
                // same way for comparison.
                parameters.getPreviewFpsRange(range);

                int targetFPS = qualityProfile.getVideoFrameRate();

                int minFPS = range[0];
                int maxFPS = range[1];

                // Example: target 30 with range [7000, 24000] goes to the second branch, giving
                // _videoFPS 24 and targetFPS 24000; target 10 with range [15000, 30000] goes to
                // the first, giving _videoFPS 10 and targetFPS 15000; target 30 with range [15000,
                // 30000] lands in the last branch and stays 30.
                if (targetFPS * 1000 < minFPS) {
                    _videoFPS = targetFPS;
                    targetFPS = minFPS;
                } else if (targetFPS * 1000 > maxFPS) {
                    targetFPS = maxFPS;
                    _videoFPS = maxFPS / 1000;
                } else {
                    _videoFPS = targetFPS;
                    // targetFPS not modified
                }

                // fps is recomputed on every init rather than read back, and this key is only
                // written here.
                pref.setInteger("CAMERA_VIDEO_FPS_V2" + _index, targetFPS);

                // flash

                if (pref.contains("CAMERA_FLASH_AVAILABLE_V2" + _index)) {
                    _flashAvailable = pref.getBoolean("CAMERA_FLASH_AVAILABLE_V2" + _index);
                } else {
                    _flashAvailable = false;

                    // The front camera is always reported as flash-capable; other cameras count as
                    // flash-capable only if their supported modes include FLASH_MODE_ON.
                    if (CameraManager.this.isFrontCameraOpen()) {
                        _flashAvailable = true;
                    } else  {
                        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                        // Camera.Parameters returns null for flash modes on cameras without a
                        // flash, which leaves the flag false.
                        if (supportedFlashModes != null) {
                            for (String mode : supportedFlashModes) {
                                if (mode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                                    _flashAvailable = true;
                                    break;
                                }
                            }
                        }
                    }

                    pref.setBoolean("CAMERA_FLASH_AVAILABLE_V2" + _index, _flashAvailable);
                }

                // focus

                if (pref.contains("CAMERA_FOCUS_MODE_V2" + _index) && pref.contains("CAMERA_AUTOFOCUS_NEEDED_V2" + _index)) {
                    _focusMode = pref.getString("CAMERA_FOCUS_MODE_V2" + _index);
                    _autoFocusNeeded = pref.getBoolean("CAMERA_AUTOFOCUS_NEEDED_V2" + _index);
                } else {
                    // If neither mode below is offered, _focusMode stays null and _autoFocusNeeded
                    // false, and openCamera then leaves the focus mode untouched.
                    List<String> focusModes = parameters.getSupportedFocusModes();

                    // Continuous video focus is preferred because it needs no explicit autoFocus
                    // calls; single auto focus is the fallback and sets the flag that autoFocus
                    // checks.
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        Log.trace("Setting camera to continuous auto-focus");
                        _focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                        _autoFocusNeeded = false;
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        Log.trace("Setting camera to single auto-focus");
                        _focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                        _autoFocusNeeded = true;
                    }

                    pref.setString("CAMERA_FOCUS_MODE_V2" + _index, _focusMode);
                    pref.setBoolean("CAMERA_AUTOFOCUS_NEEDED_V2" + _index, _autoFocusNeeded);
                }

                // aspect ratio

                if (pref.contains("CAMERA_THUMB_ASPECT_RATIO_V2" + _index)) {
                    _thumbAspectRatio = pref.getFloat("CAMERA_THUMB_ASPECT_RATIO_V2" + _index);
                } else {
                    // Use what the camera tells us is native
                    Camera.Size size = parameters.getJpegThumbnailSize();
                    // Converting to float before dividing avoids integer division; for example
                    // 512x384 gives about 1.333 instead of 1.
                    float w = size.width;
                    float h = size.height;
                    _thumbAspectRatio = w / h;

                    pref.setFloat("CAMERA_THUMB_ASPECT_RATIO_V2" + _index, _thumbAspectRatio);
                }

                // The Nexus 6 uses the orientation reported by the camera itself

                if (Build.MANUFACTURER.equals("motorola") && Build.MODEL.equals("Nexus 6")) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(_index, info);
                    _displayRotation = info.orientation;

                    if (_index == CameraManager.this._frontCameraIndex) {
                        // mirror the rotation for the front camera
                        _displayRotation = (360 - _displayRotation) % 360;
                    }
                } else {
                    _displayRotation = 90;
                }

                _initted = true;
            }
        }

        /**
         * Only the flag and saved keys are cleared; the fields keep their old values until the
         * next init overwrites them.
         */
        public synchronized void reset() {
            _initted = false;

            Preferences pref = Preferences.getInstance();
            pref.remove("CAMERA_PREVIEW_WIDTH_V2" + _index);
            pref.remove("CAMERA_PREVIEW_HEIGHT_V2" + _index);

            pref.remove("CAMERA_VIDEO_FPS_V2" + _index);
            pref.remove("CAMERA_FLASH_AVAILABLE_V2" + _index);

            pref.remove("CAMERA_FOCUS_MODE_V2" + _index);
            pref.remove("CAMERA_AUTOFOCUS_NEEDED_V2" + _index);

            pref.remove("CAMERA_THUMB_ASPECT_RATIO_V2" + _index);
        }
    }

    // Picks the supported size whose area is closest to the desired one
    private static Pair<Integer, Integer> getBestSize(List<Camera.Size> supportedSizes, Pair<Integer, Integer> desiredSize) {
        // Because the comparison is strictly less-than, the earlier size wins a tie. Example:
        // desired 1280x720 (921600 px) against 1920x1080 (diff 1152000) and 960x720 (diff 230400)
        // picks 960x720.
        Camera.Size bestSize = null;
        if (supportedSizes != null) {
            float bestDiff = Float.MAX_VALUE;
            float desiredArea = desiredSize.first * desiredSize.second;
            for (Camera.Size size : supportedSizes) {
                float currentDiff = Math.abs(size.width * size.height - desiredArea);
                if (currentDiff < bestDiff) {
                    bestDiff = currentDiff;
                    bestSize = size;
                }
            }
        }

        // The preview width is checked against the display's y and the height against its x, so a
        // size reaching either display dimension is replaced by 640x480.
        Point displaySize = CommonApplication.getInstance().getDisplaySize();

        if (bestSize == null) {
            Log.warn("No preview sizes found, using: 640 480");
            // 640x480 is also the answer when the camera reports no sizes at all.
            return new Pair<Integer, Integer>(640, 480);
        } else if (bestSize.width >= displaySize.y || bestSize.height >= displaySize.x) {
            Log.warn("Best preview size >= screen size, using: 640 480");
            return new Pair<Integer, Integer>(640, 480);
        }

        Log.trace("Best preview found: " + bestSize.width + " " + bestSize.height);
        return new Pair<Integer, Integer>(bestSize.width, bestSize.height);
    }
}
