/*
 * Wraps an AudioRecord that captures from the camcorder audio source. initialize must succeed
 * before startRecording or read, since neither checks for a missing recorder. read returns the
 * count from AudioRecord and turns the invalid-operation and bad-value codes into exceptions.
 * stopRecording and release do nothing when no recorder exists.
 */
package co.prisator.common.video.recorder;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioRecorder implements AudioRecorderIntf {

    private static final Logger Log = LoggerFactory.getLogger(AudioRecorder.class);
    private AudioRecord _record;

    @Override
    public void initialize(int sampleRate, int channelCount, int encoding) throws IllegalArgumentException {
        int inBufSize = AudioRecord.getMinBufferSize(sampleRate, channelCount, encoding);
        // The buffer is ten times the reported minimum. For example, a minimum of 3584 bytes gives
        // 35840.
        _record = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, sampleRate, channelCount, encoding, inBufSize * 10);
        if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
            // The failed recorder is released and dropped before the throw, so stopRecording and
            // release later see null and do nothing.
            _record.release();
            _record = null;
            throw new IllegalArgumentException("Audio recorder failed to initialize");
        }
    }

    public static int getMinBufferSize(int sampleRate, int channelCount, int encoding) {
        return AudioRecord.getMinBufferSize(sampleRate, channelCount, encoding);
    }

    public void startRecording() {
        _record.startRecording();
    }

    public void stopRecording() {
        if (_record != null) {
            _record.stop();
        }
    }

    @Override
    public int read(ByteBuffer inbuf, int bufferSize) throws IllegalArgumentException {
        // Any negative code other than the two checked below is returned unchanged to the caller.
        int recordedBufSize = _record.read(inbuf, bufferSize);
        if (recordedBufSize == AudioRecord.ERROR_INVALID_OPERATION || recordedBufSize == AudioRecord.ERROR_BAD_VALUE) {
            throw new IllegalArgumentException("Failed to read from audio pipe: " + recordedBufSize);
        }

        return recordedBufSize;
    }

    @Override
    public void release() {
        if (_record != null) {
            _record.release();
        }
    }
}
