/*
 * Draws each camera frame through a chain of GL filter nodes and sends the result to three places:
 * the GLTextureView, an encoder-sized texture handed to a listener, and any extra TextureView
 * render targets. The camera image is first drawn at preview size into the surface-renderer node.
 * It may then pass through night vision and the current filter graph, is resampled to encoder size
 * (alpha-blended with a doodle and caption overlay when requested), and is finally drawn to the
 * view. Other threads set dimensions, flags, the filter graph and listeners under
 * _offscreenRenderLock, and the next onDrawFrame picks them up, rebuilding texture-coordinate
 * buffers only when a dirty flag is set. start must run before the GL callbacks, because
 * onSurfaceCreated reads the view's EGL state. Each camera frame triggers requestRender.
 */
package co.prisator.common.video.camera;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.view.TextureView;
import android.widget.ScrollView;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.activities.FlowManager;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.common.video.gl.EGL10RenderTarget;
import co.prisator.common.video.gl.EGL14RenderSurface;
import co.prisator.common.video.gl.GPUImageUtils;
import co.prisator.common.video.gl.RenderTexture;
import co.prisator.common.video.gl.SurfaceRendererVideoFilter;
import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterNode;
import co.prisator.common.video.gl.filters.NightVisionVideoFilterGraph;
import co.prisator.common.views.CaptionTextView;
import co.prisator.common.views.DoodleView;
import co.prisator.common.views.GLTextureView;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.Rotation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the no-argument onSurfaceCreated and onSurfaceDestroyed hooks, which run at
 * the end of the matching GL callbacks, on the GL thread.
 */
public abstract class CameraPreviewRenderer
        implements
        SurfaceTexture.OnFrameAvailableListener,
        CaptionTextView.CaptionTextViewListener,
        DoodleView.DoodleViewListener,
        GLTextureView.Renderer {

    static final Logger Log = LoggerFactory.getLogger(CameraPreviewRenderer.class);
    /**
     * Guards the dimensions, the dirty flags, the enable flags, the filter graph and the
     * listeners. onDrawFrame holds it for its whole draw pass, so a change made from another
     * thread lands between frames, not in the middle of one.
     */
    private final Object _offscreenRenderLock = new Object();
    /**
     * Guards the overlay bitmap and canvas between the UI thread, which composes into them, and
     * the GL thread, which uploads them as a texture.
     */
    private final Object _overlayBitmapLock = new Object();
    /**
     * These graphs are initialised with the surface-renderer node as input and destroyed with the
     * surface, but onDrawFrame does not draw them itself.
     */
    private final VideoFilterGraph[] _offscreenFilterGraphs;
    /**
     * First stage of every path: it takes the camera texture and produces a preview-sized output
     * that feeds night vision, the current graph and the render targets.
     */
    private final VideoFilterNode _surfaceRendererFilterNode;
    /**
     * Resamples the filtered image to encoder resolution; its output texture ID is what the
     * listener receives.
     */
    private final VideoFilterNode _encoderFilterNode;
    /**
     * Plain pass-through filter used for the final draw into the main view and into each render
     * target window.
     */
    private final GPUImageFilter _renderFilter;
    private final boolean _overlayNeeded;
    private final Matrix _overlayMatrix;
    private final List<RenderTarget> _renderTargets;
    /**
     * Null when video effects are unsupported, so every use checks it or is guarded by
     * isVideoEffectsSupported.
     */
    private final NightVisionVideoFilterGraph _nightVisionFilterGraph;
    private int _surfaceWidth;
    private int _surfaceHeight;
    private int _previewWidth;
    private int _previewHeight;
    private float _actualPreviewAspectRatio;
    private int _encoderWidth;
    private int _encoderHeight;
    /**
     * Set whenever preview or encoder dimensions change; makes the next frame rebuild the
     * offscreen and encoder buffers and resize the nodes.
     */
    private boolean _offscreenFilterInitNeeded;
    private boolean _surfaceDimensionsChanged;
    private boolean _renderingEnabled = true;
    private boolean _primaryRenderingEnabled = true;
    private boolean _renderTargetRenderingEnabled = true;
    private boolean _nightVisionEnabled;
    private boolean _filterChangePending;
    /**
     * Written on the GL thread and reset from other threads; the FIRST_FRAME_DRAWN broadcast fires
     * once after each reset.
     */
    private volatile boolean _firstFrameDrawn;
    private RenderTexture _renderTexture;
    private Bitmap _doodleDrawingCache;
    private Bitmap _captionTextDrawingCache;
    private Bitmap _overlayBitmap;
    private Canvas _overlayCanvas;
    private FloatBuffer _positionBuffer;
    private FloatBuffer _texCoordBuffer;
    private FloatBuffer _offscreenTexCoordBuffer;
    private FloatBuffer _encoderTexCoordBuffer;
    private FloatBuffer _renderTexCoordBuffer;
    private EGL14RenderSurface _sharedEGL14RenderSurface;
    private EGLContext _sharedEGL10Context;
    private EGLDisplay _sharedEGL10Display;
    private EGLConfig _sharedEGL10Config;
    private SurfaceTexture _inputSurfaceTexture;
    private GPUImageTwoInputFilter _encoderBlendFilter;
    private Timer _rateCheckTimer;
    private ScrollView _renderTargetScrollView;
    VideoFilterGraph _initialFilterGraph;
    private VideoFilterGraph _currentFilterGraph;
    FilterChangedListener _filterChangedListener;
    /**
     * -1 means no overlay texture exists yet; loadTexture replaces it with a real ID on the first
     * upload.
     */
    private int _overlayTextureID = -1;
    private CameraPreviewRendererListener _listener;
    private volatile GLTextureView _glTextureView;
    /**
     * Incremented on the GL thread and read by the timer thread, hence volatile.
     */
    volatile int _rateCheckFrameCount;

    public CameraPreviewRenderer(final VideoFilterGraph[] offscreenFilterGraphs,
                                 final boolean overlayNeeded) {
        _offscreenFilterGraphs = offscreenFilterGraphs;
        _overlayNeeded = overlayNeeded;
        // Night vision exists only when effects are supported. offscreenFilterGraphs must then be
        // non-null, because onSurfaceCreated iterates it without a check.
        _nightVisionFilterGraph = isVideoEffectsSupported()
            ? new NightVisionVideoFilterGraph() : null;
        _surfaceRendererFilterNode = new VideoFilterNode();
        _encoderFilterNode = new VideoFilterNode();
        _renderFilter = new GPUImageFilter();
        _overlayMatrix = new Matrix();
        _renderTargets = new ArrayList<RenderTarget>();
    }

    @Override
    public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
        Log.debug("onSurfaceCreated " + unused + " " + config);
        // Reset so the first frame on a new surface broadcasts again.
        _firstFrameDrawn = false;
        _renderTexture = new RenderTexture();
        // The same monitor is used by the synchronized getters and by
        // RenderTarget.createRenderSurface, so other threads see the surface texture and EGL
        // handles as one consistent set.
        synchronized (this) {
            _inputSurfaceTexture = _renderTexture.getSurfaceTexture();
            _inputSurfaceTexture.setOnFrameAvailableListener(this);
            // Needs start to have set _glTextureView; the EGL10 context, display and config saved
            // here let render targets create window surfaces that share this context.
            _sharedEGL10Context = _glTextureView.getEGLContext();
            _sharedEGL10Display = _glTextureView.getEGLDisplay();
            _sharedEGL10Config = _glTextureView.getEGLConfig();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Wraps the EGL14 context current on this GL thread; other code gets it through
                // getSharedRenderSurface.
                _sharedEGL14RenderSurface = createSharedEGL14RenderSurface();
            }
        }
        _positionBuffer = GPUImageUtils.createPositionBuffer();
        _texCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true);
        final SurfaceRendererVideoFilter filter =
            new SurfaceRendererVideoFilter(_renderTexture.getSurfaceTexture());
        _surfaceRendererFilterNode.addFilter(filter);
        _surfaceRendererFilterNode.init();
        // Night vision is non-null inside this branch because the constructor used the same check.
        if (isVideoEffectsSupported()) {
            _nightVisionFilterGraph.setInputNode(_surfaceRendererFilterNode);
            _nightVisionFilterGraph.init();
            for (final VideoFilterGraph graph : _offscreenFilterGraphs) {
                graph.setInputNode(_surfaceRendererFilterNode);
                graph.init();
            }
            // Each target builds its window surface from the EGL10 handles saved just above, so
            // this must come after them.
            for (final RenderTarget target : _renderTargets) {
                target.init();
            }
        }
        // With an overlay, the encoder stage blends the filtered frame with the overlay texture,
        // which onDrawFrame binds as the second input.
        if (_overlayNeeded) {
            _encoderBlendFilter = new GPUImageAlphaBlendFilter();
            _encoderBlendFilter.setRotation(Rotation.NORMAL, false, false);
            _encoderFilterNode.addFilter(_encoderBlendFilter);
        } else {
            _encoderFilterNode.addFilter(new GPUImageFilter());
        }
        _encoderFilterNode.init();
        _renderFilter.init();
        onSurfaceCreated();
        // Posted to the UI thread; setCurrentFilterGraph marks a change pending, so the
        // filter-changed listener fires after the first frame drawn with it.
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCurrentFilterGraph(_initialFilterGraph);
            }
        });
    }

    public abstract void onSurfaceCreated();

    @Override
    public void onSurfaceChanged(final GL10 unused, final int width, final int height) {
        Log.debug("onSurfaceChanged " + unused + " " + width + " " + height);
        synchronized (_offscreenRenderLock) {
            _surfaceWidth = width;
            _surfaceHeight = height;
            _surfaceDimensionsChanged = true;
        }
        createOverlayBitmap();
    }

    @Override
    @TargetApi(18)
    public void onSurfaceDestroyed(final GL10 unused) {
        Log.debug("onSurfaceDestroyed " + unused);
        // GL resources are freed here while the context is still current, before the surface
        // texture and render texture are released.
        _surfaceRendererFilterNode.destroy();
        if (_nightVisionFilterGraph != null) {
            _nightVisionFilterGraph.destroy();
        }
        if (_offscreenFilterGraphs != null) {
            for (final VideoFilterGraph graph : _offscreenFilterGraphs) {
                graph.destroy();
            }
        }
        _encoderFilterNode.destroy();
        if (_overlayTextureID != -1) {
            GPUImageUtils.destroyTexture(_overlayTextureID);
            _overlayTextureID = -1;
        }
        _renderFilter.destroy();
        synchronized (this) {
            if (_inputSurfaceTexture != null) {
                // The frame listener is detached before release, so no further requestRender calls
                // arrive for a released texture.
                _inputSurfaceTexture.setOnFrameAvailableListener(null);
                _inputSurfaceTexture.release();
                _inputSurfaceTexture = null;
            }
        }
        if (_renderTexture != null) {
            _renderTexture.release();
            _renderTexture = null;
        }
        synchronized (this) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (_sharedEGL14RenderSurface != null) {
                    _sharedEGL14RenderSurface.releaseSurface();
                    _sharedEGL14RenderSurface.release();
                    _sharedEGL14RenderSurface = null;
                }
            }
        }
        onSurfaceDestroyed();
    }

    public abstract void onSurfaceDestroyed();

    @Override
    public void onDrawFrame(final GL10 unused) {
        // Guards against frames arriving before onSurfaceCreated or after onSurfaceDestroyed.
        if (_inputSurfaceTexture == null || _renderTexture == null || _renderFilter == null) {
            return;
        }
        // Latches the newest camera frame into the render texture. This happens before the enabled
        // and dimension checks, so a frame is consumed even when nothing is drawn.
        _inputSurfaceTexture.updateTexImage();
        if (_overlayNeeded) {
            synchronized (_overlayBitmapLock) {
                if (_overlayBitmap != null) {
                    // Passing the previous ID lets loadTexture reuse the texture; the bitmap is
                    // uploaded again on every frame.
                    _overlayTextureID = OpenGlUtils.loadTexture(_overlayBitmap, _overlayTextureID);
                }
            }
        }

        // 0 means no encoder output was produced this frame, and the listener call below is
        // skipped.
        int outputTextureID = 0;
        synchronized (_offscreenRenderLock) {
            // Nothing is drawn until both setPreviewDimensions and setEncoderDimensions have given
            // positive sizes.
            if (!_renderingEnabled || _previewWidth <= 0 || _previewHeight <= 0 ||
                _encoderWidth <= 0 || _encoderHeight <= 0) {
                return;
            }
            // The view's coordinates depend on the preview, encoder and surface sizes, so a change
            // to any of them rebuilds this buffer.
            if (_offscreenFilterInitNeeded || _surfaceDimensionsChanged) {
                // Render directly to the TextureView
                _renderTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true,
                    _previewWidth, _previewHeight,
                    _encoderWidth, _encoderHeight,
                    _surfaceWidth, _surfaceHeight);
                _surfaceDimensionsChanged = false;
            }
            if (_offscreenFilterInitNeeded) {
                if (isAspectRatioCorrectionNeeded()) {
                    // The preview dimensions can't be trusted for the aspect ratio on this
                    // device, so the texture coordinates are corrected with the actual one.
                    Log.debug("Using corrected aspect ratio: " + _actualPreviewAspectRatio);
                    // Builds the coordinates from the reported aspect ratio instead of the preview
                    // width-to-height ratio.
                    _offscreenTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true,
                        _actualPreviewAspectRatio,
                        _previewWidth, _previewHeight);
                } else {
                    _offscreenTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true);
                }
                // Maps the preview-sized image onto the encoder frame size.
                _encoderTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true,
                        _previewWidth, _previewHeight, _encoderWidth,
                        _encoderHeight);
                _surfaceRendererFilterNode.onOutputSizeChanged(_previewWidth, _previewHeight);
                if (_nightVisionFilterGraph != null) {
                    _nightVisionFilterGraph.onOutputSizeChanged(_previewWidth, _previewHeight);
                }
                if (_encoderFilterNode != null) {
                    _encoderFilterNode.onOutputSizeChanged(_encoderWidth, _encoderHeight);
                }
                for (final RenderTarget target : _renderTargets) {
                    target.onOutputSizeChanged(_previewWidth, _previewHeight);
                }
                _offscreenFilterInitNeeded = false;
            }
            // Render to filter offscreen texture with the preview width/height
            GLES20.glViewport(0, 0, _previewWidth, _previewHeight);
            // All later stages read this node's output, so it must be drawn first at preview size.
            _surfaceRendererFilterNode.onDraw(_renderTexture.getTextureID(),
                    _positionBuffer, _offscreenTexCoordBuffer);
            if (_primaryRenderingEnabled) {
                int filterOutputTextureID;
                if (_currentFilterGraph != null) {
                    // Night vision sits between the surface renderer and the current graph; the
                    // input node is rewired only when it differs, on either path.
                    if (_nightVisionFilterGraph != null && _nightVisionEnabled) {
                        _nightVisionFilterGraph.onDraw(_positionBuffer, _texCoordBuffer);
                        VideoFilterNode terminalNode = _nightVisionFilterGraph.getTerminalNode();
                        if (_currentFilterGraph.getInputNode() != terminalNode) {
                            _currentFilterGraph.setInputNode(terminalNode);
                        }
                    } else {
                        if (_currentFilterGraph.getInputNode() != _surfaceRendererFilterNode) {
                            _currentFilterGraph.setInputNode(_surfaceRendererFilterNode);
                        }
                    }
                    // Applied on every frame because the graph may have been swapped in since the
                    // last sizing.
                    _currentFilterGraph.onOutputSizeChanged(_previewWidth, _previewHeight);
                    _currentFilterGraph.onDraw(_positionBuffer, _texCoordBuffer);
                    filterOutputTextureID = _currentFilterGraph.getOutputTextureID();
                } else {
                    // If filter is none
                    filterOutputTextureID = _surfaceRendererFilterNode.getOutputTextureID();
                }
                // The overlay texture becomes the blend filter's second input, so the encoder
                // image carries the doodle and caption.
                if (_encoderBlendFilter != null && _overlayTextureID != -1) {
                    _encoderBlendFilter.mFilterSourceTexture2 = _overlayTextureID;
                }
                // Each draw sets its own viewport: encoder size for the encoder node, then surface
                // size for the view. Drawing with a stale viewport would place the output at the
                // wrong size.
                GLES20.glViewport(0, 0, _encoderWidth, _encoderHeight);
                // Renders to _encoderFilterNode's offscreen texture with encoder resolution
                _encoderFilterNode.onDraw(filterOutputTextureID,
                        _positionBuffer, _encoderTexCoordBuffer);
                // Output texture ID for the encoder
                outputTextureID = _encoderFilterNode.getOutputTextureID();
                GLES20.glViewport(0, 0, _surfaceWidth, _surfaceHeight);
                // The view shows the filtered image without the overlay; only the encoder output
                // is blended.
                _renderFilter.onDraw(filterOutputTextureID,
                        _positionBuffer, _renderTexCoordBuffer);
            }

            // Render filter to other texture views
            if (!_renderTargets.isEmpty() && _renderTargetScrollView != null &&
                    _renderTargetRenderingEnabled) {
                Rect rect = new Rect();
                for (final RenderTarget target : _renderTargets) {
                    _renderTargetScrollView.getHitRect(rect);
                    if (target.getTextureView().getLocalVisibleRect(rect)) {
                        target.onDraw(_positionBuffer, _texCoordBuffer);
                    }
                }
                _glTextureView.makeCurrent();
            }
            // Counted only for frames that passed the checks above; the statistics timer turns
            // this into a frame rate.
            _rateCheckFrameCount++;
            // Cleared on the first frame drawn after a graph change, and the listener is told on
            // the UI thread. The flag is cleared even when no listener is set.
            if (_filterChangePending) {
                _filterChangePending = false;
                if (_filterChangedListener != null) {
                    ActivityUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _filterChangedListener.onFilterChanged();
                        }
                    });
                }
            }
        }
        // Called outside the lock on the GL thread, with the encoder-sized texture that was just
        // rendered.
        if (_listener != null && outputTextureID != 0) {
            _listener.onFrameAvailable(outputTextureID);
        }
        if (!_firstFrameDrawn) {
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ModelLibrary.getInstance().getModelBroadcastManager()
                        .sendBroadcast("FIRST_FRAME_DRAWN");
                }
            });
            _firstFrameDrawn = true;
        }
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // Rendering runs only on request, so each new camera frame schedules exactly one
        // onDrawFrame.
        _glTextureView.requestRender();
    }

    @Override
    public void onDoodleDrawingCacheChanged(final Bitmap bitmap) {
        // Stores the latest doodle bitmap and rebuilds the combined overlay; UI thread only.
        DevUtils.AssertMainThread();
        _doodleDrawingCache = bitmap;
        overlayChanged();
    }

    @Override
    public void onCaptionTextDrawingCacheChanged(final Bitmap bitmap) {
        DevUtils.AssertMainThread();
        _captionTextDrawingCache = bitmap;
        overlayChanged();
    }

    public void onResume() {
        // Makes the next drawn frame send FIRST_FRAME_DRAWN again.
        _firstFrameDrawn = false;
    }

    public synchronized EGL14RenderSurface getSharedRenderSurface() {
        return _sharedEGL14RenderSurface;
    }

    public synchronized SurfaceTexture getInputSurfaceTexture() {
        return _inputSurfaceTexture;
    }

    public void setRenderingEnabled(final boolean enabled) {
        synchronized (_offscreenRenderLock) {
            _renderingEnabled = enabled;
        }
    }

    public void setNightVisionEnabled(final boolean enabled) {
        // Ignored when video effects are unsupported, so night vision then stays off.
        if (isVideoEffectsSupported()) {
            synchronized (_offscreenRenderLock) {
                _nightVisionEnabled = enabled;
            }
        }
    }

    /**
     * aspectRatio is used only when isAspectRatioCorrectionNeeded is true. Setting dimensions
     * marks the offscreen buffers dirty for the next frame.
     */
    public void setPreviewDimensions(final int width, final int height,
                                     final float aspectRatio) {
        Log.debug("setPreviewDimensions " + width + " " + height + " " + aspectRatio);
        synchronized (_offscreenRenderLock) {
            _previewWidth = width;
            _previewHeight = height;
            _actualPreviewAspectRatio = aspectRatio;
            _offscreenFilterInitNeeded = true;
        }
    }

    public void setEncoderDimensions(final int width, final int height) {
        Log.debug("setEncoderDimensions " + width + " " + height);
        synchronized (_offscreenRenderLock) {
            _encoderWidth = width;
            _encoderHeight = height;
            _offscreenFilterInitNeeded = true;
        }
        // createOverlayBitmap still sizes the bitmap from the preview dimensions. It reallocates
        // only when they differ from the current bitmap, and always posts a recomposition.
        createOverlayBitmap();
    }

    public void setCameraPreviewRendererListener(final CameraPreviewRendererListener listener) {
        synchronized (_offscreenRenderLock) {
            _listener = listener;
        }
    }

    public void setFilterChangedListener(final FilterChangedListener listener) {
        synchronized (_offscreenRenderLock) {
            _filterChangedListener = listener;
        }
    }

    public VideoFilterGraph getCurrentFilter() {
        return _currentFilterGraph;
    }

    /**
     * Ignored when video effects are unsupported. A null graph means the surface-renderer output
     * goes straight to the encoder and the view.
     */
    public void setCurrentFilterGraph(VideoFilterGraph filterGraph) {
        if (isVideoEffectsSupported()) {
            synchronized (_offscreenRenderLock) {
                _currentFilterGraph = filterGraph;
                _filterChangePending = true;
            }
        }
    }

    public void start(final GLTextureView textureView, final VideoFilterGraph initialFilterGraph) {
        DevUtils.AssertMainThread();
        // The field is assigned before the null check, so a null view leaves the field null and
        // then throws.
        _glTextureView = textureView;
        _initialFilterGraph = initialFilterGraph;
        _firstFrameDrawn = false;
        if (_glTextureView == null) {
            throw new IllegalArgumentException("_glTextureView is null");
        }
        // OpenGL ES 2.0 context. The context is kept across pauses, so GL objects created in
        // onSurfaceCreated are not lost when the view pauses.
        _glTextureView.setEGLContextClientVersion(2);
        _glTextureView.setEGLConfigChooser(false);
        _glTextureView.setRenderer(this);
        // Render only when requested, i.e. when a frame is available
        _glTextureView.setRenderMode(GLTextureView.RENDERMODE_WHEN_DIRTY);
        _glTextureView.setPreserveEGLContextOnPause(true);
        // Restarts the one-shot frame-rate measurement for this session.
        collectStatistics();
    }

    public void stop() {
        // Only cancels the statistics timer; rendering itself continues until the surface is
        // destroyed.
        DevUtils.AssertMainThread();
        if (_rateCheckTimer != null) {
            _rateCheckTimer.cancel();
        }
    }

    /**
     * Resets the frame counter and schedules one log line after 20 seconds, cancelling any earlier
     * timer.
     */
    public void collectStatistics() {
        _rateCheckFrameCount = 0;
        if (_rateCheckTimer != null) {
            _rateCheckTimer.cancel();
        }
        _rateCheckTimer = new Timer();
        _rateCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Average over the 20000 ms window, for example 600 frames × 1000 / 20000 = 30
                // frames per second.
                float frameRate = _rateCheckFrameCount * 1000f / 20000f; // frames per second
                Log.info("Preview frame rate " + frameRate);
            }
        }, 20000); // once, after 20 seconds
    }

    public static interface FilterChangedListener {
        public void onFilterChanged();
    }

    /**
     * Called from the GL thread (onSurfaceChanged) and from setEncoderDimensions. It copies the
     * preview size under the render lock, then reallocates under the overlay lock only when the
     * size differs, recycling the old bitmap.
     */
    private void createOverlayBitmap() {
        if (_overlayNeeded) {
            int width, height;
            synchronized (_offscreenRenderLock) {
                width = _previewWidth;
                height = _previewHeight;
            }
            if (width > 0 && height > 0) {
                synchronized (_overlayBitmapLock) {
                    if (_overlayBitmap == null ||
                        _overlayBitmap.getWidth() != width ||
                        _overlayBitmap.getHeight() != height) {
                        if (_overlayBitmap != null) {
                            _overlayBitmap.recycle();
                        }
                        _overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Log.debug("Overlay bitmap dimensions: " + width + " " + height);
                        if (_overlayCanvas == null) {
                            _overlayCanvas = new Canvas();
                        }
                        _overlayCanvas.setBitmap(_overlayBitmap);
                    }
                }
                // Recomposition is posted because overlayChanged asserts that it runs on the main
                // thread.
                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        overlayChanged();
                    }
                });
            }
        }
    }

    /**
     * Clears the overlay and redraws the doodle cache, then the caption cache on top. Both are
     * scaled from surface size to bitmap size; for example, surface 1080×1920 and bitmap 720×1280
     * give a scale of about 0.667 on each axis.
     */
    final void overlayChanged() {
        DevUtils.AssertMainThread();
        synchronized (_overlayBitmapLock) {
            if (_overlayBitmap != null) {
                _overlayBitmap.eraseColor(Color.TRANSPARENT);
                int width = _overlayBitmap.getWidth();
                int height = _overlayBitmap.getHeight();
                _overlayMatrix.reset();
                float scaleX = (float) width / (float) _surfaceWidth;
                float scaleY = (float) height / (float) _surfaceHeight;
                _overlayMatrix.postScale(scaleX, scaleY);
                if (_doodleDrawingCache != null) {
                    _overlayCanvas.drawBitmap(_doodleDrawingCache, _overlayMatrix, null);
                }
                if (_captionTextDrawingCache != null) {
                    _overlayCanvas.drawBitmap(_captionTextDrawingCache, _overlayMatrix, null);
                }
            }
        }
    }

    @TargetApi(18)
    private EGL14RenderSurface createSharedEGL14RenderSurface() {
        // Must run on the GL thread while the view's context is current, since it captures EGL14's
        // current context.
        return new EGL14RenderSurface(EGL14.eglGetCurrentContext());
    }

    /**
     * Receives the encoder-sized texture ID on the GL thread after each drawn frame.
     */
    public static interface CameraPreviewRendererListener {
        void onFrameAvailable(int textureId);
    }

    /**
     * Requires API 18 or higher, hardware video encoding, and a recorder type other than CALLBACK;
     * every effect and night-vision path is gated by it.
     */
    public static boolean isVideoEffectsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
            CodecFactory.isHardwareVideoEncodingSupported() &&
            CommonApplication.getInstance().getFlow().recorderType() !=
                FlowManager.RecorderType.CALLBACK;
    }

    /**
     * Matches one exact combination of manufacturer, model and device strings.
     */
    public static boolean isAspectRatioCorrectionNeeded() {
        // Nexus 7 bug
        return Build.MANUFACTURER.equals("asus") && Build.MODEL.equals("Nexus 7") &&
            Build.DEVICE.equals("flo");
    }

    /**
     * Draws a filter graph at half the preview size into another TextureView through its own EGL10
     * window surface. The surface is built from the main view's shared context, so the
     * surface-renderer output texture can be read there.
     */
    private class RenderTarget {

        private boolean _renderTargetFilterInitNeeded;
        private int _renderTargetFilterWidth;
        private int _renderTargetFilterHeight;
        private int _renderTargetSurfaceWidth;
        private int _renderTargetSurfaceHeight;
        private FloatBuffer _renderTargetFilterTexCoordBuffer;
        private FloatBuffer _renderTargetRenderTexCoordBuffer;
        private VideoFilterGraph _renderTargetFilterGraph;
        private TextureView _renderTargetTextureView;
        private EGL10RenderTarget _renderTargetRenderTarget;
        private SurfaceTexture _renderTargetSurfaceTexture;

        public TextureView getTextureView() {
            return _renderTargetTextureView;
        }

        public void init() {
            createRenderSurface();
        }

        /**
         * Halves with integer division; for example, 1280×720 gives 640×360 and 641 gives 320.
         */
        public synchronized void onOutputSizeChanged(int width, int height) {
            _renderTargetFilterWidth = width / 2; // Half size
            _renderTargetFilterHeight = height / 2;
            _renderTargetFilterInitNeeded = true;
        }

        /**
         * Called from onDrawFrame, which already holds _offscreenRenderLock; Java monitors are
         * reentrant, so taking it again here does not block.
         */
        public synchronized void onDraw(FloatBuffer positionBuffer, FloatBuffer texCoordBuffer) {
            synchronized (_offscreenRenderLock) {
                if (_renderTargetRenderTarget == null ||
                    _renderTargetFilterGraph == null || _renderFilter == null ||
                    _renderTargetFilterWidth <= 0 || _renderTargetFilterHeight <= 0 ||
                    _renderTargetSurfaceWidth <= 0 || _renderTargetSurfaceHeight <= 0) {
                    return;
                }
                // Rebuilds two mappings: preview size to half-size filter output, and filter
                // output to this target's window size.
                if (_renderTargetFilterInitNeeded) {
                    _renderTargetFilterTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(
                        false, true, _previewWidth, _previewHeight,
                        _renderTargetFilterWidth, _renderTargetFilterHeight);
                    _renderTargetRenderTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(
                        false, true, _renderTargetFilterWidth, _renderTargetFilterHeight,
                        _renderTargetSurfaceWidth, _renderTargetSurfaceHeight);
                    _renderTargetFilterGraph.onOutputSizeChanged(_renderTargetFilterWidth,
                        _renderTargetFilterHeight);
                    _renderTargetFilterInitNeeded = false;
                    Log.debug("Configured: " + _renderTargetFilterGraph + " preview: " + _previewWidth + " " +
                        _previewHeight + " filter: " + _renderTargetFilterWidth + " " +
                        _renderTargetFilterHeight + " surface: " + _renderTargetSurfaceWidth + " " +
                        _renderTargetSurfaceHeight);
                }
                // Render to filter offscreen texture with the render target filter width/height
                GLES20.glViewport(0, 0, _renderTargetFilterWidth, _renderTargetFilterHeight);
                // Reads from the surface renderer directly, so night vision is not applied on
                // these targets.
                if (_renderTargetFilterGraph.getInputNode() != _surfaceRendererFilterNode) {
                    _renderTargetFilterGraph.setInputNode(_surfaceRendererFilterNode);
                }
                _renderTargetFilterGraph.onOutputSizeChanged(_renderTargetFilterWidth,
                    _renderTargetFilterHeight);
                _renderTargetFilterGraph.onDraw(positionBuffer, _renderTargetFilterTexCoordBuffer);
                // Render to the window
                _renderTargetRenderTarget.makeCurrent();
                GLES20.glViewport(0, 0, _renderTargetSurfaceWidth, _renderTargetSurfaceHeight);
                _renderFilter.onDraw(_renderTargetFilterGraph.getOutputTextureID(), positionBuffer, _renderTargetRenderTexCoordBuffer);
                // Presents the frame in the target TextureView.
                _renderTargetRenderTarget.swapBuffers();
            }
        }

        /**
         * Copies the shared EGL10 handles under the outer renderer's monitor. It builds the render
         * target once, only when a surface texture and a context both exist, and marks the buffers
         * dirty for the next draw.
         */
        private void createRenderSurface() {
            EGLContext context;
            EGLDisplay display;
            EGLConfig config;
            synchronized (CameraPreviewRenderer.this) {
                context = _sharedEGL10Context;
                display = _sharedEGL10Display;
                config = _sharedEGL10Config;
            }
            synchronized (this) {
                if (_renderTargetRenderTarget == null && _renderTargetSurfaceTexture != null &&
                    context != null) {
                    _renderTargetRenderTarget = new EGL10RenderTarget(context, display, config,
                        _renderTargetSurfaceTexture);
                    _renderTargetFilterInitNeeded = true;
                }
            }
        }
    }
}
