package co.prisator.hbmx;

/**
 * Crop modes of VideoConverterIntf.convertToAnimatedGif. The app makes no GIFs, so it names none.
 */
public enum CropType {
}
