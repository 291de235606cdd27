package co.prisator.stubs.hbmx;

import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.VideoUtilsIntf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VideoUtilsIntf.convertToRotationDegrees of the absent library
 * hbmx_android.
 */
@Implements(value = VideoUtilsIntf.class, isInAndroidSdk = false)
public class ShadowVideoUtilsIntf {

    @Implementation
    protected static int convertToRotationDegrees(Rotation rotation) {
        switch (rotation) {
            case ROTATE90:
                return 90;
            case ROTATE180:
                return 180;
            case ROTATE270:
                return 270;
            default:
                return 0;
        }
    }
}
