/*
 * An immutable value holder for audio stream settings: every field is final and set once by the
 * constructor.
 */
package co.prisator.hbmx;

/**
 * Audio stream settings. adts tells whether each encoded frame carries an ADTS header.
 */
public final class AudioSettings {

    public AudioSettings(
            int sampleRate,
            int bitRate,
            int channelCount,
            boolean adts
    ) {
        this.mSampleRate = sampleRate;
        this.mBitRate = bitRate;
        this.mChannelCount = channelCount;
        this.mAdts = adts;
    }

    public final int getSampleRate() { return mSampleRate; }

    public final int getBitRate() { return mBitRate; }

    public final int getChannelCount() { return mChannelCount; }

    public final boolean getAdts() { return mAdts; }

    /**
     * Package-private and final, so code in this package can read it directly instead of through
     * the getter.
     */
    final int mSampleRate;

    final int mBitRate;

    final int mChannelCount;

    final boolean mAdts;

}
