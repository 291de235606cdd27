/*
 * Turns camera preview frames into encoder input. The camera's preview callback stamps each buffer
 * with a presentation time from the recording session and appends it to _pendingFrames under the
 * session's run lock. encodeFrame waits on that same lock for the oldest frame and applies the
 * rotation filter. It then converts NV21 to the encoder's color format, queues the result to the
 * encoder and hands the buffer back to the camera. createVideoEncoder must run before
 * preEncoderLoop and encodeFrame, because those read the encoder and format it stores.
 * prepareForCamera swaps the preview callback and, mid-recording, waits until the queue drains.
 */
package co.prisator.common.video.recorder;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.MediaFormat;

import co.prisator.common.CommonApplication;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.codec.Codec;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.common.video.codec.CodecOption;
import co.prisator.common.video.codec.ImageFormatConverter;
import co.prisator.common.video.codec.SoftwareVideoEncoder;
import co.prisator.hbmx.FlipType;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.RotationFilterIntf;
import co.prisator.hbmx.VideoSettings;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class CallbackFrameSource implements FrameSource {

    /**
     * This holds the camera's own callback buffer, which is returned to the camera after encoding.
     * frameCount starts at 1 for the first stamped frame.
     */
    private static class VideoFrame {
        public byte[] data;
        public long pts;
        public int frameCount;
    }

    private static final Logger Log = LoggerFactory.getLogger(CallbackFrameSource.class);
    private ImageFormatConverter _formatConverter;
    /**
     * These fields are volatile because prepareForCamera sets them on another thread while
     * encodeFrame reads them.
     */
    private volatile RotationFilterIntf _rotationFilter;
    private volatile boolean _configuredForFrontCamera;
    private volatile boolean _configureFilterOnNextFrame;
    private boolean _forceSoftwareEncoder;
    /**
     * The queue is guarded by _runLock, and both producer and consumer wait and notify on that
     * lock.
     */
    private LinkedList<VideoFrame> _pendingFrames;
    private final Object _runLock;
    private RecordingSession _recorder;
    private Codec _videoEncoder;
    private MediaFormat _videoFormat;
    /**
     * The count rises for every frame that receives a timestamp, including frames dropped because
     * the callback was closed.
     */
    private volatile int _frameCount;
    private PreviewCallback _previewCallback;

    public CallbackFrameSource(RecordingSession recorder, boolean forceSoftwareEncoder) {
        _forceSoftwareEncoder = forceSoftwareEncoder;
        _formatConverter = new ImageFormatConverter();
        _pendingFrames = new LinkedList<VideoFrame>();
        _recorder = recorder;
        _runLock = recorder.getRunLock();
    }

    @Override
    public void prepareForCamera() {
        final CameraManager cameraManager = CameraManager.getInstance();

        // Mid-recording, the old callback is closed under the lock, so no new frame enters the
        // queue. This thread then waits until encodeFrame has removed every queued frame. An
        // interrupt ends the wait early.
        if (_recorder.isRecording()) {
            synchronized (_runLock) {
                // stop queueing new frames and wait until the pending ones are encoded
                _previewCallback.close();

                try {
                    while (_pendingFrames.size() != 0) {
                        _runLock.wait();
                    }
                } catch (InterruptedException e) {
                    Log.warn("prepareForCamera interrupted", e);
                }
            }

            // The camera may face a different way after the swap, so the encoder thread rebuilds
            // the filter before its next frame.
            _configureFilterOnNextFrame = true;
        }

        // The old callback is detached before buffers are added and the new callback is installed.
        cameraManager.setPreviewCallback(null);
        cameraManager.addCallbackBuffers(5);
        _previewCallback = new PreviewCallback();
        cameraManager.setPreviewCallback(_previewCallback);
    }

    @Override
    public Codec createVideoEncoder(MediaFormat videoFormat, CodecOption codecOption) throws IllegalStateException {
        // The hardware encoder is tried only when the device supports it and neither the app flow
        // nor the constructor flag forces software.
        boolean useHardwareEncoder = CodecFactory.isHardwareVideoEncodingSupported() &&
                                     !CommonApplication.getInstance().getFlow().forceSoftwareEncoder();

        Codec videoEncoder = null;

        _videoFormat = videoFormat;

        if (useHardwareEncoder && !_forceSoftwareEncoder) {
            Log.info("Creating hardware callback video encoder");

            videoEncoder = CodecFactory.createHardwareEncoder();
            // A failure to configure the hardware encoder falls back to the software encoder.
            // Failures in the software setup propagate to the caller.
            try {
                videoEncoder.setFormat(_videoFormat);
                videoEncoder.configureCodecOption(codecOption);
            } catch (Exception e) {
                Log.warn("Failed to configure video encoder", e);
                videoEncoder = null;
            }
        }

        if (videoEncoder == null) {
            Log.info("Creating software callback video encoder");
            videoEncoder = new SoftwareVideoEncoder();
            videoEncoder.setFormat(_videoFormat);
            videoEncoder.configureCodecOption(codecOption);
        }

        _videoEncoder = videoEncoder;
        return videoEncoder;
    }

    @Override
    public void preEncoderLoop() {
        _formatConverter.setSourceFormat(ImageFormatConverter.NV21);
        int destFormat = CodecFactory.getEffectiveEncoderColorFormat(_videoEncoder);
        _formatConverter.setDestFormat(destFormat);
        // This records which camera is open at the start, so configureRotationFilter can tell
        // whether the camera was switched.
        _configuredForFrontCamera = CameraManager.getInstance().isFrontCameraOpen();
        configureRotationFilter();
    }

    @Override
    public boolean encodeFrame() throws InterruptedException {
        VideoFrame frame;
        synchronized (_runLock) {
            try {
                // The wait ends when a frame arrives or the session is released. An interrupt is
                // only logged, and control falls through to the emptiness check.
                while (_pendingFrames.size() == 0 && !_recorder.isReleased()) {
                    _runLock.wait();
                }
            } catch (InterruptedException e) {
                Log.trace("encodeFrame() interrupted");
            }

            // The queue is empty here only after a release or an interrupt, and false tells the
            // caller that no frame remains.
            if (_pendingFrames.isEmpty()) {
                return false;
            }

            frame = _pendingFrames.removeFirst();
            // This wakes a waiter on the lock, such as prepareForCamera waiting for the queue to
            // drain. notify wakes only one thread.
            _runLock.notify();
        }

        final CameraManager cameraManager = CameraManager.getInstance();

        if (_configureFilterOnNextFrame) {
            _configureFilterOnNextFrame = false;
            configureRotationFilter();
        }

        // Frames that the session excludes skip encoding but still return their buffer below.
        if (_recorder.shouldIncludeFrame(frame.frameCount)) {
            byte[] rendered = frame.data;

            if (_rotationFilter != null) {
                rendered = _rotationFilter.filter(frame.data);
            }

            // An empty filter result means there is nothing to encode for this frame.
            if (rendered.length > 0) {
                int width = _videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = _videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                // convert returns nothing, so it acts on the rendered array, whose bytes are then
                // queued.
                _formatConverter.convert(rendered, width, height);

                ByteBuffer buf;
                // When no input buffer is free, the frame is dropped. rewind puts the buffer back
                // at position 0 after the put.
                buf = _videoEncoder.getNextInputBuffer(null);

                if (buf != null) {
                    buf.put(rendered);
                    buf.rewind();
                    _videoEncoder.queueSample(rendered.length, frame.pts, 0);
                }
            }
        }

        // hand the buffer back to the camera for reuse
        cameraManager.addCallbackBuffer(frame.data);

        return true;
    }

    @Override
    public void postEncoderLoop() {
        // Detaching the callback stops new frames from being queued.
        CameraManager.getInstance().setPreviewCallback(null);
    }

    private void configureRotationFilter() {
        CameraManager cameraManager = CameraManager.getInstance();
        // Rotation is 180 degrees when the open camera differs from the one seen at
        // preEncoderLoop. On the front camera, device rotations of 0 or 180 flip horizontally and
        // any other value, such as 90, flips vertically.
        boolean sameCameraMode = _configuredForFrontCamera == cameraManager.isFrontCameraOpen();
        // The filter works on NV21 frames at the encoder's width and height.
        MediaFormat filterFormat = new MediaFormat();
        filterFormat.setString(MediaFormat.KEY_MIME, _videoFormat.getString(MediaFormat.KEY_MIME));
        filterFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, ImageFormatConverter.NV21);
        filterFormat.setInteger(MediaFormat.KEY_HEIGHT, _videoFormat.getInteger(MediaFormat.KEY_HEIGHT));
        filterFormat.setInteger(MediaFormat.KEY_WIDTH, _videoFormat.getInteger(MediaFormat.KEY_WIDTH));
        VideoSettings videoSettings = Hbmx.videoSettingsForFormat(filterFormat, 0);

        Rotation rotation = sameCameraMode ? Rotation.ROTATE0 : Rotation.ROTATE180;
        FlipType flipType = FlipType.NONE;

        if (cameraManager.isFrontCameraOpen()) {
            int deviceRotation = cameraManager.getRotation();
            flipType = deviceRotation == 0 || deviceRotation == 180 ? FlipType.HORIZONTAL : FlipType.VERTICAL;
        }

        _rotationFilter = Hbmx.rotationFilter(videoSettings, rotation, flipType);
    }

    private class PreviewCallback implements Camera.PreviewCallback {
        /**
         * The flag is read and written only under _runLock. Once close returns, no frame can be
         * added, which lets prepareForCamera's wait finish.
         */
        private boolean _closed;

        public void close() {
            synchronized (_runLock) {
                _closed = true;
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            final CameraManager cameraManager = CameraManager.getInstance();

            boolean frameQueued = false;

            if (_recorder.isRecording()) {
                try {
                    // A negative time means the session rejects the frame, so it is neither
                    // counted nor queued.
                    long pts = _recorder.getPtsForFrame(_frameCount);

                    if (pts >= 0) {
                        ++_frameCount;

                        synchronized (_runLock) {
                            if (!_closed) {
                                VideoFrame frame = new VideoFrame();
                                frame.data = data;
                                frame.pts = pts;
                                frame.frameCount = _frameCount;
                                _pendingFrames.addLast(frame);
                                _runLock.notify();
                                frameQueued = true;
                            }
                        }
                    }
                } catch (Throwable th) {
                    Log.error("Error pending of preview frame", th);
                }
            }

            // frames that were not queued give their buffer straight back to the camera
            if (!frameQueued) {
                cameraManager.addCallbackBuffer(data);
            }
        }
    }
}
