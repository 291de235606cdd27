package co.prisator.hbmx;

import java.util.HashMap;

public abstract class HttpConnectionIntf {

    /**
     * Blocking request that returns the whole response.
     */
    public abstract HttpResponse executeRequest(

            /** URL */
            String url,

            /** Headers */
            HashMap<String, String> headers,

            /** Data to send. */
            byte[] data,

            int seconds
    );

    /**
     * Download limited by limit, reporting progress through progressCallbacks.
     */
    public abstract HttpResponse downloadFile(

            /** URL */
            String url,

            int seconds,

            /** Headers */
            HashMap<String, String> headers,

            int limit,

            HttpProgressIntf progressCallbacks
    );

    /**
     * Returns nothing; results arrive only through progressCallbacks.
     */
    public abstract void executeAsyncRequest(

            /** URL */
            String url,

            /** Headers */
            HashMap<String, String> headers,

            /** Data to send. */
            byte[] data,

            HttpProgressIntf progressCallbacks
    );

}
