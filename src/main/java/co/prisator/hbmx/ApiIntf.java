/*
 * Declares the static native entry points of the hbmx library. One call hands over the app
 * callbacks and settings, another registers analytics callbacks, and the rest build codec, filter,
 * writer, player and converter objects or return the transmission manager. CppProxy holds a native
 * handle and frees it once, whether destroy is called directly or the garbage collector finalizes
 * the proxy.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ApiIntf {

    public static native void initializeAppInterface(AppCallbackIntf appInterface, ApiSettings settings);

    public static native TransmissionManagerIntf getTransmissionManager();

    public static native void enableAnalytics(AnalyticsIntf analyticsCallbacks);

    public static native AudioFilterIntf audioFilter(AudioSettings settings);

    public static native H264DecoderIntf h264Decoder();

    public static native H264EncoderIntf h264Encoder(VideoSettings settings);

    public static native Mp4WriterIntf mp4Writer(
            String strFile,
            boolean b,
            VideoSettings videoSettings,
            AudioSettings audioSettings
    );

    public static native RotationFilterIntf rotationFilter(
            VideoSettings videoSettings,
            Rotation rotation,
            FlipType flipType);

    public static native VideoPlayerIntf videoPlayer(
            GLViewIntf viewIntf,
            VideoPlayerCallbackIntf videoPlayerCallbackIntf);

    public static native VideoConverterIntf videoConverter(String strInputFile, String strOutputFile);


    public static final class CppProxy extends ApiIntf
    {
        /**
         * Handle to the native object; the constructor rejects zero, so a proxy always holds a
         * nonzero handle.
         */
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
            // getAndSet flips the flag and reads its old value in one atomic step, so repeated or
            // concurrent calls, including the later finalizer call, free the native object only
            // once.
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
