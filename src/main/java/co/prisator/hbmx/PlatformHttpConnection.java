/*
 * Performs blocking HTTP requests to one URI with HttpURLConnection. executeRequest and
 * downloadFile each open a connection, apply method, headers and read timeout through
 * initializeConnection, drain the body through readResponseStream into a ResponseHandler that
 * buffers it in memory or writes it to a file, then copy headers with addResponseHeaders. Request
 * failures are not thrown: they become an Error with TIMEOUT or NETWORK_ERROR inside the returned
 * HttpResponse, next to whatever status code was already read.
 */
package co.prisator.hbmx;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformHttpConnection extends HttpConnectionIntf
{
    private static final Logger Log = LoggerFactory.getLogger(PlatformHttpConnection.class);
    private static final int BUFFER_SIZE = 128 * 1024;
    public static final String OPTIONS = "OPTIONS";
    public static final String HEAD = "HEAD";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public static final String TRACE = "TRACE";
    public static final String GET = "GET";

    /**
     * Receives body chunks in order; data is a reused buffer, so onData must consume its first
     * length bytes before returning. onComplete runs only once the stream has reached its end.
     */
    public interface ResponseHandler
    {
        void onData(byte[] data, int length) throws Exception;
        void onComplete() throws Exception;
    }

    private String _uri;

    public PlatformHttpConnection(String uri)
    {
        _uri = uri;
    }

    /**
     * Writes the body into destination starting at byte offset (at 0 when the server answers 200
     * with the whole body) and reports progress per chunk. The returned body is empty, and
     * bytesTransferred counts only the bytes of this request.
     */
    @Override
    public HttpResponse downloadFile(String destination,
                                     int offset,
                                     HashMap<String, String> headers,
                                     int timeoutSeconds,
                                     HttpProgressIntf progressIntf)
    {
        final HashMap<String, String> responseHeaders = new HashMap<String, String>();

        int responseCode = 0;
        ErrorCode errorCode = ErrorCode.NO_ERROR;
        int bytesTransferred = 0;
        try
        {
            final RandomAccessFile file = new RandomAccessFile(destination, "rw");
            // Seeking past the end of the file is allowed, so a partial (206) body lands at offset.
            file.seek(offset);

            URL url = new URL(_uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try
            {
                // Asks for the body from offset onward, so offset 1000 sends "bytes=1000-"; the
                // header is put into the caller's map and stays there afterwards.
                headers.put("Range", "bytes=" + offset + "-");
                initializeConnection(connection, GET, headers, timeoutSeconds);
                // Any status other than 200 keeps the write position at offset.
                responseCode = connection.getResponseCode();
                // A server that ignores the range answers 200 with the whole body, which then goes
                // from the start of the file.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    file.seek(0);
                }

                // If reading fails part way, this assignment never happens and 0 is returned as
                // bytesTransferred, although progress was already reported for the chunks written.
                bytesTransferred = readResponseStream(connection, new ResponseHandler()
                {
                    @Override
                    public void onData(byte[] data, int length) throws Exception
                    {
                        file.write(data, 0, length);
                        progressIntf.dataAvailable(length);
                    }

                    @Override
                    public void onComplete() throws Exception
                    {
                        file.close();
                    }
                });

                addResponseHeaders(connection, responseHeaders);
            }

            finally
            {
                // Runs on both success and failure, so every call closes its connection and the
                // file, which onComplete closes only on success.
                connection.disconnect();
                file.close();
            }
        }
        catch (SocketTimeoutException e)
        {
            // Timeout
            Log.debug("Request timeout", e);
            errorCode = ErrorCode.TIMEOUT;
        }
        catch (Exception e)
        {
            Log.debug("Error during request", e);
            errorCode = ErrorCode.NETWORK_ERROR;
        }

        // An Error is built only on failure; a successful response carries null.
        Error error = null;

        if (errorCode != ErrorCode.NO_ERROR)
        {
            error = new Error(errorCode, "", "", 0, new HashMap<String, String>());
        }

        return new HttpResponse(responseCode,
                responseHeaders,
                new byte[] {},
                bytesTransferred,
                error);
    }

    /**
     * Executes HTTP request.
     *
     * @param method         GET, POST, or PUT request.
     * @param requestHeadersHashMap request headers to send
     * @param data           upload data for use with POST or PUT method
     * @param timeoutSeconds number of seconds to wait for an HTTP response
     * @return HttpResponse object containing HTTP response
     */
    @Override
    public HttpResponse executeRequest(String method,
                                       HashMap<String, String> requestHeadersHashMap,
                                       byte[] data,
                                       int timeoutSeconds)
    {
        final HashMap<String, String> responseHeaders = new HashMap<String, String>();
        final ByteArrayOutputStream responseStream = new ByteArrayOutputStream();

        int responseCode = 0;
        ErrorCode errorCode = ErrorCode.NO_ERROR;
        try
        {
            URL url = new URL(_uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try
            {
                initializeConnection(connection, method, requestHeadersHashMap, timeoutSeconds);

                // Fixed-length streaming sends a Content-Length of data.length and streams the
                // body rather than buffering it; null or empty data sends no body at all.
                if ((null != data) && (data.length > 0))
                {
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(data.length);

                    OutputStream out = connection.getOutputStream();
                    out.write(data);
                    out.flush();
                    out.close();
                }

                // Check for error and read the input stream if there is no error.
                responseCode = connection.getResponseCode();
                readResponseStream(connection, new ResponseHandler()
                {
                    @Override
                    public void onData(byte[] data, int length) throws Exception
                    {
                        responseStream.write(data, 0, length);
                    }

                    @Override
                    public void onComplete() throws Exception
                    {
                        responseStream.flush();
                        responseStream.close();
                    }
                });

                addResponseHeaders(connection, responseHeaders);
            }

            finally
            {
                connection.disconnect();
            }
        }
        catch (SocketTimeoutException e)
        {
            // Timeout
            Log.debug("Request timeout", e);
            errorCode = ErrorCode.TIMEOUT;
        }
        catch (Exception e)
        {
            Log.debug("Error during request", e);
            errorCode = ErrorCode.NETWORK_ERROR;
        }

        Error error = null;

        if (errorCode != ErrorCode.NO_ERROR)
        {
            error = new Error(errorCode, "", "", 0, new HashMap<String, String>());
        }

        // Construct and return the response object
        final byte[] responseData = responseStream.toByteArray();
        // The count is the length of the buffered body, so it is 0 whenever reading failed before
        // any data.
        final int bytesTransferred = responseData.length;
        return new HttpResponse(responseCode,
                responseHeaders,
                responseData,
                bytesTransferred,
                error);
    }

    public HttpResponse executeRequest(String method,
                                       HashMap<String, String> requestHeadersHashMap,
    byte[] data)
    {
        // A timeout of 0 sets no read timeout, leaving the connection default.
        return executeRequest(method, requestHeadersHashMap, data, 0);
    }

    public HttpResponse executeRequest(String method, HashMap<String, String> requestHeadersHashMap)
    {
        return executeRequest(method, requestHeadersHashMap, null, 0);
    }

    public HttpResponse executeRequest(String method)
    {
        // Null headers send none, since initializeConnection skips a null map.
        return executeRequest(method, null);
    }

    @Override
    public void executeAsyncRequest(String method,
                                    HashMap<String, String> requestHeadersHashMap,
                                    byte[] data,
                                    HttpProgressIntf progressIntf)
    {
        throw new UnsupportedOperationException("executeAsyncRequest not yet supported");
    }

    private void initializeConnection(HttpURLConnection connection,
                                      String method,
                                      HashMap<String, String> requestHeadersHashMap,
                                      int timeoutSeconds) throws Exception
    {
        connection.setRequestMethod(method);
        if (requestHeadersHashMap != null)
        {
            for (String name : requestHeadersHashMap.keySet())
            {
                String value = requestHeadersHashMap.get(name);
                connection.setRequestProperty(name, value);
            }
        }

        // Only the read timeout is set, in milliseconds (30 seconds becomes 30000); the connect
        // timeout keeps the connection default.
        if (timeoutSeconds != 0)
        {
            connection.setReadTimeout(timeoutSeconds * 1000);
        }

        connection.setDoInput(true);
    }

    /**
     * Returns the total bytes handed to the handler; an exception from the stream or the handler
     * skips onComplete and the close below, leaving cleanup to the caller's finally block.
     */
    private int readResponseStream(HttpURLConnection connection, ResponseHandler responseHandler) throws Exception
    {
        InputStream inputStream = connection.getInputStream();

        byte[] responseBuffer = new byte[BUFFER_SIZE];
        int bytesReadIntoBuffer;
        int bytesTransferred = 0;
        while ((bytesReadIntoBuffer = inputStream.read(responseBuffer)) != -1)
        {
            responseHandler.onData(responseBuffer, bytesReadIntoBuffer);
            bytesTransferred += bytesReadIntoBuffer;
        }

        responseHandler.onComplete();
        inputStream.close();
        return bytesTransferred;
    }

    private void addResponseHeaders(final HttpURLConnection connection, HashMap<String, String> responseHeaders)
    {
        Map<String, List<String>> responseHeadersMap = connection.getHeaderFields();
        for (String key : responseHeadersMap.keySet())
        {
            List<String> values = responseHeadersMap.get(key);
            // The null key holds the status line and is skipped; headers with several values, such
            // as repeated Set-Cookie, are dropped, so only one-value headers are copied.
            if ((key != null) && (values.size() == 1))
            {
                String value = values.get(0);
                responseHeaders.put(key, value);
            }
        }
    }
}
