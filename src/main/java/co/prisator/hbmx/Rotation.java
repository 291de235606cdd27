package co.prisator.hbmx;

/**
 * Clockwise rotations in steps of 90 degrees.
 */
public enum Rotation {
    ROTATE0,
    ROTATE90,
    ROTATE180,
    ROTATE270
}
