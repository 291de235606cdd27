/*
 * CppProxy holds a nonzero native handle and frees it at most once, through destroy or finalize,
 * whichever comes first; use after destroy is caught only when assertions are enabled.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A filter over the bytes of a camera frame. CppProxy forwards each call to native code.
 */
public abstract class RotationFilterIntf
{

    public abstract byte[] filter(byte[] frame);

    public static final class CppProxy extends RotationFilterIntf
    {

        private final long nativeRef;
        /**
         * getAndSet lets exactly one caller, explicit or from finalize, reach nativeDestroy.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused here, so every proxy points at a native object.
            if (nativeRef == 0)
            {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public final void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed)
            {
                nativeDestroy(this.nativeRef);
            }
        }

        protected final void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public final byte[] filter(byte[] frame)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_filter(this.nativeRef, frame);
        }

        private native byte[] native_filter(long _nativeRef, byte[] frame);

        private native void nativeDestroy(long _nativeRef);
    }
}
