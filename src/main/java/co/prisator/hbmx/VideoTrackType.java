package co.prisator.hbmx;

/**
 * The track of an MP4 that encoded data belongs to.
 */
public enum VideoTrackType {
    VIDEO,
    AUDIO
}
