/*
 * Replays a stored Request as a signed REST call on the request manager's single worker thread and
 * reports the outcome through the Request. For a READY request it copies the headers and params
 * onto a SignedRESTRequest and runs it synchronously. If a callback model, ID and method are all
 * set, it loads that model row through CommonDaoManager and reflectively calls the method with the
 * response's CODE and MESSAGE. Every return first calls taskFinished with the same code it
 * returns.
 */
package co.prisator.common.tasks;

import android.os.Bundle;

import co.prisator.common.errors.ErrorCode;
import co.prisator.common.models.Request;
import co.prisator.common.net.SignedRESTRequest;
import co.prisator.common.ormlite.CommonDaoManager;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestTask extends BaseTask
{

    ////////////////////////
    // Log
    ////////////////////////

    private static final Logger Log = LoggerFactory.getLogger(RequestTask.class);


    ////////////////////////
    // this
    ////////////////////////

    private Request _request;

    public RequestTask(Request request)
    {
        _request = request;
    }

    @Override
    public ScheduledFuture queue(long sleepTime)
    {
        return RequestTaskManager.getInstance().queue(this, sleepTime);
    }

    /* (non-Javadoc)
     * @see co.prisator.common.tasks.BaseTask#runTask()
     */
    @Override
    public ErrorCode runTask()
    {
        if (_request.getState() == Request.State.READY)
        {
            SignedRESTRequest restRequest = new SignedRESTRequest(_request.getURL(), _request.getType());
            // Process headers
            Map<String, String> headers = _request.getHeaders();
            // Both maps are iterated directly, so getHeaders and getParams must return non-null
            // maps, though they may be empty.
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
                restRequest.addHeader(entry.getKey(), entry.getValue());
            }

            // Process params
            Map<String, Object> params = _request.getParams();
            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                restRequest.addParam(entry.getKey(), entry.getValue());
            }

            // This blocks the worker thread until the call ends. A null result is reported as
            // CLIENT_ERROR, and the request state is not set to COMPLETE.
            Bundle result = restRequest.executeSynchronous();

            if (result == null)
            {
                Log.debug("request for " + _request.getURL() + " failed");
                _request.taskFinished(ErrorCode.CLIENT_ERROR);
                return ErrorCode.CLIENT_ERROR;
            }

            Serializable callbackID = _request.getCallbackID();
            String callbackModel = _request.getCallbackModel();
            String callbackMethod = _request.getCallbackMethod();

            // If we received a callback, handle it
            if (callbackID != null && callbackModel != null && callbackMethod != null)
            {
                try
                {

                    Log.trace("Calling: " + callbackMethod + " on: " + callbackModel + " " + callbackID);

                    // find object
                    Class<?> modelClass = Class.forName("co.prisator.common.models." + callbackModel);
                    Object queriedObj = CommonDaoManager.getInstance().getDaoByName(
                            modelClass.getSimpleName()).queryForId(callbackID);

                    // If no row has that ID, the callback is skipped without an error and the
                    // request still finishes with SUCCESS.
                    if (queriedObj != null)
                    {

                        try
                        {
                            // The callback must be a public method whose parameters are exactly
                            // (Integer, String). A method taking int would not match, and
                            // getMethod would then throw NoSuchMethodException.
                            final Method method = modelClass.getMethod(callbackMethod, new Class[]{
                                    Integer.class, String.class});
                            // The int from getInt is boxed to Integer for invoke. A missing CODE
                            // key gives 0 and a missing MESSAGE gives null.
                            method.invoke(queriedObj, result.getInt("CODE"),
                                    result.getString("MESSAGE"));
                        }
                        catch (NoSuchMethodException e)
                        {
                            Log.error("Failed to run request task", e);
                            _request.taskFinished(ErrorCode.CLIENT_ERROR);
                            return ErrorCode.CLIENT_ERROR;
                        }
                    }
                }
                catch (SQLException e)
                {
                    Log.error("Failed to run request task", e);

                    _request.taskFinished(ErrorCode.CLIENT_ERROR);

                    return ErrorCode.CLIENT_ERROR;
                }
                catch (ClassNotFoundException e)
                {
                    Log.error("Failed to run request task", e);

                    _request.taskFinished(ErrorCode.CLIENT_ERROR);

                    return ErrorCode.CLIENT_ERROR;
                }
                catch (IllegalAccessException e)
                {
                    Log.error("Failed to run request task", e);

                    _request.taskFinished(ErrorCode.CLIENT_ERROR);

                    return ErrorCode.CLIENT_ERROR;
                }
                catch (InvocationTargetException e)
                {
                    Log.error("Failed to run request task", e);

                    _request.taskFinished(ErrorCode.CLIENT_ERROR);

                    return ErrorCode.CLIENT_ERROR;
                }
                catch (RuntimeException e)
                {
                    Log.error("Failed to run request task", e);

                    _request.taskFinished(ErrorCode.CLIENT_ERROR);

                    return ErrorCode.CLIENT_ERROR;
                }
            }
        }

        // Reached after success and also when the request was not READY, so a non-READY request is
        // marked COMPLETE and reported as SUCCESS without any call being made.
        _request.setState(Request.State.COMPLETE);
        _request.taskFinished(ErrorCode.SUCCESS);

        return ErrorCode.SUCCESS;
    }
}
