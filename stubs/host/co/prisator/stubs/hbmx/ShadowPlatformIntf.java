package co.prisator.stubs.hbmx;

import co.prisator.hbmx.PlatformCallbackIntf;
import co.prisator.hbmx.PlatformIntf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native PlatformIntf.CppProxy.setCallbacks of the absent library hbmx_android:
 * it keeps the platform services that the other stand-in classes work through.
 */
@Implements(value = PlatformIntf.CppProxy.class, isInAndroidSdk = false)
public class ShadowPlatformIntf {

    @Implementation
    protected static void setCallbacks(PlatformCallbackIntf callbacks) {
        StandIn.platform = callbacks;
    }
}
