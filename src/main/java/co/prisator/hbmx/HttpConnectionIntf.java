package co.prisator.hbmx;

import java.util.HashMap;

public abstract class HttpConnectionIntf {

    /**
     * Blocking request that returns the whole response.
     */
    public abstract HttpResponse executeRequest(

            /** HTTP method */
            String method,

            /** Headers */
            HashMap<String, String> headers,

            /** Data to send. */
            byte[] data,

            int timeoutSeconds
    );

    /**
     * Download into destination from offset, reporting progress through progressCallbacks.
     */
    public abstract HttpResponse downloadFile(

            /** File to write */
            String destination,

            int offset,

            /** Headers */
            HashMap<String, String> headers,

            int timeoutSeconds,

            HttpProgressIntf progressCallbacks
    );

    /**
     * Returns nothing; results arrive only through progressCallbacks.
     */
    public abstract void executeAsyncRequest(

            /** HTTP method */
            String method,

            /** Headers */
            HashMap<String, String> headers,

            /** Data to send. */
            byte[] data,

            HttpProgressIntf progressCallbacks
    );

}
