/*
 * Adds session authentication to RESTRequest. Each call sends the stored API token in the
 * Authorization header, first getting a new token from the auth endpoint when none is stored or
 * its expiry has passed. When a non-2xx response carries the API_TOKEN_EXPIRED error code, it
 * refreshes the session and repeats the request once. The token, expiry, device id and secret live
 * in Preferences. A static lock serializes signed requests across all instances, so refreshes and
 * retries do not overlap. A null return means the request or a needed refresh got no usable
 * result.
 */
package co.prisator.common.net;

import android.os.Bundle;

import co.prisator.common.CommonApplication;
import co.prisator.common.Environment;
import co.prisator.common.ModelLibrary;
import co.prisator.common.logging.Experiment;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.XIDUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignedRESTRequest extends RESTRequest {
    private static final Logger Log = LoggerFactory.getLogger(SignedRESTRequest.class);
    /**
     * Static, so it is shared by every instance and one signed request runs at a time in the
     * process, network time included.
     */
    private static final Object _lock = new Object();

    public SignedRESTRequest(String url, Method method) {
        super(url, method);
    }

    @Override
    public Bundle executeSynchronous()
    {
        Preferences prefs = Preferences.getInstance();
        ModelLibrary.getInstance();

        synchronized(_lock)
        {
            // First check to make sure we have a recent enough token to send
            String authToken;
            long apiTokenExpiration;

            authToken = prefs.getString("API_TOKEN");
            apiTokenExpiration = prefs.getLong("API_TOKEN_EXPIRATION");

            // refreshSessionSynchronous stores the expiry in epoch seconds, hence the division by
            // 1000 before comparing.
            if (authToken == null || (System.currentTimeMillis() / 1000) > apiTokenExpiration)
            {
                // Token is either not present or not new enough, let's get a new one ASAP
                // and proactively retry the call
                Log.trace("proactive token");
                Bundle authResult = refreshSessionSynchronous();

                if (authResult == null)
                {
                    Log.trace("proactive token null");
                    return null;
                }

                // Re-read because the refresh writes the new token to Preferences rather than
                // returning it.
                authToken = prefs.getString("API_TOKEN");
            }

            // Debug log
            if (CommonApplication.getEnvironment().isDebuggable())
            {
                // This line exists only for trace logging; values are shown unencoded, and the
                // real URL is built by RESTRequest.
                String call = "";

                switch (_method)
                {
                    case GET:
                        call += "GET ";
                        break;
                    case POST:
                        call += "POST ";
                        break;
                    case PUT:
                        call += "PUT ";
                        break;
                    case DELETE:
                        call += "DELETE ";
                        break;
                    default:
                        call += "UNKNOWN ";
                        break;
                }

                call += _url;

                if (_params != null && !_params.isEmpty())
                {
                    call += "?";
                    for (Map.Entry<String, Object> param : _params.entrySet())
                    {
                        call +=  param.getKey() + "=" + param.getValue() + ";";
                    }
                }

                if (CommonApplication.getEnvironment().isDebuggable())
                {
                    Log.trace("original call: " + call);
                }
            }

            // Add the token to the headers
            _headers.put("Authorization", authToken);

            // The parent sets the JSON headers and runs the retry loop; null from it means no
            // attempt got a response.
            Bundle result = super.executeSynchronous();

            if (result == null)
            {
                Log.trace("original result null");
                return null;
            }

            // Debug log
            if (CommonApplication.getEnvironment().isDebuggable())
            {
                Log.trace("original call result: " + result);
            }

            // Integer division groups statuses by class, so 200, 201 and 204 all give 2.
            switch (result.getInt("CODE") / 100)
            {
                case 2:
                {
                    // The call succeeded, so we return the Bundle
                    return result;
                }

                default:
                {
                    // There was some error, let's get it and retry if necessary
                    try
                    {
                        // A body that is not a JSON object ends the call with null. An error code
                        // other than API_TOKEN_EXPIRED returns the response unchanged for the
                        // caller to handle. A body without an error object falls through to the
                        // single retry with the current token.
                        JSONObject json = new JSONObject(result.getString("RESULT"));

                        if (json.has("error"))
                        {
                            JSONObject error = json.getJSONObject("error");
                            String errorCode = error.getString("code");
                            if (errorCode != null && errorCode.equals("API_TOKEN_EXPIRED"))
                            {
                                // Token is the problem -- refresh the session and retry
                                Log.trace("reactive token");

                                // result holds the auth response only until the retry below
                                // replaces it.
                                result = refreshSessionSynchronous();

                                if (result == null)
                                {
                                    Log.trace("reactive token null");
                                    return null;
                                }

                                authToken = prefs.getString("API_TOKEN");
                            }
                            else
                            {
                                return result;
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.error("Failed to parse result of request", e);
                        return null;
                    }

                    // Add the token to the headers
                    _headers.put("Authorization", authToken);

                    // Retry now
                    result = super.executeSynchronous();
                }
            }

            // A retried result is returned without checking its status again, so a second expiry
            // reaches the caller as an ordinary error response.
            return result;
        }
    }

    /**
     * Gets a new API token by posting device and app details to the auth endpoint, then stores the
     * token and its expiry in Preferences. On first use it generates and stores a secret, so later
     * refreshes send the same one. Returns the raw auth Bundle. It returns null when there is no
     * response, when the code is not 200 or 201, or when the body cannot be parsed.
     */
    private static synchronized Bundle refreshSessionSynchronous()
    {
        Preferences p = Preferences.getInstance();
        String deviceId = p.getString("DEVICE_ID");
        String secret = p.getString("SECRET");
        if (secret == null)
        {
            // No secret, totally new user
            Log.debug("session request: creating user");
            secret = XIDUtils.createXID();
            p.setString("SECRET", secret);
        }
        else
        {
            Log.debug("session request: authenticating");
        }

        Environment env = CommonApplication.getEnvironment();

        // A plain RESTRequest, so the refresh never needs a token of its own.
        RESTRequest request = new RESTRequest(env.getApiUrl() + "auth", Method.POST);

        request.addParam("device_id", deviceId);
        request.addParam("secret", secret);
        request.addParam("app_type", env.getAppType());
        request.addParam("app_version", env.getVersionName());
        request.addParam("platform_type", CommonApplication.getEnvironment().getPlatformType());
        request.addParam("platform_version", CommonApplication.getEnvironment().getPlatformVersionString());
        request.addParam("flavor", env.getBuildFlavor());

        // The experiment list is sent only when Experiment reports itself available;
        // Experiment.init later reads the auth response.
        if (Experiment.isAvailable())
        {
            JSONArray experiments = new JSONArray();
            final String experiment = "x05-Comprehensive Strategy";
            experiments.put(experiment);
            request.addParam("experiments", experiments);
            Log.info("Requesting experiment " + experiment);
        }

        // Optional param
        String pushToken = p.getString("GCM_TOKEN");

        // With no stored push token the key is left out entirely rather than sent as null.
        if (pushToken != null)
        {
            request.addParam("push_token", pushToken);
        }

        Bundle auth = request.executeSynchronous();

        try
        {
            if (auth == null)
            {
                Log.debug("auth Bundle is null");
                return null;
            }
            else
            {
                if (CommonApplication.getEnvironment().isDebuggable())
                {
                    Log.debug("auth bundle: {}", auth);
                }
            }

            int code = auth.getInt("CODE");

            if (code != 200 && code != 201)
            {
                Log.debug("unexpected code: {}", code);
                return null;
            }

            // current_time, expiration_time and api_token are all read before the first save, so a
            // missing field raises JSONException and leaves the stored token and expiry unchanged.
            JSONObject authRes = new JSONObject(auth.getString("RESULT"));

            if (CommonApplication.getEnvironment().isDebuggable())
            {
                Log.debug("auth result: {}", authRes);
            }

            // Compute the session duration
            long currentTime = authRes.getLong("current_time");
            // Only the lifetime comes from the server, as the difference of its two timestamps,
            // and it is added to the local clock, so device clock skew does not shift the expiry.
            // For example current_time 1000 and expiration_time 4600 give an expiry 3600 seconds
            // from now.
            long expirationTime = authRes.getLong("expiration_time");

            // Save off the token
            p.setString("API_TOKEN", authRes.getString("api_token"));

            // Save off the expiration date
            p.setLong("API_TOKEN_EXPIRATION",
                    (System.currentTimeMillis() / 1000) + (expirationTime - currentTime)); // Try to use server clock if we can

            if (CommonApplication.getEnvironment().isDebuggable())
            {
                Log.debug("auth token duration: {}", expirationTime - currentTime);
            }

            Experiment.init(authRes);
        }
        catch (JSONException e)
        {
            Log.error("Failed to parse result of auth request", e);
            return null;
        }

        return auth;
    }
}
