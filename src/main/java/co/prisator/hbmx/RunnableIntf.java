/*
 * Task type shared with native code: PlatformImpl and SerialTaskQueue run it and use getName to
 * name the thread that runs it. CppProxy forwards run and getName to a native object through its
 * nonzero handle and frees that object at most once, from destroy or finalize.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RunnableIntf
{
    public abstract void run();
    public abstract String getName();

    public static final class CppProxy extends RunnableIntf
    {

        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0)
            {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        /**
         * The flag flips atomically, so of several destroy calls only the first reaches
         * nativeDestroy.
         */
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

        public final void run()
        {
            // Checked only when the JVM runs with assertions enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_run(this.nativeRef);
        }

        public final String getName()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getName(this.nativeRef);
        }

        private native void nativeDestroy(long _nativeRef);

        private native void native_run(long _nativeRef);

        private native String native_getName(long _nativeRef);
    }
}
