/*
 * Exposes the native convertToRotationDegrees helper as a static method that needs no instance.
 * CppProxy only holds and frees a native handle.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static video helpers in native code.
 */
public abstract class VideoUtilsIntf {

    /**
     * Implemented natively and callable without any proxy or handle.
     */
    public static native int convertToRotationDegrees(Rotation rotation);

    /**
     * Java handle to a native object; only the static helper above is used.
     */
    public static final class CppProxy extends VideoUtilsIntf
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
            // getAndSet lets only the first call to destroy, whether direct or from finalize, free
            // the handle.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }
    }
}
