/*
 * Declares the steps of writing an MP4 file through native code. These are: setting the video
 * (avcC) and audio (esds) configuration bytes, a recording id, a prepare step, passing encoded
 * samples with microsecond timestamps and a track type, and finishWriting or discard. Most steps
 * return an Error. CppProxy forwards every call with its native handle and frees the native object
 * once, on destroy or at finalization.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Mp4WriterIntf {

    public abstract Error setAvcc(byte[] buf);

    public abstract Error setEsds(byte[] buf);

    public abstract void setRecordingId(String recordingId);

    public abstract Error prepareForWriting();

    /**
     * Returns nothing, so unlike the other steps it reports no Error.
     */
    public abstract void discard();

    public abstract Error processEncodedData(
            byte[] data,
            long timestampUsec,
            VideoTrackType videoTrackType,
            boolean endOfStream
    );

    public abstract Error finishWriting();

    public static final class CppProxy extends Mp4WriterIntf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected, so every proxy holds a nonzero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet checks and sets the flag in one atomic step, so repeated or concurrent
            // calls free the native object only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Frees the native object if destroy was never called; after an explicit destroy the
            // flag makes this call do nothing.
            destroy();
            super.finalize();
        }

        @Override
        public Error setAvcc(byte[] buf)
        {
            // Every method repeats this check, which runs only with assertions enabled, so no
            // method may be called after destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setAvcc(this.nativeRef, buf);
        }
        private native Error native_setAvcc(long _nativeRef, byte[] buf);

        @Override
        public Error setEsds(byte[] buf)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setEsds(this.nativeRef, buf);
        }
        private native Error native_setEsds(long _nativeRef, byte[] buf);

        @Override
        public void setRecordingId(String recordingId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setRecordingId(this.nativeRef, recordingId);
        }
        private native void native_setRecordingId(long _nativeRef, String recordingId);

        @Override
        public Error prepareForWriting()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_prepareForWriting(this.nativeRef);
        }
        private native Error native_prepareForWriting(long _nativeRef);

        @Override
        public void discard()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_discard(this.nativeRef);
        }
        private native void native_discard(long _nativeRef);

        @Override
        public Error processEncodedData(byte[] data, long timestampUsec, VideoTrackType videoTrackType, boolean endOfStream)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // All arguments go unchanged to native code along with the handle, and the native
            // Error is returned as is; this layer does not check data, timestamp or end-of-stream.
            return native_processEncodedData(this.nativeRef, data, timestampUsec, videoTrackType, endOfStream);
        }
        private native Error native_processEncodedData(long _nativeRef, byte[] data, long timestampUsec, VideoTrackType videoTrackType, boolean endOfStream);

        @Override
        public Error finishWriting()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_finishWriting(this.nativeRef);
        }
        private native Error native_finishWriting(long _nativeRef);
    }
}
