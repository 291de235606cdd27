/*
 * Streams 16-bit PCM from an AudioFrameProvider to an Android AudioTrack. setPlaybackFrameProvider
 * must run first: it stores the settings the getters read, builds and starts the track, estimates
 * the output latency and starts a thread that pulls frames and writes them until _complete is set.
 * stopPlayback sets that flag and joins the thread, which then stops and releases the track and
 * clears _audioTrack.
 */
package co.prisator.hbmx;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.lang.reflect.Method;

public class PlatformAudioOutput extends AudioOutputIntf
{
    /**
     * Multiplier on the platform minimum buffer size; a 4096-byte minimum gives a 20480-byte track
     * buffer.
     */
    private static int FRAMES_TO_BUFFER = 5;
    static int FRAME_SAMPLE_COUNT = 1024;
    AudioFrameProvider _provider;
    AudioTrack _audioTrack;
    private Thread _playThread;
    private AudioSettings _settings;
    /**
     * Volatile so the play thread sees the flag that stopPlayback sets from another thread.
     */
    volatile boolean _complete;
    /**
     * Microseconds; stays at the 250000 default (250 ms) unless the reflective latency query
     * succeeds.
     */
    private long _playbackLatencyUs;

    @Override
    public void setPlaybackFrameProvider(AudioFrameProvider frameProvider, AudioSettings settings)
    {
        _provider = frameProvider;
        _settings = settings;
        _complete = false;

        int channelConfig = (settings.getChannelCount() == 2 ?
                AudioFormat.CHANNEL_OUT_STEREO :
                AudioFormat.CHANNEL_OUT_MONO);
        int minBufferSize = AudioTrack.getMinBufferSize(settings.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        _audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                settings.getSampleRate(),
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * FRAMES_TO_BUFFER,
                AudioTrack.MODE_STREAM);

        _audioTrack.play();

        _playbackLatencyUs = 250000;
        try
        {
            // AudioTrack.getLatency is hidden API, so it is called through reflection
            Method getLatencyMethod = AudioTrack.class.getMethod("getLatency", (Class<?>[]) null);
            if (null != getLatencyMethod)
            {
                try
                {
                    Integer latencyMs = (Integer) getLatencyMethod.invoke(_audioTrack, (Object[]) null);
                    // A reading of 120 ms becomes 120000 us and negative readings clamp to 0; a
                    // null result fails unboxing and is caught, which keeps the default.
                    long latencyUs = Math.max(latencyMs * 1000L, 0L);
                    // Latencies above 5 seconds are treated as bogus
                    if (latencyUs > (5 * 1000 * 1000))
                    {
                        latencyUs = 0;
                    }

                    _playbackLatencyUs = latencyUs;
                }
                catch (Exception ignored)
                {
                }
            }
        }
        catch (NoSuchMethodException ignored)
        {
        }

        _playThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // write blocks while the track buffer is full, which paces this loop to playback;
                // a null frame writes nothing and the loop asks again.
                while (!_complete)
                {
                    byte[] frame = _provider.provideAudioFrame(FRAME_SAMPLE_COUNT);
                    if (frame != null)
                    {
                        _audioTrack.write(frame, 0, frame.length);
                    }
                }

                // Stop and release run on this thread after the last write, so they never overlap
                // a write in progress.
                if (_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
                {
                    _audioTrack.stop();
                }
                _audioTrack.release();
                _audioTrack = null;
            }
        });
        _playThread.start();

    }

    @Override
    public AudioChannelConfig getChannelConfig()
    {
        // Reads _settings, so setPlaybackFrameProvider must have run.
        return (_settings.getChannelCount() == 2 ? AudioChannelConfig.STEREO : AudioChannelConfig.MONO);
    }

    @Override
    public long getPlaybackLatencyUs()
    {
        return _playbackLatencyUs;
    }

    @Override
    public int getSampleRate()
    {
        return _settings.getSampleRate();
    }

    @Override
    public void setPlaybackRate(double sampleRate)
    {
        // The fractional part of the rate is dropped, so 44100.9 becomes 44100.
        _audioTrack.setPlaybackRate((int) sampleRate);
    }

    public boolean play()
    {
        return true;
    }

    public void pause()
    {

    }

    @Override
    public void stopPlayback()
    {
        if (_audioTrack != null)
        {
            _complete = true;
            try {
                // Returns only after the play thread has stopped and released the track.
                _playThread.join();
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }
}
