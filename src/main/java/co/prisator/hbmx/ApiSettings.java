/*
 * Immutable pair of settings passed into native initialization: the build type and whether
 * animated thumbnails are enabled.
 */
package co.prisator.hbmx;

public final class ApiSettings {

    /**
     * Public constructor.
     */
    public ApiSettings(
            /** Build Settings **/
            BuildType buildType,
            /** Enables animated thumbs. */
            boolean enableAnimatedThumbs
    ) {
        this.mBuildType = buildType;
        this.mEnableAnimatedThumbs = enableAnimatedThumbs;
    }

    public final BuildType getBuildType() { return mBuildType; }

    public final boolean getEnableAnimatedThumbs() { return mEnableAnimatedThumbs; }

    /**
     * Package-private and final, so code in this package can read the fields directly but nothing
     * can change them after construction.
     */
    final BuildType mBuildType;

    final boolean mEnableAnimatedThumbs;

}
