/*
 * Declares the transmission manager, which queues video downloads and uploads, cancels work per
 * video, tracks connectivity and measures network speed. The nested CppProxy implements it by
 * handing each call, with its arguments unchanged, to a native object identified by a long handle.
 * Results come back through the callback objects passed in: TxManagerCallbackIntf via
 * setCallbacks, DownloadNotifyIntf for downloads and UploadNotifyIntf for uploads. The handle and
 * a destroyed flag are the only state the proxy holds. The proxy may be released at most once, and
 * it must not be used after destroy.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callers depend only on this abstract type. Every method is abstract, so any implementation,
 * including the native proxy below, can stand behind it.
 */
public abstract class TransmissionManagerIntf
{
    /** 
     * setCallbacks: registers the callbacks used by the transmission manager.
     */
    public abstract void setCallbacks(TxManagerCallbackIntf callbacks);


    /**
     * Returns the analytics interface held by the manager. The proxy fetches it from native code
     * on every call and does not cache it.
     */
    public abstract TransmissionAnalyticsIntf analyticsMgr();

    /** 
     * newVideoAvailableForDownload: call when video is present in DB ready for download, but not necessarily downloaded.
     */
    public abstract void newVideoAvailableForDownload(String conversationID);

    /** 
     * download: queue download
     */
    public abstract void download(TransmissionRequest req, boolean altCDN, DownloadNotifyIntf callback);

    /** 
     * upload: application hands in a TransmissionRequest, with a valid local path
     */
    public abstract void upload(TransmissionRequest req, byte[] audioKey, UploadNotifyIntf callback);

    /** 
     * cancelOperationsForVideo: cancels pending operations for the given video
     */
    public abstract void cancelOperationsForVideo(String videoID);

    /** 
     * setReachability: only two levels: no connection, and either bad or good connection
     */
    public abstract void setReachability(boolean connected);

    /** 
     * measureTransmissionSpeed: measures latency and transfer speeds of the network.
     */
    public abstract TransmissionMeasurement measureTransmissionSpeed();

    /** 
     * setActiveConversationID: set the id of the conversation currently visible.
     */
    public abstract void setActiveConversationID(String conversationID);

    /** 
     * usePrototypeUploadApi: switches uploads to the prototype upload API.
     */
    public abstract void usePrototypeUploadApi(boolean usePrototypeUploadApi);

    /**
     * Thin bridge to a native transmission manager. The constructor is private, so no other Java
     * class can create one directly.
     */
    public static final class CppProxy extends TransmissionManagerIntf
    {
        /**
         * Handle of the native object. It is passed as the first argument of every native_ call
         * and is never zero after construction.
         */
        private final long nativeRef;
        /**
         * Starts false and is set to true once. It decides whether nativeDestroy still has to run,
         * and it backs the use-after-destroy assertions.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected here, so every later native call carries a nonzero
            // reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet is atomic, so exactly one caller sees false. For example, if destroy() is
            // called explicitly and finalize later calls it again, the first call frees the native
            // object and the second sees true and does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // If the proxy becomes unreachable without an explicit destroy, the garbage
            // collector's finalization frees the native object. The flag prevents a double free
            // when destroy already ran.
            destroy();
            super.finalize();
        }

        @Override
        public void setCallbacks(TxManagerCallbackIntf callbacks)
        {
            // This check runs only when the JVM has assertions enabled. Otherwise the call goes
            // straight to native code with the stored handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setCallbacks(this.nativeRef, callbacks);
        }
        private native void native_setCallbacks(long _nativeRef, TxManagerCallbackIntf callbacks);

        @Override
        public TransmissionAnalyticsIntf analyticsMgr()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_analyticsMgr(this.nativeRef);
        }
        private native TransmissionAnalyticsIntf native_analyticsMgr(long _nativeRef);

        @Override
        public void newVideoAvailableForDownload(String conversationID)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_newVideoAvailableForDownload(this.nativeRef, conversationID);
        }
        private native void native_newVideoAvailableForDownload(long _nativeRef, String conversationID);

        @Override
        public void download(TransmissionRequest req, boolean altCDN, DownloadNotifyIntf callback)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The altCDN flag and the callback are forwarded as they are. Completion arrives later
            // on the DownloadNotifyIntf, not as a return value.
            native_download(this.nativeRef, req, altCDN, callback);
        }
        private native void native_download(long _nativeRef, TransmissionRequest req, boolean altCDN, DownloadNotifyIntf callback);

        @Override
        public void upload(TransmissionRequest req, byte[] audioKey, UploadNotifyIntf callback)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The audioKey array and the request are handed to native code. Upload progress and
            // the final result arrive through the UploadNotifyIntf callback.
            native_upload(this.nativeRef, req, audioKey, callback);
        }
        private native void native_upload(long _nativeRef, TransmissionRequest req, byte[] audioKey, UploadNotifyIntf callback);

        @Override
        public void cancelOperationsForVideo(String videoID)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Only the video ID is passed. Which pending operations it matches is decided
            // natively.
            native_cancelOperationsForVideo(this.nativeRef, videoID);
        }
        private native void native_cancelOperationsForVideo(long _nativeRef, String videoID);

        @Override
        public void setReachability(boolean connected)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Connectivity is reported as a single boolean, so a poor link and a good one look the
            // same from here.
            native_setReachability(this.nativeRef, connected);
        }
        private native void native_setReachability(long _nativeRef, boolean connected);

        @Override
        public TransmissionMeasurement measureTransmissionSpeed()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The returned measurement is built natively. Its Error field travels with the latency
            // and speed numbers, so callers should inspect it before trusting the figures.
            return native_measureTransmissionSpeed(this.nativeRef);
        }
        private native TransmissionMeasurement native_measureTransmissionSpeed(long _nativeRef);

        @Override
        public void setActiveConversationID(String conversationID)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Passes the ID of the visible conversation to native code, which can use it alongside
            // the newVideoAvailableForDownload notifications.
            native_setActiveConversationID(this.nativeRef, conversationID);
        }
        private native void native_setActiveConversationID(long _nativeRef, String conversationID);

        @Override
        public void usePrototypeUploadApi(boolean usePrototypeUploadApi)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // A plain boolean toggle. Each call replaces the previous setting on the native side.
            native_usePrototypeUploadApi(this.nativeRef, usePrototypeUploadApi);
        }
        private native void native_usePrototypeUploadApi(long _nativeRef, boolean usePrototypeUploadApi);
    }
}
