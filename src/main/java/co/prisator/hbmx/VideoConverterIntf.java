package co.prisator.hbmx;

/** 
 * VideoConverter
 * 
 * Engine for performing operations on a video file.
 */
public abstract class VideoConverterIntf
{
    /** 
     * addWatermarkToVideo:
     * 
     * Creates a new video whose first frame is overlaid with this image
     * 
     * Note: x and y are specified relative to the video's pixel dimensions and those of the image.
     * In other words, an image that is the same dimensions as the source video with x and y equal to 0
     * will overlay perfectly.
     */
    public abstract Error addWatermarkToVideo(Image watermarkImage, int x, int y, int width, int height);

    /** 
     * addWatermarkToAnimatedGif:
     * 
     * Returns an animated gif that is overlaid with this image on every frame
     * 
     * Note: x and y are specified relative to the video's pixel dimensions and those of the image.
     * In other words, an image that is the same dimensions as the source video with x and y equal to 0
     * will overlay perfectly.
     */
    public abstract Error addWatermarkToAnimatedGif(Image watermarkImage, int x, int y, int width, int height);

    /** 
     * applyAudioEffect:
     * 
     * Creates a new video with the audio effect applied.
     */
    public abstract Error applyAudioEffect(AudioEffect effect);

    /** 
     * convertToMp4AudioWithEffect:
     * 
     * Creates an MP4 with the only audio channel from the source video and applies an effect.
     */
    public abstract Error convertToMp4AudioWithEffect(AudioEffect effect);

    /** 
     * convertToAnimatedGif:
     * 
     * Creates an animated GIF with a cropped portion of the video embedded.
     */
    public abstract Error convertToAnimatedGif(int fps, CropType croptype, int height, int width);

    /**
     * Java handle for a native video converter. It follows the same lifetime rules as the other
     * proxies: one native object per proxy, released once.
     */
    public static final class CppProxy extends VideoConverterIntf
    {
        private final long nativeRef;
        private final java.util.concurrent.atomic.AtomicBoolean destroyed = new java.util.concurrent.atomic.AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle refers to no native object, so construction fails at once.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }


        private native void nativeDestroy(long nativeRef);

        public void destroy()
        {
            // The atomic getAndSet lets only the first caller, explicit or finalizer, reach
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws Throwable
        {
            // Fallback release when destroy was never called; it does nothing after an explicit
            // destroy.
            destroy();
            super.finalize();
        }

        @Override
        public Error addWatermarkToVideo(Image watermarkImage, int x, int y, int width, int height)
        {
            // Checked only with assertions enabled. The outcome of the operation comes back as the
            // returned Error value.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_addWatermarkToVideo(this.nativeRef, watermarkImage, x, y, width, height);
        }

        private native Error native_addWatermarkToVideo(long _nativeRef, Image watermarkImage, int x, int y, int width, int height);

        @Override
        public Error addWatermarkToAnimatedGif(Image watermarkImage, int x, int y, int width, int height)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Takes the same x, y, width, height order as addWatermarkToVideo.
            return native_addWatermarkToAnimatedGif(this.nativeRef, watermarkImage, x, y, width, height);
        }

        private native Error native_addWatermarkToAnimatedGif(long _nativeRef, Image watermarkImage, int x, int y, int width, int height);

        /**
         * Argument order differs from the watermark methods: height comes before width here. Both
         * are passed to native code in that same order.
         */
        @Override
        public Error convertToAnimatedGif(int fps, CropType croptype, int height, int width)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_convertToAnimatedGif(this.nativeRef, fps, croptype, height, width);
        }

        private native Error native_convertToAnimatedGif(long _nativeRef, int fps, CropType croptype, int height, int width);

        @Override
        public Error applyAudioEffect(AudioEffect effect)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_applyAudioEffect(this.nativeRef, effect);
        }

        private native Error native_applyAudioEffect(long _nativeRef, AudioEffect effect);

        @Override
        public Error convertToMp4AudioWithEffect(AudioEffect effect)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_convertToMp4AudioWithEffect(this.nativeRef, effect);
        }

        private native Error native_convertToMp4AudioWithEffect(long _nativeRef, AudioEffect effect);
    }
}
