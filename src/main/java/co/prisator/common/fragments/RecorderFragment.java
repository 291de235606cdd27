/*
 * Runs a camera preview and records video or GIFs from it, with swipeable filters and controls for
 * flipping the camera and the flash. The camera is opened or flipped off the main thread, and the
 * preview starts once both the camera and the renderer's surface texture are ready. A
 * VideoRecorder records from the CameraPreviewRenderer and reports back through the
 * RecorderListener methods, and each report is passed to the attached listener on the UI thread.
 * Lifecycle order matters: onAttach creates the recorder, onCreateView starts the renderer,
 * onResume opens the camera, and onPause stops recording before it releases the camera.
 */
package co.prisator.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.R;
import co.prisator.common.errors.CameraUnavailableError;
import co.prisator.common.models.Video;
import co.prisator.common.tasks.SimpleAsyncTask;
import co.prisator.common.ui.DialogBuilder;
import co.prisator.common.ui.ViewGestureDetector;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.VideoQualityProfile;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.recorder.RecordingSession;
import co.prisator.common.video.recorder.VideoRecorder;
import co.prisator.common.views.CaptionTextView;
import co.prisator.common.views.DoodleView;
import co.prisator.common.views.GLTextureView;

import java.io.File;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract fragment whose subclasses supply the filter graphs; its listener type gets the
 * recording start, stop, progress and failure events.
 */
public abstract class RecorderFragment extends BaseFragmentWithListener<RecorderFragment.OnRecorderTransitionsListener> implements VideoRecorder.RecorderListener {
    private static final Logger Log = LoggerFactory.getLogger(RecorderFragment.class);

    private View _root;
    private GLTextureView _textureView;
    protected Video _video;
    /**
     * Set false at the start of each openCamera and true only after startPreview succeeds; start()
     * refuses to record while it is false.
     */
    private boolean _previewEnabled;
    private CaptionTextView _captionTextView;
    private ImageButton _flipButton;
    private DoodleView _doodleView;
    /**
     * When false, showFilterToast(Context, String, int) shows nothing, so neither the tutorial
     * toast nor the filter-name toast appears.
     */
    private boolean _filterToastEnabled = true;

    protected VideoRecorder _recorder;
    /**
     * Index into _filterGraphs; nextFilter and previousFilter keep it in [0, length), but
     * setFilterGraphIndex uses the caller's value directly as an array index, so callers must pass
     * an in-range value.
     */
    public int _currentFilterGraphIndex;
    private ImageButton _flashButton;
    /**
     * Changes only when setFlashOn completes without a RuntimeException, and
     * setPreviewEnabled(true) resets it to false.
     */
    private boolean _flashOn;
    private ViewGestureDetector _gestureDetector;
    /**
     * White overlay used as a front-camera flash only when video effects are unsupported; it is
     * added to and removed from the root view on demand.
     */
    private View _frontCamFlashOverlay;
    private volatile boolean _gifMode;
    /**
     * Null when video effects are unsupported, and then every filter method does nothing.
     */
    private final VideoFilterGraph[] _filterGraphs;
    final CameraPreviewRenderer _previewRenderer;
    private Toast _filterToast;
    private boolean _shouldDisplayFlash;
    /**
     * Output directory for recordings; it defaults to the application's files directory and can be
     * replaced through setVideoDirectory.
     */
    private File _videoDir;

    /**
     * The setters here let a host supply its own root view and buttons before onCreateView, which
     * inflates or looks up each one only when it is still null.
     */
    public void setFragmentRoot(View root) {
        this._root = root;
    }

    public void setFlashButton(ImageButton flashButton) {
        this._flashButton = flashButton;
    }

    public void setFlipButton(ImageButton flipButton) {
        this._flipButton = flipButton;
    }

    public enum RecordMode {
        RECORD_MODE_NORMAL,
        RECORD_MODE_ANIMATED_GIF,
        RECORD_MODE_LOOPED_ANIMATED_GIF
    }

    public RecorderFragment() {
        // createFilterGraphs and isPreviewOverlayNeeded are called from this constructor, so
        // subclass overrides run before the subclass's own field initializers and must not depend
        // on them.
        this._filterGraphs = CameraPreviewRenderer.isVideoEffectsSupported() ? createFilterGraphs(ModelLibrary.getInstance().getContext()) : null;
        // Both surface callbacks from the renderer are posted to the UI thread, because
        // startPreview, stop and the camera calls assert or expect the main thread.
        this._previewRenderer = new CameraPreviewRenderer(this._filterGraphs, isPreviewOverlayNeeded()) {
            public void onSurfaceCreated() {
                ActivityUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        // Starting the preview here covers the case where the camera opened before
                        // the surface existed, since startPreview does nothing while the input
                        // surface texture is null.
                        RecorderFragment.this.startPreview();
                    }
                });
            }

            public void onSurfaceDestroyed() {
                ActivityUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        // Stops this renderer, not the fragment's recorder
                        stop();
                        // The camera is released once the preview surface is gone, because no
                        // preview target is left for it.
                        CameraManager.getInstance().releaseCamera();
                    }
                });
            }
        };
        this._shouldDisplayFlash = true;
        this._videoDir = CommonApplication.getInstance().getFilesDir();
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this._root == null) {
            this._root = inflater.inflate(R.layout.fragment_video_recorder, container, false);
        }
        // A new overlay is built on each view creation, but it only enters the view hierarchy when
        // setFlashOn turns the front-camera flash on.
        this._frontCamFlashOverlay = new View(CommonApplication.getInstance());
        // Alpha 166 of 255 makes the overlay about 65% opaque, which brightens
        // the subject under the front camera.
        this._frontCamFlashOverlay.setBackgroundColor(Color.WHITE);
        this._frontCamFlashOverlay.getBackground().setAlpha(166);
        // layoutOverlay reads resources, so it needs the fragment to be attached, which holds
        // during onCreateView.
        layoutOverlay(this._frontCamFlashOverlay);
        this._textureView = (GLTextureView) this._root.findViewById(R.id.fragment_video_recorder_texture_view);
        this._captionTextView = (CaptionTextView) this._root.findViewById(R.id.fragment_video_recorder_caption_text);
        this._captionTextView.setCaptionTextViewListener(this._previewRenderer);
        this._doodleView = (DoodleView) this._root.findViewById(R.id.fragment_video_recorder_doodle_view);
        this._doodleView.setDoodleViewListener(this._previewRenderer);
        if (this._flipButton == null) {
            this._flipButton = (ImageButton) this._root.findViewById(R.id.fragment_recorder_controls_flip_button);
        }
        this._flipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RecorderFragment.this.flipCamera();
            }
        });
        if (this._flashButton == null) {
            this._flashButton = (ImageButton) this._root.findViewById(R.id.fragment_recorder_controls_flash_button);
        }
        this._flashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RecorderFragment.this.toggleFlash();
            }
        });
        // The renderer starts with the graph at the current index, so a recreated view keeps the
        // filter selected earlier.
        VideoFilterGraph filterGraph = this._filterGraphs == null ? null : this._filterGraphs[this._currentFilterGraphIndex];
        this._previewRenderer.start(this._textureView, filterGraph);
        // Left and right swipes on the preview move through the filters in opposite directions,
        // and a double tap flips the camera.
        this._gestureDetector = new ViewGestureDetector(this._textureView, new ViewGestureDetector.GestureListener() {
            public void onLeftSwipe() {
                RecorderFragment.this.nextFilter();
            }

            public void onRightSwipe() {
                RecorderFragment.this.previousFilter();
            }

            public void onDoubleTap() {
                RecorderFragment.this.flipCamera();
            }
        });
        return this._root;
    }

    /**
     * The recorder is created here and released in onDetach; start, stop and startPreview use it,
     * so they need the fragment to be attached.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        VideoQualityProfile videoQualityProfile = CommonApplication.getEnvironment().getVideoQualityProfile();
        this._recorder = new VideoRecorder(videoQualityProfile, this._previewRenderer);
        this._recorder.setListener(this);
        this._recorder.init();
    }

    public void onDetach() {
        super.onDetach();
        if (this._recorder != null) {
            this._recorder.release();
            this._recorder = null;
        }
    }

    /**
     * The texture view and renderer resume before the camera opens, so the renderer can supply its
     * surface texture when the asynchronous open completes.
     */
    public void onResume() {
        if (this._textureView != null) {
            this._textureView.onResume();
        }
        this._previewRenderer.onResume();
        openCamera();
        super.onResume();
    }

    /**
     * Recording is stopped before the camera is released, so the recorder never outlives its
     * camera. Flash is turned off while its camera is still open, as resume starts with it off.
     */
    public void onPause() {
        stop();
        if (this._flashOn) {
            setFlashOn(false);
        }
        CameraManager.getInstance().releaseCamera();
        if (this._textureView != null) {
            this._textureView.onPause();
        }
        super.onPause();
    }

    /**
     * Hiding stops rendering and removes any filter toast; showing resumes rendering and shows the
     * filter toast again.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            this._previewRenderer.setRenderingEnabled(false);
            cancelFilterToast();
            return;
        }
        this._previewRenderer.setRenderingEnabled(true);
        showFilterToast();
        // The buttons are refreshed only when both exist, since showFlipAndFlash uses both.
        if (!(this._flipButton == null || this._flashButton == null)) {
            showFlipAndFlash();
        }
    }

    public void setVideoDirectory(File videoDir) {
        DevUtils.AssertMainThread();
        this._videoDir = videoDir;
    }

    public boolean isRecording() {
        DevUtils.AssertMainThread();
        return this._recorder != null ? this._recorder.isRecording() : false;
    }

    public CameraPreviewRenderer getPreviewRenderer() {
        DevUtils.AssertMainThread();
        return this._previewRenderer;
    }

    /**
     * The front camera has no torch, so its flash is either night vision in the renderer or,
     * without video effects, the white overlay; the back camera uses the hardware flash. The
     * buttons are refreshed even after a failure, so the icon matches the _flashOn value that was
     * actually kept.
     */
    private void setFlashOn(boolean desiredFlashOn) {
        DevUtils.AssertMainThread();
        CameraManager cameraManager = CameraManager.getInstance();
        Log.trace("Flash state: " + desiredFlashOn);
        try {
            if (cameraManager.isFrontCameraOpen()) {
                if (CameraPreviewRenderer.isVideoEffectsSupported()) {
                    this._previewRenderer.setNightVisionEnabled(desiredFlashOn);
                } else if (desiredFlashOn) {
                    getOverlayRootView().addView(this._frontCamFlashOverlay);
                } else {
                    getOverlayRootView().removeView(this._frontCamFlashOverlay);
                }
            } else {
                cameraManager.setFlashEnabled(desiredFlashOn);
            }
            this._flashOn = desiredFlashOn;
        } catch (RuntimeException e) {
            Log.warn("Failed handling of flash buttohn", e);
        }
        showFlipAndFlash();
    }

    /**
     * Casts the root of the fragment's view hierarchy to FrameLayout, so it needs the view to
     * exist and that root to be a FrameLayout.
     */
    protected FrameLayout getOverlayRootView() {
        return (FrameLayout) getView().getRootView();
    }

    protected void layoutOverlay(View view) {
        // The margins keep the overlay off the top and bottom bars.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int topMargin = getResources().getDimensionPixelSize(R.dimen.fliplip_top_margin);
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.messages_height);
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        view.setLayoutParams(params);
    }

    /**
     * Both GIF modes record 8 frames per second at 3x speed, and the maximum duration goes into
     * the GIF settings instead of setMaxDurationMs. Only RECORD_MODE_LOOPED_ANIMATED_GIF keeps
     * looped true; in normal mode the flag is never used.
     */
    public void start(Video video, long maxDurationMs, RecordMode recordMode) {
        boolean looped = true;
        DevUtils.AssertMainThread();
        if (this._previewEnabled) {
            hideFlipAndFlash();
            this._video = video;
            this._gifMode = recordMode == RecordMode.RECORD_MODE_ANIMATED_GIF || recordMode == RecordMode.RECORD_MODE_LOOPED_ANIMATED_GIF;
            if (this._gifMode) {
                VideoRecorder.GifSettings gifSettings = new VideoRecorder.GifSettings();
                gifSettings.speedupFactor = 3;
                gifSettings.frameRate = 8;
                gifSettings.maxDurationMs = maxDurationMs;
                if (recordMode != RecordMode.RECORD_MODE_LOOPED_ANIMATED_GIF) {
                    looped = false;
                }
                gifSettings.looped = looped;
                this._recorder.enableGifMode(gifSettings);
            } else {
                // Passing null turns GIF mode off, so GIF settings from an earlier recording do
                // not carry over to a normal one.
                this._recorder.enableGifMode(null);
                this._recorder.setMaxDurationMs(maxDurationMs);
            }
            // ".mp4" is appended to the video key before getFilenameFromKey turns it into a file
            // name inside _videoDir.
            this._recorder.setOutputFile(new File(this._videoDir, FileUtils.getFilenameFromKey(video.getKey() + ".mp4")));
            this._recorder.setRecordingID(video.getID());
            this._recorder.startRecording();
            return;
        }
        // _video is not assigned on this path, so the failure callback carries whatever video an
        // earlier start() set, or null.
        onRecorderError(this._recorder, new IllegalStateException("camera preview not enabled"));
    }

    public void stop() {
        DevUtils.AssertMainThread();
        this._recorder.stop();
    }

    /**
     * Wraps forward, e.g. with 5 graphs index 4 goes to 0. A swipe counts as having seen the tip,
     * so the tutorial flag is set before the toast is chosen.
     */
    public void nextFilter() {
        DevUtils.AssertMainThread();
        if (this._filterGraphs != null) {
            this._currentFilterGraphIndex++;
            if (this._currentFilterGraphIndex >= this._filterGraphs.length) {
                this._currentFilterGraphIndex = 0;
            }
            this._previewRenderer.setCurrentFilterGraph(this._filterGraphs[this._currentFilterGraphIndex]);
            dismissTutorialFilterToast();
            showFilterToast();
        }
    }

    /**
     * Wraps backward, e.g. with 5 graphs index 0 goes to 4.
     */
    public void previousFilter() {
        DevUtils.AssertMainThread();
        if (this._filterGraphs != null) {
            this._currentFilterGraphIndex--;
            if (this._currentFilterGraphIndex < 0) {
                this._currentFilterGraphIndex = this._filterGraphs.length - 1;
            }
            this._previewRenderer.setCurrentFilterGraph(this._filterGraphs[this._currentFilterGraphIndex]);
            dismissTutorialFilterToast();
            showFilterToast();
        }
    }

    /**
     * Passes tutorialOnly as true, so a programmatic change shows the tutorial toast only while
     * the tip is still pending and never shows the filter name.
     */
    public void setFilterGraphIndex(int filterGraphIndex) {
        DevUtils.AssertMainThread();
        if (this._filterGraphs != null) {
            this._currentFilterGraphIndex = filterGraphIndex;
            VideoFilterGraph newFilterGraph = this._filterGraphs[this._currentFilterGraphIndex];
            this._previewRenderer.setCurrentFilterGraph(newFilterGraph);
            showFilterToast(true);
        }
    }

    /**
     * Any flash is turned off while its current camera is still open, and then the flipped camera
     * opens asynchronously through openCamera(true).
     */
    public void flipCamera() {
        DevUtils.AssertMainThread();
        CameraManager cm = CameraManager.getInstance();
        if (cm.isFlipSupported()) {
            if (this._flashOn) {
                setFlashOn(false);
            }
            openCamera(true);
        }
    }

    public void toggleFlash() {
        DevUtils.AssertMainThread();
        setFlashOn(!this._flashOn);
    }

    /**
     * The icon shows the action a tap would take, so the "off" image appears while the flash is
     * on. The flash button stays visible with the front camera open even without a hardware flash,
     * because setFlashOn has a front-camera path.
     */
    public void showFlipAndFlash() {
        DevUtils.AssertMainThread();
        this._flashButton.setImageResource(this._flashOn ? R.drawable.ic_flash_off : R.drawable.ic_flash_on);
        CameraManager cm = CameraManager.getInstance();
        this._flipButton.setVisibility(cm.isFlipSupported() ? View.VISIBLE : View.GONE);
        boolean flashAvailable = cm.isFlashAvailable() || cm.isFrontCameraOpen();
        this._flashButton.setVisibility((!this._shouldDisplayFlash || !flashAvailable) ? View.GONE : View.VISIBLE);
    }

    public void hideFlipAndFlash() {
        DevUtils.AssertMainThread();
        this._flipButton.setVisibility(View.GONE);
        this._flashButton.setVisibility(View.GONE);
    }

    public VideoFilterGraph getCurrentFilter() {
        DevUtils.AssertMainThread();
        return this._previewRenderer.getCurrentFilter();
    }

    /**
     * Returns "none" when the renderer has no current filter.
     */
    public String getCurrentFilterName() {
        DevUtils.AssertMainThread();
        VideoFilterGraph filter = getCurrentFilter();
        return filter != null ? filter.getName() : "none";
    }

    public String getCurrentFilterEnglishName() {
        DevUtils.AssertMainThread();
        VideoFilterGraph filter = getCurrentFilter();
        return filter != null ? filter.getEnglishName() : "none";
    }

    /**
     * Called from the constructor with the model library's context. The returned array must have
     * at least one element, because onCreateView reads index 0 when no filter has been chosen.
     */
    public abstract VideoFilterGraph[] createFilterGraphs(Context context);

    /**
     * Read once, in the constructor, and passed to the renderer there.
     */
    public boolean isPreviewOverlayNeeded() {
        return true;
    }

    final void openCamera() {
        openCamera(false);
    }

    /**
     * Turning the preview off first hides the controls and makes start() refuse to record while
     * the camera changes. Any error from the background open is kept and handled on the main
     * thread, and nothing runs after the fragment has lost its activity.
     */
    public void openCamera(final boolean isFlipCamera) {
        DevUtils.AssertMainThread();
        final CameraManager cameraManager = CameraManager.getInstance();
        setPreviewEnabled(false);
        new SimpleAsyncTask() {
            private Throwable _throwable;

            public void doInBackground() {
                try {
                    if (isFlipCamera) {
                        cameraManager.flipCamera();
                    } else {
                        cameraManager.openCamera();
                    }
                    RecorderFragment.this._previewRenderer.collectStatistics();
                } catch (Throwable e) {
                    this._throwable = e;
                }
            }

            public void onPostExecute() {
                if (RecorderFragment.this.getActivity() != null) {
                    if (this._throwable != null) {
                        RecorderFragment.this.handleCameraUnavailable(this._throwable);
                    } else {
                        RecorderFragment.this.startPreview();
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns quietly when the surface texture does not exist yet; onSurfaceCreated calls this
     * method again once it does.
     */
    final void startPreview() {
        DevUtils.AssertMainThread();
        SurfaceTexture surfaceTexture = this._previewRenderer.getInputSurfaceTexture();
        if (surfaceTexture != null) {
            CameraManager cm = CameraManager.getInstance();
            try {
                cm.startPreview(surfaceTexture);
                // Height is passed before width for both preview and encoder, and the thumb aspect
                // ratio is inverted, e.g. 0.5625 becomes about 1.778.
                this._previewRenderer.setPreviewDimensions(cm.getPreviewHeight(), cm.getPreviewWidth(), 1.0f / cm.getThumbAspectRatio());
                VideoQualityProfile videoQualityProfile = CommonApplication.getEnvironment().getVideoQualityProfile();
                this._previewRenderer.setEncoderDimensions(videoQualityProfile.getVideoHeight(), videoQualityProfile.getVideoWidth());
                // The preview is marked enabled only after the recorder is prepared, so any
                // exception up to this point leaves recording blocked and shows the error dialog.
                this._recorder.prepareForCamera();
                setPreviewEnabled(true);
            } catch (Throwable e) {
                handleCameraUnavailable(e);
            }
        }
    }

    /**
     * Acts only when the value changes. Enabling resets _flashOn to false without calling the
     * camera, so the flag reads off for each newly started preview.
     */
    private void setPreviewEnabled(boolean enabled) {
        DevUtils.AssertMainThread();
        if (this._previewEnabled != enabled) {
            this._previewEnabled = enabled;
            if (this._previewEnabled) {
                this._flashOn = false;
                showFlipAndFlash();
                return;
            }
            hideFlipAndFlash();
        }
    }

    /**
     * Until FILTERS_TIP_DISMISSED is set, the swipe tutorial is shown in place of the filter name.
     * After that the name is shown unless tutorialOnly is true, and nothing is shown when effects
     * are unsupported or there is no activity.
     */
    protected void showFilterToast(boolean tutorialOnly) {
        if (CameraPreviewRenderer.isVideoEffectsSupported()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (!Preferences.getInstance().getBoolean("FILTERS_TIP_DISMISSED")) {
                    showTutorialFilterToast();
                } else if (!tutorialOnly) {
                    showFilterToast(activity, getCurrentFilterName(), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    public void setFilterToastEnabled(boolean enabled) {
        this._filterToastEnabled = enabled;
    }

    public void showFilterToast() {
        showFilterToast(false);
    }

    public void showTutorialFilterToast() {
        showFilterToast(getActivity(), getString(R.string.camera_preview_swipe_for_filters), Toast.LENGTH_LONG);
    }

    /**
     * Sets the preference once; from then on showFilterToast shows filter names and never the
     * tutorial again.
     */
    protected void dismissTutorialFilterToast() {
        Preferences p = Preferences.getInstance();
        if (!p.getBoolean("FILTERS_TIP_DISMISSED")) {
            p.setBoolean("FILTERS_TIP_DISMISSED", true);
        }
    }

    /**
     * Any previous toast is cancelled first, so quick swipes replace the shown name instead of
     * queueing toasts.
     */
    public void showFilterToast(Context context, String message, int duration) {
        if (this._filterToastEnabled) {
            DevUtils.AssertMainThread();
            cancelFilterToast();
            this._filterToast = Toast.makeText(context, message, duration);
            Point displaySize = CommonApplication.getInstance().getDisplaySize();
            // The y offset is 2% of display height, e.g. 38 px on a 1920 px display.
            this._filterToast.setGravity(Gravity.CENTER, 0, (int) (0.02f * displaySize.y));
            this._filterToast.show();
        }
    }

    protected void cancelFilterToast() {
        DevUtils.AssertMainThread();
        if (this._filterToast != null) {
            this._filterToast.cancel();
            this._filterToast = null;
        }
    }

    /**
     * When the error dialog's button is tapped, the listener is told of the failure, the camera is
     * reset and opening is tried again. The map holds the throwable's text as extra data for the
     * alert.
     */
    final void handleCameraUnavailable(final Throwable throwable) {
        DevUtils.AssertMainThread();
        final CameraManager cameraManager = CameraManager.getInstance();
        DialogBuilder.showErrorAlert(new CameraUnavailableError(throwable), getString(R.string.activity_video_recorder_notification_title_error), getString(R.string.activity_video_recorder_notification_camera_error), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RecorderFragment.this.onRecorderError(RecorderFragment.this._recorder, throwable);
                cameraManager.resetCamera();
                RecorderFragment.this.openCamera();
            }
        }, null, new HashMap<String, String>() {
            {
                put("Throwable", throwable.toString());
            }
        });
    }

    /**
     * The recorder callbacks can arrive on any thread, so each listener call is posted to the UI
     * thread.
     */
    public void onRecorderStarted(VideoRecorder recorder) {
        ActivityUtils.runOnUiThread(new Runnable() {
            public void run() {
                RecorderFragment.this._listener.onRecorderStartedRecording(RecorderFragment.this._video);
            }
        });
    }

    /**
     * The duration is stored on the video and saved asynchronously before the listener hears that
     * recording stopped.
     */
    public void onRecorderStopped(VideoRecorder recorder, RecordingSession.RecordingDetails details) {
        this._video.setDurationMs(details.durationMs);
        this._video.updateAsynchronous();
        ActivityUtils.runOnUiThread(new Runnable() {
            public void run() {
                RecorderFragment.this._listener.onRecorderStoppedRecording(RecorderFragment.this._video);
            }
        });
    }

    public void onRecorderProgress(VideoRecorder recorder, final long ms) {
        ActivityUtils.runOnUiThread(new Runnable() {
            public void run() {
                // The maximum duration is read when the runnable runs, not when the progress event
                // arrives.
                RecorderFragment.this._listener.onRecorderUpdateRecordingTime(RecorderFragment.this._video, ms, RecorderFragment.this._recorder.getMaxDurationMs());
            }
        });
    }

    public void onRecorderError(VideoRecorder recorder, Throwable throwable) {
        ActivityUtils.runOnUiThread(new Runnable() {
            public void run() {
                RecorderFragment.this._listener.onRecorderFailedRecording(RecorderFragment.this._video);
            }
        });
    }

    /**
     * Callbacks the host gets for recording events, always delivered on the UI thread.
     */
    public interface OnRecorderTransitionsListener {
        void onRecorderFailedRecording(Video video);

        void onRecorderStartedRecording(Video video);

        void onRecorderStoppedRecording(Video video);

        void onRecorderUpdateRecordingTime(Video video, long timeMs, long maxDurationMs);
    }
}
