package co.prisator.hbmx;

/**
 * Channel layouts of an audio output.
 */
public enum AudioChannelConfig {
    STEREO,
    MONO
}
