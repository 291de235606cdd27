/*
 * Declares a video player whose source and playback state live in native code. The nested CppProxy
 * implements every method by forwarding to a native object through a long handle. A source is
 * chosen with setTransmission, setFile or setStaticTransmission. It is then driven by play, pause,
 * stop, seeking, fast-forward, repeat and an audio effect, and queried for duration, position,
 * content URL and upload state. The proxy keeps only the handle and a destroyed flag, it is
 * released at most once, and it must not be used afterwards.
 */
package co.prisator.hbmx;

/** 
 * VideoPlayer
 * 
 * A video player backed by the native library, with support for transmissions, repeat and audio effects.
 */
public abstract class VideoPlayerIntf
{
    /**
     * Sets the source from a transmission request together with a local file URL. The watched and
     * muted flags are passed along with them, and isWaitingOnUpload reports on a video set this
     * way.
     */
    public abstract void setTransmission(TransmissionRequest txreq, String videoLocalurl, boolean isWatched, boolean muted);

    /** 
     * setFile: use these functions to change the video being played. DO NOT use both in the same VideoPlayer
     * instance.
     */
    public abstract void setFile(String url);

    /** 
     * setStaticTransmission: use these functions to change the video being played. DO NOT use both in the same
     * VideoPlayer instance.
     */
    public abstract void setStaticTransmission(TransmissionRequest txreq);

    /** 
     * play: control of playback video
     */
    public abstract void play();

    /** 
     * playFromBeginning: rewinds the video to beginning and plays it
     */
    public abstract void playFromBeginning();

    /**
     * Pause and stop are separate calls. How they differ in position handling is decided by the
     * native player.
     */
    public abstract void pause();

    public abstract void stop();

    /**
     * Duration and position are returned as doubles straight from the native player, with no
     * conversion on the Java side.
     */
    public abstract double getDuration();

    public abstract double getPosition();

    public abstract void setPosition(double position);

    /**
     * A toggle: true turns fast-forward on and false turns it off.
     */
    public abstract void fastForward(boolean enable);

    /** 
     * setAudioEffect: sets the audio effect applied during playback
     */
    public abstract void setAudioEffect(AudioEffect effect);

    /**
     * A toggle for looping playback. It stays in effect until it is called again.
     */
    public abstract void setRepeat(boolean doRepeat);

    /**
     * Returns the URL the native player currently holds for its content, which reflects whichever
     * source setter was used last.
     */
    public abstract String getContentUrl();

    /**
     * Reads back the effect set through setAudioEffect from the native player.
     */
    public abstract AudioEffect getAudioEffect();

    /** 
     * isWaitingOnUpload: whether the video set via setTransmission is still waiting on its upload
     */
    public abstract boolean isWaitingOnUpload();

    /**
     * Bridge to a native player object. The constructor is private, so no other Java class can
     * create one directly.
     */
    public static final class CppProxy extends VideoPlayerIntf
    {
        /**
         * Handle passed as the first argument of every native_ call. The constructor guarantees it
         * is nonzero.
         */
        private final long nativeRef;
        /**
         * Set to true once by destroy. The assertions in each method read it to catch use after
         * release.
         */
        private final java.util.concurrent.atomic.AtomicBoolean destroyed = new java.util.concurrent.atomic.AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused, so no proxy ever forwards calls with an empty reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }


        private native void nativeDestroy(long nativeRef);

        public void destroy()
        {
            // The atomic swap lets exactly one call, whether explicit or from finalize, reach
            // nativeDestroy. Any later call sees true and returns.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws Throwable
        {
            // Frees the native player when the proxy is collected without an explicit destroy. The
            // flag keeps this from repeating a release that already happened.
            destroy();
            super.finalize();
        }

        @Override
        public void setTransmission(TransmissionRequest txreq, String videoLocalurl, boolean isWatched, boolean muted)
        {
            // Checked only when assertions are enabled. In a normal run the call is forwarded
            // directly with the stored handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setTransmission(this.nativeRef, txreq, videoLocalurl, isWatched, muted);
        }

        private native void native_setTransmission(long _nativeRef, TransmissionRequest txreq, String videoLocalurl, boolean isWatched, boolean muted);

        @Override
        public void setFile(String url)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The URL string is forwarded as it is. The native side decides how to open it.
            native_setFile(this.nativeRef, url);
        }

        private native void native_setFile(long _nativeRef, String url);

        @Override
        public void setStaticTransmission(TransmissionRequest txreq)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Only the request is passed here, with no local URL and no watched or muted flags,
            // unlike setTransmission.
            native_setStaticTransmission(this.nativeRef, txreq);
        }

        private native void native_setStaticTransmission(long _nativeRef, TransmissionRequest txreq);

        @Override
        public void play()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Each playback command returns nothing, so failures are not visible to the Java
            // caller.
            native_play(this.nativeRef);
        }

        private native void native_play(long _nativeRef);

        @Override
        public void playFromBeginning()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // One native call both rewinds and starts playback, so callers need no separate
            // setPosition call.
            native_playFromBeginning(this.nativeRef);
        }

        private native void native_playFromBeginning(long _nativeRef);

        @Override
        public void pause()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_pause(this.nativeRef);
        }

        private native void native_pause(long _nativeRef);

        @Override
        public void stop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stop(this.nativeRef);
        }

        private native void native_stop(long _nativeRef);

        @Override
        public double getDuration()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns the native value directly. Nothing is cached, so each call crosses into
            // native code again.
            return native_getDuration(this.nativeRef);
        }

        private native double native_getDuration(long _nativeRef);

        @Override
        public double getPosition()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Position is read fresh from native code on each call, so repeated calls during
            // playback can differ.
            return native_getPosition(this.nativeRef);
        }

        private native double native_getPosition(long _nativeRef);

        @Override
        public void setPosition(double position)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The double is forwarded without range checks, so clamping is left to the native
            // player.
            native_setPosition(this.nativeRef, position);
        }

        private native void native_setPosition(long _nativeRef, double position);

        @Override
        public void fastForward(boolean enable)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The enable flag is forwarded as it is.
            native_fastForward(this.nativeRef, enable);
        }

        private native void native_fastForward(long _nativeRef, boolean enable);

        @Override
        public void setAudioEffect(AudioEffect effect)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The chosen effect replaces the current one on the native player and can be read back
            // with getAudioEffect.
            native_setAudioEffect(this.nativeRef, effect);
        }

        private native void native_setAudioEffect(long _nativeRef, AudioEffect effect);

        @Override
        public void setRepeat(boolean doRepeat)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setRepeat(this.nativeRef, doRepeat);
        }

        private native void native_setRepeat(long _nativeRef, boolean doRepeat);

        @Override
        public String getContentUrl()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The string comes from native code on every call.
            return native_getContentUrl(this.nativeRef);
        }

        private native String native_getContentUrl(long _nativeRef);

        @Override
        public AudioEffect getAudioEffect()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns the effect the native player holds, not a copy kept on the Java side.
            return native_getAudioEffect(this.nativeRef);
        }

        private native AudioEffect native_getAudioEffect(long _nativeRef);

        @Override
        public boolean isWaitingOnUpload()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The result comes from native code on each call, so it can change as an upload
            // progresses.
            return native_isWaitingOnUpload(this.nativeRef);
        }

        private native boolean native_isWaitingOnUpload(long _nativeRef);
    }
}
