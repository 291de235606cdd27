/*
 * Feeds video frames to a surface encoder by drawing camera preview textures into it. The renderer
 * thread calls onFrameAvailable, which gets a timestamp from the session and stores the texture in
 * a one-frame slot guarded by the session's run lock; a texture ID of zero means the slot is
 * empty. The encoder thread loops on encodeFrame, which waits for the slot, takes its contents and
 * draws the texture through a GPUImage filter before queueing it. preEncoderLoop must run before
 * that loop and postEncoderLoop after it.
 */
package co.prisator.common.video.recorder;

import android.annotation.TargetApi;
import android.media.MediaFormat;

import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.common.video.codec.Codec;
import co.prisator.common.video.codec.CodecOption;
import co.prisator.common.video.codec.SurfaceEncoder;
import co.prisator.common.video.gl.GPUImageUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(18)
public class SurfaceFrameSource implements CameraPreviewRenderer.CameraPreviewRendererListener, FrameSource {
    private static final Logger Log = LoggerFactory.getLogger(SurfaceFrameSource.class);
    private final Object _runLock;
    private RecordingSession _recorder;
    private CameraPreviewRenderer _renderer;
    private MediaFormat _format;
    private GPUImageFilter _renderFilter;
    private volatile boolean _enabled;
    private Codec _encoder;
    private int _pendingTextureID;
    private long _pendingPts;
    private int _pendingFrameCount;
    private FloatBuffer _positionBuffer;
    private FloatBuffer _texCoordBuffer;
    private int _frameCount;

    public SurfaceFrameSource(RecordingSession recorder, CameraPreviewRenderer renderer) {
        _recorder = recorder;
        _runLock = _recorder.getRunLock();
        _renderer = renderer;
    }

    /**
     * Builds a surface encoder and keeps both it and the format for preEncoderLoop, which needs
     * the encoder's surface and the frame size.
     */
    @Override
    public Codec createVideoEncoder(MediaFormat videoFormat, CodecOption codecOption)
            throws IllegalStateException {
        Log.info("Creating hardware surface video encoder");

        final Codec encoder = new SurfaceEncoder();
        encoder.setFormat(videoFormat);
        encoder.configureCodecOption(codecOption);

        _encoder = encoder;
        _format = videoFormat;

        return encoder;
    }

    @Override
    public void prepareForCamera() {

    }

    /**
     * Must run on the video encoder thread before the loop. It makes the encoder current with the
     * renderer's shared surface, builds the draw buffers and a plain filter sized to the video
     * format, and only then registers for frames.
     */
    @Override
    public void preEncoderLoop() {
        ((SurfaceEncoder)_encoder).makeActiveOnThread(_renderer.getSharedRenderSurface());

        _positionBuffer = GPUImageUtils.createPositionBuffer();
        _texCoordBuffer = GPUImageUtils.createTexCoordBuffer(
                CameraManager.getInstance().getRotation(), true, false
        );

        _renderFilter = new GPUImageFilter();
        _renderFilter.init();

        final int width = _format.getInteger(MediaFormat.KEY_WIDTH);
        final int height = _format.getInteger(MediaFormat.KEY_HEIGHT);

        _renderFilter.onOutputSizeChanged(width, height);

        _enabled = true;
        _renderer.setCameraPreviewRendererListener(this);
    }

    /**
     * Returns false only when released with no frame pending. A frame that is taken is drawn only
     * if the encoder has an input buffer; otherwise it is dropped. The sample size is zero because
     * the frame was drawn by onDraw.
     */
    @Override
    public boolean encodeFrame() throws InterruptedException {
        final int textureID;
        final long pts;
        final int frameCount;
        synchronized (_runLock) {
            try {
                while (_pendingTextureID == 0 && !_recorder.isReleased()) {
                    _runLock.wait();
                }
            } catch (InterruptedException ex) {
                Log.trace("encodeFrame() interrupted");
            }

            if (_pendingTextureID == 0) {
                return false;
            }

            // Take the pending frame and free the slot for the next one
            textureID = _pendingTextureID;
            pts = _pendingPts;
            frameCount = _pendingFrameCount;
            _pendingTextureID = 0;
            _runLock.notify();
        }

        if (_recorder.shouldIncludeFrame(frameCount) && _encoder.getNextInputBuffer(null) != null) {
            _renderFilter.onDraw(textureID, _positionBuffer, _texCoordBuffer);
            _encoder.queueSample(0, pts, 0);
        }

        return true;
    }

    /**
     * Runs on the renderer thread. Frames rejected by getPtsForFrame are not counted. A single
     * slot holds the pending frame, so a frame not yet taken is overwritten by the newer one. The
     * stored count is taken after the increment, so the first frame is 1.
     */
    @Override
    public void onFrameAvailable(int textureID) {
        if (!_enabled) return;

        final long pts = _recorder.getPtsForFrame(_frameCount);
        if (pts < 0) return;
        _frameCount++;

        synchronized (_runLock) {
            _pendingTextureID = textureID;
            _pendingPts = pts;
            _pendingFrameCount = _frameCount;

            // Notify the video encoder that there's a frame ready
            _runLock.notify();
        }
    }

    /**
     * Stops accepting frames and unregisters from the renderer before the final drain, then
     * destroys the filter.
     */
    @Override
    public void postEncoderLoop() {
        _enabled = false;
        _renderer.setCameraPreviewRendererListener(null);
        if (_renderFilter != null) {
            _renderFilter.destroy();
            _renderFilter = null;
        }
    }
}
