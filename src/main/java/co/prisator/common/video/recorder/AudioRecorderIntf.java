/*
 * Defines an audio capture source that is initialized, started, read into a ByteBuffer, stopped
 * and released.
 */
package co.prisator.common.video.recorder;

import java.nio.ByteBuffer;

public interface AudioRecorderIntf {
    public void initialize(int sampleRate, int channelCount, int encoding) throws IllegalArgumentException;
    public void startRecording();
    public void stopRecording();
    public void release();
    public int read(ByteBuffer inBuf, int bufferSize) throws IllegalArgumentException, InterruptedException;
}
