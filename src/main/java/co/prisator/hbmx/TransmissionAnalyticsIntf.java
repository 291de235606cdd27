/*
 * Reports two events per transmission id: its receipt with a timestamp, and the user notification
 * with its ReceiveScenario. CppProxy forwards both to a native object through a nonzero handle and
 * frees that object at most once; use after destroy is caught only by assertions, when enabled.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TransmissionAnalyticsIntf
{
    public abstract void transmissionReceived(String transmissionId, long timestamp);
    public abstract void userNotified(String transmissionId, ReceiveScenario scenario);

    public static final class CppProxy extends TransmissionAnalyticsIntf
    {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0L)
            {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        private native void native_transmissionReceived(long nativeRef, String transmissionId, long timestamp);

        private native void native_userNotified(long nativeRef, String transmissionId, ReceiveScenario scenario);

        public final void destroy()
        {
            // Only the first of any destroy calls, including the one from finalize, sees false and
            // frees the native object.
            boolean wasDestroyed = this.destroyed.getAndSet(true);
            if (!wasDestroyed)
            {
                nativeDestroy(this.nativeRef);
            }
        }

        protected final void finalize() throws Throwable
        {
            // Frees the native object when garbage collection reaches a proxy that destroy never
            // released.
            destroy();
            super.finalize();
        }

        public final void transmissionReceived(String transmissionId, long timestamp)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The timestamp passes through unchanged as a long; this code sets no unit for it.
            native_transmissionReceived(this.nativeRef, transmissionId, timestamp);
        }

        public final void userNotified(String transmissionId, ReceiveScenario scenario)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_userNotified(this.nativeRef, transmissionId, scenario);
        }

    }
}
