/*
 * An immutable holder of a video stream's size, bit rate, frame rate, pixel format and rotation;
 * every field is final and set once by the constructor.
 */
package co.prisator.hbmx;

/**
 * Video stream settings. A bit rate or frame rate of 0 means unknown.
 */
public final class VideoSettings {

    public VideoSettings(
            int width,
            int height,
            int bitRate,
            int frameRate,
            ColorFormat colorFormat,
            Rotation rotation
    ) {
        this.mWidth = width;
        this.mHeight = height;
        this.mBitRate = bitRate;
        // A 0 here or in bitRate means unknown, so any reader that divides by it has to check
        // first.
        this.mFrameRate = frameRate;
        this.mColorFormat = colorFormat;
        // Rotation in 90 degree clockwise steps; VideoUtilsIntf.convertToRotationDegrees turns it
        // into degrees.
        this.mRotation = rotation;
    }

    public final int getWidth() { return mWidth; }

    public final int getHeight() { return mHeight; }

    public final int getBitRate() { return mBitRate; }

    public final int getFrameRate() { return mFrameRate; }

    public final ColorFormat getColorFormat() { return mColorFormat; }

    public final Rotation getRotation() { return mRotation; }

    final int mWidth;

    final int mHeight;

    final int mBitRate;

    final int mFrameRate;

    final ColorFormat mColorFormat;

    final Rotation mRotation;

}
