/*
 * Sends one JSON HTTP request through HttpURLConnection and returns the outcome as a Bundle with
 * the status CODE, the status MESSAGE and, when there is a body, the raw RESULT text. Callers add
 * headers and params, then call executeSynchronous. It sets the JSON and gzip headers and puts
 * params in the query string for GET and DELETE or in a JSON body for POST and PUT. I/O failures
 * are retried. A null Bundle means no attempt got a response; any HTTP status, errors included, is
 * returned as data rather than thrown.
 */
package co.prisator.common.net;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTRequest {
    private static final Logger Log = LoggerFactory.getLogger(RESTRequest.class);

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    protected final String _url;
    protected final Method _method;
    protected final Map<String, String> _headers;
    /**
     * Values stay as the caller's objects: they are stringified for URLs and placed as-is in the
     * JSON body, so a nested JSONObject or JSONArray stays structured.
     */
    protected final Map<String, Object> _params;

    public RESTRequest(String url, RESTRequest.Method method) {
        _url = url;
        _method = method;

        _headers = new HashMap<String, String>();
        _params = new HashMap<String, Object>();
    }

    public void addHeader(String name, String value) {
        _headers.put(name, value);
    }

    public void addParam(String name, Object value) {
        _params.put(name, value);
    }

    /**
     * These headers overwrite any same-named header the caller added. The instance can be executed
     * again: headers and params persist, and the query string is rebuilt from _url each time, not
     * appended twice.
     */
    public Bundle executeSynchronous() {
        _headers.put("Accept", "application/json");
        _headers.put("Content-Type", "application/json");
        _headers.put("Accept-Encoding", "gzip");

        String url = _url;

        if (_method == Method.GET || _method == Method.DELETE) {
            url = addURLParams(_url);
        }

        Log.info(_method.name() + " request: " + url);

        return requestWithRetries(url);
    }

    /**
     * Makes at most three attempts with no delay between them. Every caught type is an
     * IOException, so any I/O failure uses up one attempt. After the third failure it returns null
     * instead of throwing.
     */
    private Bundle requestWithRetries(String url) {
        int retries = 0;

        while (retries < 3) {
            try {
                return request(url);
            } catch (SocketTimeoutException ex) {
                Log.debug("SocketTimeoutException, retrying");
                ++retries;
            } catch (UnknownHostException ex) {
                Log.debug("UnknownHostException, retrying", ex);
                ++retries;
            } catch (UnsupportedEncodingException ex) {
                Log.debug("UnsupportedEncodingException, retrying", ex);
                ++retries;
            } catch (IOException ex) {
                Log.warn("IOException, retrying", ex);
                ++retries;
            }
        }
        return null;
    }

    private Bundle request(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
        // Connecting times out after 5 seconds and each read after 15; both raise
        // SocketTimeoutException, which the retry loop counts.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);

        switch (_method) {
            case GET:
                conn.setRequestMethod(_method.name());
                addHeaders(conn);
                break;
            case POST:
                // setDoOutput must come before addRequestBody calls getOutputStream. Headers are
                // added first because opening the output stream connects, after which request
                // properties can no longer be set.
                conn.setDoOutput(true);
                conn.setRequestMethod(_method.name());
                addHeaders(conn);
                addRequestBody(conn);
                break;
            case PUT:
                conn.setDoOutput(true);
                conn.setRequestMethod(_method.name());
                addHeaders(conn);
                addRequestBody(conn);
                break;
            case DELETE:
                conn.setRequestMethod(_method.name());
                addHeaders(conn);
                break;
        }

        Bundle bundle = new Bundle();
        // Reading the message or code sends the request if it has not gone out yet.
        bundle.putString("MESSAGE", conn.getResponseMessage());
        bundle.putInt("CODE", conn.getResponseCode());

        InputStream input;
        final String contentEncoding = conn.getContentEncoding();

        Log.debug("> response code=" + conn.getResponseCode() + " content type=" + contentEncoding + " message=" + conn.getResponseMessage());

        // 200 and 201 bodies come from the normal stream. 204 has no body, so RESULT is left out.
        // Other codes read the error stream, which can be null when the server sent no body.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
            input = conn.getInputStream();
        } else if (conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            input = null;
        } else {
            input = conn.getErrorStream();
        }

        if (input != null) {
            // The body is unwrapped only when the server labels it gzip, which the Accept-Encoding
            // header allowed.
            if (contentEncoding != null && contentEncoding.equals("gzip")) {
                input = new GZIPInputStream(input);
            }

            // Lines are joined without their line breaks, decoded with the platform default
            // charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            // available() only sets a starting capacity; the builder grows as needed.
            StringBuilder builder = new StringBuilder(input.available());
            String nextLine;

            while ((nextLine = reader.readLine()) != null) {
                builder.append(nextLine);
            }

            Log.debug("> response=" + builder.toString());

            bundle.putString("RESULT", builder.toString());
        }

        return bundle;
    }

    /**
     * Appends ?k=v&k=v in HashMap iteration order, encoding values as UTF-8 but not keys. For
     * example {a: "x y"} on /list gives /list?a=x+y. With no params the url comes back unchanged.
     */
    private String addURLParams(String url) {
        String tempUrl = url;

        try {
            if (!_params.isEmpty()) {
                tempUrl += "?";

                for ( Map.Entry<String, Object> param: _params.entrySet() ) {
                    String tempParam = param.getKey() + "=" + URLEncoder.encode(param.getValue().toString(), "UTF-8");

                    // Only separate from a preceding parameter
                    if (!tempUrl.endsWith("?")) {
                        tempUrl += "&" + tempParam;
                    }
                    else {
                        tempUrl += tempParam;
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.debug("UnsupportedEncodingException", e);
        }
        return tempUrl;
    }

    /**
     * With no params nothing is written, so an empty POST or PUT sends no body. A JSONException
     * while building the object is logged before the stream is opened, leaving the body unwritten.
     */
    private void addRequestBody(HttpURLConnection conn) throws IOException {
        try {
            if (!_params.isEmpty()) {
                JSONObject params = new JSONObject();

                for ( Map.Entry<String, Object> param: _params.entrySet() ) {
                    params.put(param.getKey(), param.getValue());
                }

                Log.debug("> request body: " + params.toString());

                final OutputStream os = conn.getOutputStream();
                os.write(params.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
            }
        } catch (JSONException e) {
            Log.error("JSONException", e);
        }
    }

    /**
     * addRequestProperty adds rather than replaces, but each name is a single map key, so each
     * header is sent once per connection.
     */
    private void addHeaders(HttpURLConnection conn) {
        String message = "> request headers:";
        for ( Map.Entry<String, String> entry : _headers.entrySet() ) {
            // Keep the auth token out of the log
            String loggedValue = "Authorization".equals(entry.getKey()) ? "<redacted>" : entry.getValue();
            message += " " + entry.getKey() + "=" + loggedValue;
            conn.addRequestProperty(entry.getKey(), entry.getValue());
        }

        Log.debug(message);
    }
}
