/*
 * Progress callbacks for an HTTP transfer: dataAvailable reports a size of available data and
 * complete delivers the final HttpResponse. CppProxy forwards both to a native object through its
 * handle and frees that object once, on destroy or at finalization.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HttpProgressIntf {

    public abstract void dataAvailable(

            /** size of data available */
            int size
    );

    public abstract void complete(HttpResponse response);

    public static final class CppProxy extends HttpProgressIntf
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
            // getAndSet makes the check and the flag change one atomic step, so the native object
            // is freed once even if destroy and the finalizer both run.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void dataAvailable(int size)
        {
            // Runs only with assertions enabled; neither callback may be used after destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_dataAvailable(this.nativeRef, size);
        }
        private native void native_dataAvailable(long _nativeRef, int size);

        @Override
        public void complete(HttpResponse response)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_complete(this.nativeRef, response);
        }
        private native void native_complete(long _nativeRef, HttpResponse response);
    }
}
