/*
 * Records video or GIF clips through a RecordingSession, and runs every session operation on one
 * serial task queue so that creation, start, progress checks, stop and release happen in
 * submission order. init queues the creation of the first session. startRecording waits for a
 * camera autofocus callback, then configures the session from either the GIF settings or the
 * camera frame rate, duration limit and audio effect, starts it, and starts a timer that polls the
 * elapsed time. stop cancels that timer, stops the session, reports its details, and then builds a
 * new precharged session for the next recording. The listener is told of start, progress, stop and
 * errors.
 */
package co.prisator.common.video.recorder;

import android.hardware.Camera;

import co.prisator.common.video.VideoQualityProfile;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.SerialTaskQueue;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRecorder {

    static final Logger Log = LoggerFactory.getLogger(VideoRecorder.class);

    /**
     * Static, so one effect is shared by every recorder; it is applied only outside GIF mode and
     * only when non-null.
     */
    static AudioEffect _audioEffect;

    /**
     * May be null; every callback site checks it before calling.
     */
    RecorderListener _listener;
    /**
     * Zero disables the progress timer's automatic stop outside GIF mode.
     */
    protected volatile long _maxDurationMs;

    /**
     * Read when a recording starts; if it is null, the NullPointerException from getAbsolutePath
     * is caught and reported through onRecorderError.
     */
    volatile File _outputFile;
    volatile String _recordingID;
    /**
     * Replaced by createRecordingSession after every stop, so a reference held across a stop
     * points at the finished session.
     */
    RecordingSession _session;
    Timer _timer;
    /**
     * Read and written only inside queued tasks, so two quick startRecording or stop calls cannot
     * both pass the check.
     */
    protected volatile boolean _recording;

    /**
     * When non-null, startRecording uses GIF mode: looped, sped up, muted, with its own frame rate
     * and duration limit.
     */
    volatile GifSettings _gifSettings;

    /**
     * Serial queue; apart from isRecording, every use of _session happens in a task submitted
     * here.
     */
    SerialTaskQueue _dispatchQueue;

    private CameraPreviewRenderer _previewRenderer;
    private VideoQualityProfile _profile;

    public VideoRecorder(VideoQualityProfile profile,
                         CameraPreviewRenderer previewRenderer) {
        _profile = profile;
        _previewRenderer = previewRenderer;
        _dispatchQueue = new SerialTaskQueue("VideoRecorder");
    }

    public void init() {

        // Create a new recording session on the dispatch queue
        _dispatchQueue.submit(new Runnable() {
            @Override
            public void run() {
                createRecordingSession();
            }
        });
    }

    public void setListener(RecorderListener listener) {
        _listener = listener;
    }

    /**************************************************
     * Recorder settings
     **************************************************/

    public void enableGifMode(GifSettings gifSettings) {
        _gifSettings = gifSettings;
    }

    public void setMaxDurationMs(long maxDurationMs) {
        _maxDurationMs = maxDurationMs;
    }

    public long getMaxDurationMs() {
        return _maxDurationMs;
    }

    public void setOutputFile(File outputFile) {
        _outputFile = outputFile;
    }

    public void setRecordingID(String recordingID) {
        _recordingID = recordingID;
    }

    /**
     * Reads the session directly, so it needs the session that init's queued task creates; before
     * that task has run, _session is null.
     */
    public boolean isRecording() {
        return _session.isRecording();
    }

    /**************************************************
     * Recorder controls
     **************************************************/

    public void prepareForCamera() {
        _dispatchQueue.submit(new Runnable() {
            @Override
            public void run() {
                _session.prepareForCamera();
            }
        });
    }

    public void startRecording() {
        // Recording starts only after the autofocus callback; the success flag is ignored, so a
        // failed focus still records.
        CameraManager.getInstance().autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                _dispatchQueue.submit(new Runnable() {
                    @Override
                    public void run() {
                        boolean wasRecording = _recording;
                        // A recording already running keeps its session and progress timer.
                        if (wasRecording) {
                            return;
                        }
                        _recording = true;

                        try {
                            // Settings are read here at start, so setters called after this point
                            // do not reconfigure the running session, except for the limits that
                            // each progress tick reads again.
                            if (_gifSettings != null) {
                                _session.setLooped(_gifSettings.looped);
                                _session.setSpeedupFactor(_gifSettings.speedupFactor);
                                _session.setTargetFrameRate(_gifSettings.frameRate);
                                _session.setMute(true);
                                _session.setMaxDurationMs(_gifSettings.maxDurationMs);
                            } else {
                                _session.setTargetFrameRate(CameraManager.getInstance().getVideoFPS());
                                _session.setMaxDurationMs(_maxDurationMs);
                                if (_audioEffect != null) {
                                    _session.setAudioEffect(_audioEffect);
                                }
                            }

                            Log.debug("Start recording: " + _outputFile.getAbsolutePath());
                            _session.start(_outputFile, _recordingID);
                            // Started only after the session has started, so the first tick
                            // already sees a running session.
                            startProgressTimer();

                            if (_listener != null) {
                                _listener.onRecorderStarted(VideoRecorder.this);
                            }
                        } catch (Throwable t) {
                            if (_listener != null) {
                                _listener.onRecorderError(VideoRecorder.this, t);
                            }
                        }

                    }
                });

            }
        });
    }

    /**
     * Ticks every 250 ms, starting immediately. Each tick is forwarded to the dispatch queue so
     * session reads are ordered with start and stop. With a limit of 10000 (GIF mode's own, else
     * _maxDurationMs), the stop is queued on the first tick after elapsed passes 10000.
     */
    final void startProgressTimer() {
        // Each recording creates its own Timer; stop and release cancel it.
        _timer = new Timer();
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Submit this to the dispatch queue
                _dispatchQueue.submit(new Runnable() {
                    @Override
                    public void run() {
                        long elapsedMs = _session.getElapsedTime();
                        final GifSettings gifSettings = _gifSettings;
                        final long maxDurationMs = gifSettings != null ? gifSettings.maxDurationMs : _maxDurationMs;
                        if (maxDurationMs != 0 && elapsedMs > maxDurationMs) {
                            // stop() only queues another task, so ticks already queued may call it
                            // again; those later calls find _recording false and return.
                            stop();
                        } else if (_listener != null) {
                            _listener.onRecorderProgress(VideoRecorder.this, elapsedMs);
                        }
                    }
                });
            }
        }, 0, 250);
    }

    public void stop() {
        _dispatchQueue.submit(new Runnable() {
            @Override
            public void run() {
                // Repeated or early stop calls are ignored here; this also ends the duplicate
                // stops that come from the timer or from onRecordingError.
                if (!_recording) {
                    Log.debug("Stop called while not recording. Ignoring.");
                    return;
                }

                _recording = false;

                try {
                    if (_timer != null) {
                        _timer.cancel();
                    }

                    RecordingSession.RecordingDetails details = _session.stop();

                    if (_listener != null) {
                        _listener.onRecorderStopped(VideoRecorder.this, details);
                    }
                } catch (Throwable t) {
                    // The return inside catch still runs the finally block, so a new session is
                    // built even after an error.
                    if (_listener != null) {
                        _listener.onRecorderError(VideoRecorder.this, t);
                        return;
                    }
                } finally {
                    // Runs whether stopping succeeded or failed, so the next startRecording finds
                    // an unstarted, precharged session.
                    createRecordingSession();
                }
            }
        });
    }

    /**
     * Unlike stop, this builds no new session; the listener is not notified.
     */
    public void release() {
        _dispatchQueue.submit(new Runnable() {
            @Override
            public void run() {
                if (_timer != null) {
                    _timer.cancel();
                }
                // Covers a release that runs before any session exists, such as when init was
                // never called.
                if (_session != null) {
                    _session.release();
                }
            }
        });
    }

    /**************************************************
     * Internal
     **************************************************/

    final void createRecordingSession() {
        // Create recording session
        _session = new RecordingSession() {
            @Override
            public void onRecordingError(Throwable t) {
                // Queues a stop, which later reports onRecorderStopped or an error and replaces
                // the session; the error itself reaches the listener right away, before that stop
                // runs.
                VideoRecorder.this.stop();

                if (_listener != null) {
                    _listener.onRecorderError(VideoRecorder.this, t);
                }
            }
        };

        _session.setRenderer(_previewRenderer);

        // Get formats from profile
        _session.setAudioFormat(CodecFactory.buildAudioFormat(_profile));
        _session.setVideoFormat(CodecFactory.buildVideoFormat(_profile, 0));

        // Precharge the session
        _session.precharge();

        Log.debug("creating new recording session");
    }

    /**************************************************
     * Types
     **************************************************/

    public static class GifSettings {
        public int frameRate;
        public boolean looped;
        public int speedupFactor;
        public long maxDurationMs;
    }

    public interface RecorderListener {
        void onRecorderStarted(VideoRecorder recorder);
        void onRecorderProgress(VideoRecorder recorder, long elapsedMs);
        void onRecorderStopped(VideoRecorder recorder, RecordingSession.RecordingDetails details);
        void onRecorderError(VideoRecorder recorder, Throwable t);
    }

}
