/*
 * Immutable result of an HTTP request: status code, headers, body bytes with a separately given
 * size, and an Error.
 */
package co.prisator.hbmx;

import java.util.HashMap;

public final class HttpResponse {

    public HttpResponse(

            /** HTTP Status Code */
            int httpCode,

            /** Headers */
            HashMap<String, String> headers,

            /** Response */
            byte[] body,

            /** Response body size */
            int bodySize,

            /** Error */
            Error error
    ) {
        this.mHttpCode = httpCode;
        this.mHeaders = headers;
        this.mBody = body;
        // bodySize is stored as given and is not derived from body, so it and body.length can
        // differ.
        this.mBodySize = bodySize;
        this.mError = error;
    }

    public final int getHttpCode() { return mHttpCode; }

    /**
     * The headers map and body array are returned as passed in, not copied, so changes through
     * them affect every holder.
     */
    public final HashMap<String, String> getHeaders() { return mHeaders; }

    public final byte[] getBody() { return mBody; }

    public final int getBodySize() { return mBodySize; }

    public final Error getError() { return mError; }

    final int mHttpCode;

    final HashMap<String, String> mHeaders;

    final byte[] mBody;

    final int mBodySize;

    final Error mError;
}
