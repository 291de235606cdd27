/*
 * Records camera video and microphone audio into one MP4 file using two encoder threads that share
 * a run lock. Callers set the formats and renderer, call precharge to build both encoders and
 * start the threads, then call start to open the writer and audio input and wake the threads, and
 * call stop to end. The video thread pulls frames from the frame source. The audio thread reads
 * PCM, pads it with silence and optionally filters it. Both threads pass encoded data to the
 * shared writer; the thread that finishes second finalises the file, and stop waits on a latch
 * until both have cleaned up.
 */
package co.prisator.common.video.recorder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import co.prisator.common.CommonApplication;
import co.prisator.common.activities.FlowManager;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.common.video.codec.Codec;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.common.video.codec.CodecOption;
import co.prisator.common.video.codec.Frame;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.AudioFilterIntf;
import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.Mp4WriterIntf;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoTrackType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class RecordingSession {
    private static final Logger Log = LoggerFactory.getLogger(RecordingSession.class);

    // Completion latch prevents releasing of encoders, etc until the encoding threads have
    // completed their tasks.
    private CountDownLatch _completionLatch = new CountDownLatch(2);
    private Thread _audioEncoderThread;
    private Thread _videoEncoderThread;
    private FrameSource _frameSource;

    /**
     * Shared with the frame source through getRunLock. Encoder threads wait on it for start or
     * release, and the surface frame source also uses it to guard its pending-frame slot.
     */
    private final Object _runLock = new Object();
    private volatile boolean _recording;
    /**
     * Microseconds from System.nanoTime, set in start; the base for frame timestamps, elapsed time
     * and the duration returned by stop.
     */
    private volatile long _startTime;
    /**
     * Unscaled microseconds since start of the last frame accepted by getPtsForFrame; reset to
     * zero in start.
     */
    private volatile long _lastPts;
    private volatile float _targetFrameRate;
    private volatile boolean _mute;
    /**
     * Read only when muted, to size the run of silent AAC frames that stands in for the audio
     * track.
     */
    private volatile long _maxDurationMs;
    private volatile boolean _released;
    private volatile boolean _looped;

    private volatile AudioRecorderIntf _audioRecorder = new AudioRecorder();

    volatile AudioEffect _audioEffect = AudioEffect.NONE;
    private volatile AudioFilterIntf _audioFilter;
    private volatile Mp4WriterIntf _writer;
    private volatile File _outputFile;
    private volatile MediaFormat _audioFormat;
    private volatile String _recordingID;
    private volatile Codec _videoEncoder;
    private volatile MediaFormat _videoFormat;
    private volatile Codec _audioEncoder;
    /**
     * Divides each accepted video timestamp and keeps only every Nth frame; when muted it also
     * shortens the silence. It is used as a divisor and modulus, so it must not be zero.
     */
    private volatile int _speedupFactor = 1;
    /**
     * Counts encoder threads that have finished; when it reaches 2 the writer is finished.
     */
    private volatile int _tracksComplete;

    /**
     * Result of stop: the duration from start until both encoder threads finished, and the effect
     * in force at that time.
     */
    public static class RecordingDetails {
        public long durationMs;
        public AudioEffect lastAudioEffect;
    }

    public void setAudioFormat(MediaFormat audioFormat) {
        _audioFormat = audioFormat;
    }

    public void setVideoFormat(MediaFormat videoFormat) {
        _videoFormat = videoFormat;
    }

    /**
     * Picks how video frames reach the encoder. The flow's recorder type decides, and for any
     * other type the surface path is used only when the camera renderer supports video effects.
     * Must run before precharge and prepareForCamera, which use the frame source.
     */
    public void setRenderer(CameraPreviewRenderer renderer) {
        FlowManager flowManager = CommonApplication.getInstance().getFlow();
        switch (flowManager.recorderType()) {
            case SURFACE:
                _frameSource = new SurfaceFrameSource(this, renderer);
                break;
            case CALLBACK:
                _frameSource = new CallbackFrameSource(this, flowManager.forceSoftwareEncoder());
                break;
            default:
                if (CameraPreviewRenderer.isVideoEffectsSupported()) {
                    _frameSource = new SurfaceFrameSource(this, renderer);
                } else {
                    _frameSource = new CallbackFrameSource(this, flowManager.forceSoftwareEncoder());
                }
                break;
        }
    }

    public void setAudioEffect(AudioEffect audioEffect) {
        _audioEffect = audioEffect;
    }

    public void setLooped(boolean looped) {
        _looped = looped;
    }

    public void setSpeedupFactor(int speedupFactor) {
        _speedupFactor = speedupFactor;
    }

    public void setTargetFrameRate(float targetFrameRate) {
        _targetFrameRate = targetFrameRate;
    }

    public void setMute(boolean mute) {
        _mute = mute;
    }

    public void setMaxDurationMs(long maxDurationMs) {
        _maxDurationMs = maxDurationMs;
    }

    /**
     * Milliseconds since start: both _startTime and now are in microseconds, so 2,500,000 us
     * elapsed gives 2500.
     */
    public long getElapsedTime() {
        final long now = System.nanoTime() / 1000L;
        return (now - _startTime) / 1000L;
    }

    synchronized public boolean isRecording() {
        return _recording;
    }

    synchronized public boolean isReleased() {
        return _released;
    }

    /**
     * Handed to the frame source so it waits and signals on the same monitor as the encoder
     * threads and release.
     */
    public final Object getRunLock() {
        return _runLock;
    }

    /**
     * Needs setRenderer, setAudioFormat and setVideoFormat first. Builds both encoders and starts
     * their threads, which then block on the run lock until start or release, so the encoders
     * exist before start reads their codec data.
     */
    public void precharge() {
        if (_audioFormat == null || _videoFormat == null) {
        }

        // Ask the framesource to prepare itself before we start the camera and record.
        _frameSource.prepareForCamera();

        final CodecOption audioCodecOption = CodecFactory.getAudioEncoderCodecOption();
        _audioEncoder = CodecFactory.createHardwareEncoder();
        _audioEncoder.setFormat(_audioFormat);
        _audioEncoder.configureCodecOption(audioCodecOption);

        final CodecOption videoCodecOption = CodecFactory.getVideoEncoderCodecOption();
        // The color format of the chosen codec option is written into the format before the frame
        // source creates the encoder from it.
        _videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoCodecOption.getColorFormat());
        _videoEncoder = _frameSource.createVideoEncoder(_videoFormat, videoCodecOption);

        _audioEncoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordAudio(_audioEffect);
            }
        }, "AudioEncoder"
        );
        _audioEncoderThread.setPriority(Thread.MAX_PRIORITY);
        _audioEncoderThread.start();

        _videoEncoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordVideo();
            }
        }, "VideoEncoder"
        );
        _videoEncoderThread.setPriority(Thread.MAX_PRIORITY);
        _videoEncoderThread.start();
    }

    /**
     * Requires precharge, because it reads codec data from both encoders and wakes their threads.
     * The output file is always recreated empty, the writer gets the avcC and esds blocks up
     * front, and the microphone starts before the clock is reset.
     */
    public synchronized void start(
            File outputFile,
            String recordingID
    )
            throws Exception {
        long start = System.currentTimeMillis();

        // Uses the mute flag and effect set so far; the audio thread rebuilds the filter later if
        // the effect changes.
        configureVoiceEffectFilter(_audioFormat);

        _recordingID = recordingID;

        _outputFile = outputFile;
        if (_outputFile.exists()) {
            // noinspection ResultOfMethodCallIgnored
            _outputFile.delete();
        }

        // noinspection ResultOfMethodCallIgnored
        _outputFile.createNewFile();

        final CameraManager cameraManager = CameraManager.getInstance();

        final VideoSettings videoSettings = Hbmx.videoSettingsForFormat(_videoFormat,
                cameraManager.getRotation()
        );
        // The audio format is marked as ADTS before the writer's audio settings are derived from
        // it.
        _audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);

        final AudioSettings audioSettings = Hbmx.audioSettingsForFormat(_audioFormat);
        _writer = Hbmx.mp4Writer(_outputFile.getAbsolutePath(),
                true,
                videoSettings,
                audioSettings
        );

        _writer.prepareForWriting();

        _writer.setAvcc(_videoEncoder.getCodecData());
        _writer.setEsds(_audioEncoder.getCodecData());
        _writer.setRecordingId(_recordingID);

        // Mono 16-bit PCM, so one 1024-sample AAC frame is 2048 bytes, matching the read size in
        // recordAudio.
        _audioRecorder.initialize(_audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        _audioRecorder.startRecording();

        // The timestamp base is reset before _recording is set, so frame times from getPtsForFrame
        // count from this moment.
        _lastPts = 0;
        _startTime = System.nanoTime() / 1000L;

        // Setting _recording under the run lock and notifying all wakes both encoder threads at
        // once.
        synchronized (_runLock) {
            _recording = true;
            _runLock.notifyAll();
        }

        Log.info(_recordingID + " Audio encoder - " + _audioEncoder.getName());
        Log.info(_recordingID + " Video encoder - " + _videoEncoder.getName());
        Log.info(
                _recordingID + " recording started - "
                        + (System.currentTimeMillis() - start)
        );
    }

    /**
     * Ends recording by releasing both threads, then blocks until each has run its cleanup and
     * counted down the latch. The duration is measured after that wait, so it includes the time
     * spent draining the encoders.
     */
    public RecordingDetails stop() throws InterruptedException {
        Log.info(_recordingID + " stop");

        synchronized (this) {
            _recording = false;
        }

        release();

        _completionLatch.await();

        Log.info(_recordingID + " stop complete");

        final RecordingDetails details = new RecordingDetails();
        details.lastAudioEffect = _audioEffect;
        details.durationMs = ((System.nanoTime() / 1000L) - _startTime) / 1000L;

        return details;
    }

    /**
     * Wakes everything waiting on the run lock. Encoder threads still waiting for start exit
     * without encoding, a frame source waiting for a frame sees the release, and the encoding
     * loops check _released and wind down.
     */
    public void release() {
        synchronized (_runLock) {
            _released = true;
            _runLock.notifyAll();
        }
    }

    /**
     * Called on an encoder thread with any exception other than InterruptedException, before that
     * thread's cleanup runs.
     */
    abstract public void onRecordingError(Throwable e);

    public void prepareForCamera() {
        _frameSource.prepareForCamera();
    }

    /**
     * frameIntervalUs holds one frame interval. At 30 fps it is 33333 us. Frame 3 is accepted only
     * after more than 66666 us have passed, and more than 16666 us after the last accepted frame.
     * The result is scaled by the speedup factor: with factor 2, 100000 us becomes 50000. -1 means
     * drop the frame. _lastPts keeps the unscaled time.
     */
    public long getPtsForFrame(int numFrame) {
        final long nowUs = System.nanoTime() / 1000L;
        final long pastTimeUs = nowUs - _startTime;
        final long frameIntervalUs = (long) ((1.0f / _targetFrameRate) * 1000L * 1000L);
        // For numFrame 0 the threshold is minus one interval, so the first frame passes this test
        // at once. It still has to clear the half-frame test, since _lastPts starts at zero.
        boolean enoughTimePassed = pastTimeUs > (frameIntervalUs * numFrame - frameIntervalUs);

        // Keeps accepted frames at least half an interval apart even when the camera delivers
        // faster than the target rate.
        boolean deltaGreaterThanHalfFrame = pastTimeUs > (_lastPts + frameIntervalUs / 2);

        if (enoughTimePassed && deltaGreaterThanHalfFrame) {
            _lastPts = pastTimeUs;
            return pastTimeUs / _speedupFactor;
        } else {
            return -1;
        }
    }

    /**
     * Keeps every Nth frame by count: with factor 3, counts 3, 6 and 9 pass; with factor 1 every
     * count passes.
     */
    public boolean shouldIncludeFrame(int frameCount) {
        return frameCount % _speedupFactor == 0;
    }

    private void configureVoiceEffectFilter(MediaFormat audioFormat) {
        // Without an effect, no filter is left from before.
        if (_mute || _audioEffect == AudioEffect.NONE) {
            _audioFilter = null;
            return;
        }

        // An existing filter is flushed before it is replaced by a new one built from the same
        // audio format.
        if (_audioFilter != null) {
            _audioFilter.flush();
        }

        final AudioSettings audioSettings = Hbmx.audioSettingsForFormat(audioFormat);
        _audioFilter = Hbmx.audioFilter(audioSettings);
        _audioFilter.configure(_audioEffect);

    }

    final void recordVideo() {
        try {
            // Wait until 'start' is signalled or we are released.
            synchronized (_runLock) {
                while (!_recording && !_released) {
                    _runLock.wait();
                }
            }
            // If released before start, the thrown exception skips encoding, but the finally block
            // still stops the encoder and counts down the latch.
            if (_released) {
                throw new InterruptedException();
            }

            // The frame source sets up its drawing state on this thread before the encoder starts.
            _frameSource.preEncoderLoop();

            _videoEncoder.start();

            boolean endSent = false;
            // encodeFrame blocks until a frame arrives or the session is released; each pass then
            // drains at most one encoded output buffer.
            while (!_released && _frameSource.encodeFrame()) {
                Frame encodedFrame = _videoEncoder.getNextOutputBuffer();
                if (encodedFrame != null) {
                    writeVideoFrameToOutput(encodedFrame);
                    _videoEncoder.releaseOutputBuffer();
                }
            }

            // Stops new frames arriving before the final drain.
            _frameSource.postEncoderLoop();

            // Finish encoding the last buffer as hard as possible until the encoder signals.
            while (!_videoEncoder.flushed()) {
                if (!endSent) {
                    if (_videoEncoder.getNextInputBuffer(null) == null) {
                        // If input buffer is null then the encoder is busy processing the frames and
                        // we can't send EOS until we have some space available.
                    } else {
                        // The encoder is only available when we're not saturating it, and thus
                        // we only send EOS if there are no other pending.
                        _videoEncoder.reportEndOfStream();
                        endSent = true;
                    }
                }

                // Output is drained on every pass, which also frees the encoder so it can accept
                // the end-of-stream request.
                Frame encodedFrame = _videoEncoder.getNextOutputBuffer();
                if (encodedFrame != null) {
                    writeVideoFrameToOutput(encodedFrame);
                    _videoEncoder.releaseOutputBuffer();
                }
            }
        } catch (InterruptedException ex) {
            // Done.
        } catch (Exception ex) {
            onRecordingError(ex);
        } finally {
            // Stopping and counting the track happen on every exit path. The second thread to get
            // here finishes the writer, so the file is finalised only after both tracks are
            // written; the latch count-down then lets stop return.
            synchronized (this) {
                _videoEncoder.stop();
                _videoEncoder.cleanup();
                _videoEncoder = null;

                synchronized (this) {
                    ++_tracksComplete;
                    if (_writer != null && _tracksComplete == 2) {
                        _writer.finishWriting();
                    }
                }
                _completionLatch.countDown();
            }
            Log.info("video encoding complete");
        }
    }

    private void writeVideoFrameToOutput(Frame encodedFrame) {
        // Codec config output is skipped because start already passed this data to the writer as
        // avcC.
        if (encodedFrame.type == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            return;
        }

        // Copies the bytes between position and limit. The sync-frame flag marks the sample as a
        // key frame for the writer.
        final byte[] videoBytes = new byte[encodedFrame.buffer.remaining()];
        encodedFrame.buffer.get(videoBytes);

        co.prisator.hbmx.Error error = _writer.processEncodedData(videoBytes,
                encodedFrame.presentationTimeUs,
                VideoTrackType.VIDEO,
                encodedFrame.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME
        );
        // Writer errors become exceptions that end the video loop and reach onRecordingError.
        if (error != null) {
            throw new IllegalStateException(error.getMessage());
        }
    }

    /**
     * Runs on the audio thread. Reads PCM into encoder input buffers, applies the voice filter,
     * timestamps each buffer as one AAC frame, then writes the encoded frames with ADTS headers to
     * the shared writer.
     */
    final void recordAudio(AudioEffect audioEffect) {
        try {
            // Wait until 'start' is signalled
            synchronized (_runLock) {
                while (!_recording && !_released) {
                    _runLock.wait();
                }
            }
            if (_released) {
                throw new InterruptedException();
            }

            _audioEncoder.start();


            // One AAC frame is 1024 samples. At 44100 Hz, aacFrameDuration is 23219 us and
            // aacFramesPerSecond is 43. When muted, a 10000 ms maximum at speedup 1
            // gives 430 silent frames, about 10 s. Otherwise 43 * 100 / 1000 gives 4 frames, about
            // 93 ms.
            final int sampleRate = _audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            final long aacFrameDuration = 1024 * 1000000 / sampleRate;
            int aacFramesPerSecond = sampleRate / 1024;
            final long numSilentFrames;
            if (_mute) {
                // No audio tracks, so calculate the length of the video to add
                // audio to
                numSilentFrames = (aacFramesPerSecond * _maxDurationMs) / _speedupFactor / 1000;
            } else {
                // add 100ms of silence
                numSilentFrames = (aacFramesPerSecond * 100) / 1000;
            }

            // All zeros: 1024 mono 16-bit samples, which is one AAC frame of silence.
            final byte[] silentBytes = new byte[2048];

            // Advances by aacFrameDuration for each queued buffer, independent of the wall clock:
            // 0, 23219, 46438 us at 44100 Hz.
            long audioPtsUs = 0;
            int silentFramesAdded = 0;
            AudioEffect lastAudioEffect = audioEffect;
            boolean endSignalled = false;
            ByteBuffer inputBuffer = null;
            boolean adtsChecked = false;
            boolean adtsSupported = false;
            // Presentation time of the last written frame; -1 lets the first frame through.
            long lastOutputTime = -1;

            while (!_released && !endSignalled) {
                // An effect change made through setAudioEffect is picked up here by rebuilding the
                // filter.
                if (lastAudioEffect != _audioEffect) {
                    configureVoiceEffectFilter(_audioFormat);
                    lastAudioEffect = _audioEffect;
                }

                // Do this until we fill the input
                if (inputBuffer == null) {
                    // A buffer is kept across passes until its data is queued, so a filter that
                    // returns null leaves it for reuse.
                    inputBuffer = _audioEncoder.getNextInputBuffer(null);
                }
                if (inputBuffer != null) {
                    final int read = _audioRecorder.read(inputBuffer, 2048);
                    // While silent frames remain, zeros overwrite the samples just read, and the
                    // read count still sets how many bytes are taken. When muted, the loop ends
                    // after the pass in which the silent frames run out.
                    if (silentFramesAdded < numSilentFrames) {
                        inputBuffer.limit(2048);
                        inputBuffer.put(silentBytes);
                        inputBuffer.rewind();
                        silentFramesAdded++;
                    } else if (_mute) {
                        endSignalled = true;
                    }

                    inputBuffer.limit(read);
                    final byte[] audioData = new byte[inputBuffer.remaining()];
                    inputBuffer.get(audioData);

                    // Rewind so future writes start at the beginning
                    inputBuffer.rewind();

                    // With a filter, its output replaces the input. A null result means nothing is
                    // queued yet and the buffer is kept.
                    final byte[] filteredAudio = (_audioFilter != null)
                            ? _audioFilter.filter(audioData)
                            : audioData;
                    if (filteredAudio != null) {
                        inputBuffer.limit(filteredAudio.length);
                        inputBuffer.put(filteredAudio);

                        _audioEncoder.queueSample(inputBuffer.limit(), audioPtsUs, 0);

                        // At this point the encoder owns the buffer and it's considered no longer available.
                        // It will be null until a new buffer is ready.
                        inputBuffer = null;

                        // Sync the timings
                        audioPtsUs += aacFrameDuration;
                    }
                }

                Frame encodedFrame = _audioEncoder.getNextOutputBuffer();
                if (encodedFrame != null) {

                    boolean isCodecConfig = encodedFrame.type == MediaCodec.BUFFER_FLAG_CODEC_CONFIG;

                    // We can't write the same frame twice
                    if (!isCodecConfig && encodedFrame.presentationTimeUs > lastOutputTime) {
                        // ADTS presence is tested once, on the first written frame, and assumed
                        // for the rest. If it is absent, a header is built for each frame and
                        // written ahead of the data.
                        if (!adtsChecked) {
                            adtsSupported = AacParser.hasAdtsHeader(encodedFrame);
                            adtsChecked = true;
                        }

                        final ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream();
                        if (!adtsSupported) {
                            final byte[] adtsHeader
                                    = AacParser.adtsHeaderForFrame(encodedFrame, _audioFormat);
                            audioBuffer.write(adtsHeader);
                        }

                        // unpack the output data
                        final ByteBuffer buffer = encodedFrame.buffer;
                        final byte[] encodedAudio = new byte[buffer.remaining()];
                        encodedFrame.buffer.get(encodedAudio, 0, buffer.remaining());
                        audioBuffer.write(encodedAudio);

                        // Every audio frame is marked as a sync sample; errors become exceptions
                        // handled below.
                        co.prisator.hbmx.Error error = _writer.processEncodedData(audioBuffer.toByteArray(),
                                encodedFrame.presentationTimeUs,
                                VideoTrackType.AUDIO,
                                true
                        );
                        if (error != null) {
                            throw new IllegalStateException(error.getMessage());
                        }

                        lastOutputTime = encodedFrame.presentationTimeUs;
                    }

                    // Output buffers are released whether or not their data was written.
                    _audioEncoder.releaseOutputBuffer();
                }
            }
        } catch (InterruptedException inEx) {
            // Done.
        } catch (Exception ex) {
            onRecordingError(ex);
        } finally {
            // Cleanup runs on every exit path: the filter is flushed, the microphone is stopped
            // and released, and the encoder is stopped. As in recordVideo, the second thread to
            // finish finishes the writer before counting down the latch.
            synchronized (this) {
                if (_audioFilter != null) {
                    _audioFilter.flush();
                }
                if (_audioRecorder != null) {
                    _audioRecorder.stopRecording();
                    _audioRecorder.release();
                    _audioRecorder = null;
                }
                _audioEncoder.stop();
                _audioEncoder.cleanup();
                _audioEncoder = null;

                synchronized (this) {
                    ++_tracksComplete;
                    if (_writer != null && _tracksComplete == 2) {
                        _writer.finishWriting();
                    }
                }
                _completionLatch.countDown();
            }
            Log.info("audio encoding complete");
        }
    }
}
