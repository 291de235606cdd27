/*
 * H.264 decoding in the native library: decode takes encoded bytes and returns output bytes, and
 * flush returns bytes without taking new input. CppProxy forwards each call to native code with
 * its handle and frees the native object once, on destroy or at finalization.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class H264DecoderIntf {

    public abstract byte[] decode(byte[] data);

    public abstract byte[] flush();

    public static final class CppProxy extends H264DecoderIntf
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
            // getAndSet makes the check and the flag change one atomic step, so destroy and the
            // finalizer together free the native object only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public byte[] decode(byte[] data)
        {
            // This check runs only when assertions are enabled, so no method may be called after
            // destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_decode(this.nativeRef, data);
        }
        private native byte[] native_decode(long _nativeRef, byte[] data);

        @Override
        public byte[] flush()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_flush(this.nativeRef);
        }
        private native byte[] native_flush(long _nativeRef);
    }
}
