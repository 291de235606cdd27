package co.prisator.hbmx;

/**
 * Mirroring applied by the rotation filter.
 */
public enum FlipType {
    NONE,
    HORIZONTAL,
    VERTICAL
}
