package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Source of decoded PCM frames for an AudioOutputIntf. provideAudioFrame returns null while no
 * frame is ready.
 */
public abstract class AudioFrameProvider {

    public abstract byte[] provideAudioFrame(int sampleCount);

    /**
     * Java handle to a native frame provider. Call destroy() when done; finalize() is only a
     * fallback.
     */
    public static final class CppProxy extends AudioFrameProvider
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

        @Override
        public byte[] provideAudioFrame(int sampleCount)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_provideAudioFrame(this.nativeRef, sampleCount);
        }
        private native byte[] native_provideAudioFrame(long _nativeRef, int sampleCount);
    }
}
