package co.prisator.hbmx;

/**
 * A picture handed to native code, such as a watermark. data holds the pixels in colorFormat.
 */
public final class Image {

    public Image(
            byte[] data,
            int width,
            int height,
            ColorFormat colorFormat
    ) {
        this.mData = data;
        this.mWidth = width;
        this.mHeight = height;
        this.mColorFormat = colorFormat;
    }

    public final byte[] getData() { return mData; }

    public final int getWidth() { return mWidth; }

    public final int getHeight() { return mHeight; }

    public final ColorFormat getColorFormat() { return mColorFormat; }

    final byte[] mData;

    final int mWidth;

    final int mHeight;

    final ColorFormat mColorFormat;

}
