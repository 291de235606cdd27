package co.prisator.stubs.hbmx;

import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.AudioFilterIntf;

/**
 * Stand-in for the voice effect filter of the absent library hbmx_android. The voice DSP belongs
 * to the media engine, so the samples pass through unchanged; the effect is kept.
 */
final class StandInAudioFilter extends AudioFilterIntf {

    private volatile AudioEffect _effect = AudioEffect.NONE;

    @Override
    public void configure(AudioEffect effect) {
        _effect = effect;
    }

    @Override
    public byte[] filter(byte[] pcm) {
        return pcm;
    }

    @Override
    public void flush() {
    }
}
