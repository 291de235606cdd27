package co.prisator.stubs.hbmx;

import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.ColorFormat;
import co.prisator.hbmx.Error;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.GLViewIntf;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.TransmissionRequest;
import co.prisator.hbmx.VideoPlayerCallbackIntf;
import co.prisator.hbmx.VideoPlayerIntf;
import co.prisator.hbmx.VideoSettings;

import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the video player of the absent library hbmx_android. setFile reads the MP4's
 * sample times; a playback runs on a platform thread, configures the GL view from the video track
 * once, asks it to render one frame per video sample at the sample's time and reports position,
 * play state and the end to the callbacks on the main thread. Decoding, drawing and audio output
 * belong to the media engine: the render requests draw nothing.
 */
final class StandInVideoPlayer extends VideoPlayerIntf {

    private final GLViewIntf _view;
    private final VideoPlayerCallbackIntf _callbacks;
    private String _path;
    private Error _fileError;
    private double[] _frameTimes = new double[0];
    private double _duration;
    private VideoSettings _settings;
    private boolean _configured;
    private AudioEffect _effect = AudioEffect.NONE;
    private Playback _playback;

    StandInVideoPlayer(GLViewIntf view, VideoPlayerCallbackIntf callbacks) {
        _view = view;
        _callbacks = callbacks;
    }

    @Override
    public synchronized void setFile(String url) {
        stopPlayback(false);
        _path = url;
        _configured = false;
        _fileError = null;
        _frameTimes = new double[0];
        _duration = 0;
        _settings = null;
        Movie movie;
        try {
            movie = Mp4Files.read(url);
        } catch (IOException | RuntimeException e) {
            _fileError = Mp4Files.readError(url, e);
            return;
        }
        for (Track track : movie.getTracks()) {
            _duration = Math.max(_duration, track.getDuration() / (double) track.getTrackMetaData().getTimescale());
        }
        Track video = Mp4Files.track(movie, Mp4Files.VIDEO);
        if (video == null && _duration == 0) {
            _fileError = StandIn.error(ErrorCode.INVALID_DATA_FORMAT, url + " holds no media");
        } else if (video != null) {
            long[] durations = video.getSampleDurations();
            double timescale = video.getTrackMetaData().getTimescale();
            _frameTimes = new double[durations.length];
            long time = 0;
            for (int i = 0; i < durations.length; i++) {
                _frameTimes[i] = time / timescale;
                time += durations[i];
            }
            VisualSampleEntry entry = (VisualSampleEntry) video.getSampleEntries().get(0);
            int frameRate = _duration > 0 ? (int) Math.round(durations.length / _duration) : 0;
            _settings = new VideoSettings(entry.getWidth(), entry.getHeight(), 0, frameRate, ColorFormat.NONE,
                    rotation(video));
        }
        Mp4Files.close(movie);
    }

    private static Rotation rotation(Track video) {
        for (Rotation rotation : Rotation.values()) {
            if (StandInMp4Writer.matrix(rotation).equals(video.getTrackMetaData().getMatrix())) {
                return rotation;
            }
        }
        return Rotation.ROTATE0;
    }

    @Override
    public synchronized void play() {
        if (_playback == null) {
            start();
        }
    }

    @Override
    public synchronized void playFromBeginning() {
        stopPlayback(false);
        start();
    }

    /** Ends the playback; the callbacks hear of its end as of a normal one. */
    @Override
    public synchronized void stop() {
        stopPlayback(true);
    }

    private void stopPlayback(boolean report) {
        if (_playback != null) {
            _playback.stopped = true;
            if (report) {
                _playback.finish(null);
            } else {
                _playback.finished.set(true);
            }
            _playback = null;
        }
    }

    private void start() {
        final Error error = (_path == null)
                ? StandIn.error(ErrorCode.INVALID_REQUEST, "no file set") : _fileError;
        if (error != null) {
            StandIn.runOnMain("VideoPlayer.finish", new Runnable() {
                @Override
                public void run() {
                    _callbacks.playerDidFinish(error);
                }
            });
            return;
        }
        _playback = new Playback(_configured ? null : _settings, _frameTimes, _duration);
        _configured = true;
        StandIn.platform.startThread(StandIn.task("VideoPlayer", _playback));
    }

    /** One run through the file. */
    private final class Playback implements Runnable {
        private final VideoSettings _configuration;
        private final double[] _times;
        private final double _length;
        volatile boolean stopped;
        final AtomicBoolean finished = new AtomicBoolean();

        /** configuration is null once the view has been configured for the file. */
        Playback(VideoSettings configuration, double[] times, double length) {
            _configuration = configuration;
            _times = times;
            _length = length;
        }

        @Override
        public void run() {
            if (_configuration != null) {
                _view.configure(_configuration);
            }
            StandIn.runOnMain("VideoPlayer.started", new Runnable() {
                @Override
                public void run() {
                    _callbacks.playerBufferingComplete();
                    _callbacks.playerPlayStateChanged(true);
                }
            });
            long startNs = System.nanoTime();
            for (int i = 0; i < _times.length; i++) {
                if (!waitUntil(startNs, _times[i])) {
                    return;
                }
                _view.requestRender(StandIn.task("frame " + i, new Runnable() {
                    @Override
                    public void run() {
                    }
                }));
                final double position = _times[i];
                StandIn.runOnMain("VideoPlayer.position", new Runnable() {
                    @Override
                    public void run() {
                        _callbacks.playerDidUpdatePosition(position, _length);
                    }
                });
            }
            if (waitUntil(startNs, _length)) {
                synchronized (StandInVideoPlayer.this) {
                    if (_playback == this) {
                        _playback = null;
                    }
                }
                finish(null);
            }
        }

        /** Sleeps until the time (in seconds) of the playback; false once it is stopped. */
        private boolean waitUntil(long startNs, double time) {
            try {
                long waitNs;
                while (!stopped && (waitNs = startNs + (long) (time * 1e9) - System.nanoTime()) > 0) {
                    Thread.sleep(Math.min(waitNs / 1000000 + 1, 50));
                }
            } catch (InterruptedException e) {
                return false;
            }
            return !stopped;
        }

        void finish(final Error error) {
            if (finished.compareAndSet(false, true)) {
                StandIn.runOnMain("VideoPlayer.finish", new Runnable() {
                    @Override
                    public void run() {
                        _callbacks.playerPlayStateChanged(false);
                        _callbacks.playerDidFinish(error);
                    }
                });
            }
        }
    }

    @Override
    public synchronized void setAudioEffect(AudioEffect effect) {
        _effect = effect;
    }

    @Override
    public synchronized AudioEffect getAudioEffect() {
        return _effect;
    }

    @Override
    public boolean isWaitingOnUpload() {
        return false;
    }

    @Override
    public void setTransmission(TransmissionRequest txreq, String videoLocalurl, boolean isWatched, boolean muted) {
        throw new UnsupportedOperationException("the app plays local files only");
    }

    @Override
    public void setStaticTransmission(TransmissionRequest txreq) {
        throw new UnsupportedOperationException("the app plays local files only");
    }

    @Override
    public void pause() {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public double getDuration() {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public double getPosition() {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void setPosition(double position) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void fastForward(boolean enable) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void setRepeat(boolean doRepeat) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public String getContentUrl() {
        throw new UnsupportedOperationException("not used by the app");
    }
}
