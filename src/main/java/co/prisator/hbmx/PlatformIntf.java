package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registration of the platform services that native code calls into.
 */
public abstract class PlatformIntf {

    /**
     * Java handle to the native platform object. setCallbacks is static and needs no handle.
     */
    public static final class CppProxy extends PlatformIntf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        public static native void setCallbacks(PlatformCallbackIntf callbacks);
    }
}
