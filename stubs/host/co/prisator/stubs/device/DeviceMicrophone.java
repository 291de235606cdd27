/*
 * Stand-in device for Robolectric: the microphone. A real one can't be had here, so this shadow of
 * android.media.AudioRecord (registered in robolectric.properties, in place of Robolectric's
 * ShadowAudioRecord) records a test tone: a 440 Hz sine at half scale, 16 bit PCM on each of the
 * record's channels, read into direct buffers at the record's sample rate in real time (a
 * blocking read waits until the samples it returns would have been captured). While {@link #held},
 * a record fails to initialize, as it does on Android. It hears nothing.
 */
package co.prisator.stubs.device;

import android.media.AudioRecord;
import android.os.Parcel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioRecord.class)
public class DeviceMicrophone {
    private static final double TONE_HZ = 440;

    @RealObject
    private AudioRecord _record;
    private long _startNs;
    private long _frames;

    /** Set while another app holds the microphone: a record made then fails to initialize. */
    public static volatile boolean held;

    @Implementation
    protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
            int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] sessionId,
            Parcel attributionSource, long nativeRecordInJavaObj, int maxSharedAudioHistoryMs,
            int halInputFlags) {
        return held ? AudioRecord.ERROR : AudioRecord.SUCCESS;
    }

    /** 100 ms of 16 bit samples. */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 10 * channelCount * 2;
    }

    @Implementation
    protected synchronized int native_start(int syncEvent, int sessionId) {
        _startNs = System.nanoTime();
        _frames = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected synchronized int native_read_in_direct_buffer(Object buffer, int sizeInBytes, boolean blocking) {
        ByteBuffer out = ((ByteBuffer) buffer).duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int rate = _record.getSampleRate();
        int channels = _record.getChannelCount();
        int frames = Math.min(sizeInBytes, out.capacity()) / (2 * channels);
        if (blocking) {
            long dueMs = (_frames + frames) * 1000 / rate - (System.nanoTime() - _startNs) / 1000000;
            if (dueMs > 0) {
                try {
                    Thread.sleep(dueMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        for (int i = 0; i < frames; i++) {
            short sample = (short) (16384 * Math.sin(2 * Math.PI * TONE_HZ * (_frames + i) / rate));
            for (int c = 0; c < channels; c++) {
                out.putShort((i * channels + c) * 2, sample);
            }
        }
        _frames += frames;
        return frames * 2 * channels;
    }
}
