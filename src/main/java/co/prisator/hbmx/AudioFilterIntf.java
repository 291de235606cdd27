/*
 * Defines a voice-effect filter over PCM: configure it with an effect, push buffers through
 * filter, then flush. CppProxy forwards each call to native code through a handle. Its destroy
 * frees that handle at most once, whether it is called directly or from finalize.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Voice effect filter over 16-bit PCM. filter returns null while it holds the samples back.
 */
public abstract class AudioFilterIntf {

    public abstract void configure(AudioEffect effect);

    public abstract byte[] filter(byte[] pcm);

    public abstract void flush();

    /**
     * Java handle to a native filter. Call destroy() when done; finalize() is only a fallback.
     */
    public static final class CppProxy extends AudioFilterIntf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected at once, so every proxy holds a non-zero native reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet makes the check and the update one atomic step: only the first caller, on
            // any thread, sees false and frees the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void configure(AudioEffect effect)
        {
            // This check runs only when assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_configure(this.nativeRef, effect);
        }
        private native void native_configure(long _nativeRef, AudioEffect effect);

        @Override
        public byte[] filter(byte[] pcm)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Native code returns the filtered bytes, or null while it holds samples back.
            return native_filter(this.nativeRef, pcm);
        }
        private native byte[] native_filter(long _nativeRef, byte[] pcm);

        @Override
        public void flush()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_flush(this.nativeRef);
        }
        private native void native_flush(long _nativeRef);
    }
}
