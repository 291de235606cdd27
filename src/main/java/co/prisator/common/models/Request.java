/*
 * Stores an outgoing REST call as an ORMLite row so that it can be run later or run again. The row
 * holds the URL, the method, headers and params saved as JSON text, optional callback identifiers,
 * and a READY/COMPLETE state. The static create overloads build an instance, insert it through the
 * shared request DAO and read it back by its generated id; getAllReady loads every READY row.
 * queueTask attaches at most one RequestTask to an instance while it is READY, and taskFinished
 * detaches it and writes the row back. Both are synchronized on the instance, and _task and _state
 * are volatile because they are read and written across threads.
 */
package co.prisator.common.models;

import co.prisator.common.errors.ErrorCode;
import co.prisator.common.net.RESTRequest;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.tasks.BaseTask;
import co.prisator.common.tasks.RequestTask;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request extends BaseDaoEnabled<Request, Integer>
{
    private static final Logger Log = LoggerFactory.getLogger(Request.class);

    /**
     * The column names equal the field names, so query code such as getAllReady can filter on a
     * field through these constants.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URL = "_url";
    public static final String COLUMN_TYPE = "_type";
    public static final String COLUMN_HEADERS = "_headers";
    public static final String COLUMN_PARAMS = "_params";
    public static final String COLUMN_CALLBACK_MODEL = "_callbackModel";
    public static final String COLUMN_CALLBACK_METHOD = "_callbackMethod";
    public static final String COLUMN_CALLBACK_ID = "_callbackID";
    public static final String COLUMN_STATE = "_state";

    /**
     * READY rows are the ones that getAllReady returns and the only ones that queueTask will run.
     */
    public static enum State
    {
        READY,
        COMPLETE
    }

    /**
     * The database assigns this id on insert, so it is 0 on a freshly constructed instance until
     * create() has run.
     */
    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField
    private final String _url;

    @DatabaseField
    private final RESTRequest.Method _type;

    @DatabaseField
    private final String _headers;

    @DatabaseField
    private final String _params;

    /**
     * SERIALIZABLE lets one column hold either a String or a boxed Integer, depending on which
     * constructor overload built the row.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private final Serializable _callbackID;

    @DatabaseField
    private final String _callbackModel;

    @DatabaseField
    private final String _callbackMethod;

    @DatabaseField
    private volatile State _state;

    /**
     * This field is not a database column, so rows loaded from the database start with no task; it
     * is non-null only while a task is queued.
     */
    private volatile BaseTask _task;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Model Methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("UnusedDeclaration")
    private Request()
    {
        // ORMLite calls this constructor to materialise loaded rows and then sets the column
        // fields from the row, so these values are only placeholders; _state stays null until it
        // is loaded.
        _url = null;
        _type = RESTRequest.Method.GET;
        _headers = null;
        _params = null;
        _callbackID = null;
        _callbackModel = null;
        _callbackMethod = null;
    }

    private Request(String url,
                    RESTRequest.Method type,
                    Map<String, String> headers,
                    Map<String, Object> params)
    {
        // Passing a null literal selects the String-callback overload, because null cannot convert
        // to the int parameter of the other one.
        this(url, type, headers, params, null, null, null);
    }

    private Request(String url,
                    RESTRequest.Method type,
                    Map<String, String> headers,
                    Map<String, Object> params,
                    String callbackID,
                    String callbackModel,
                    String callbackMethod)
    {
        _url = url;
        _type = type;
        // A null map is stored as "{}" rather than null, so toMap always gets valid JSON text;
        // {"Accept":"json"} is stored as that exact text.
        _headers = headers != null ? new JSONObject(headers).toString() : new JSONObject().toString();
        _params = params != null ? new JSONObject(params).toString() : new JSONObject().toString();
        _callbackID = callbackID;
        _callbackModel = callbackModel;
        _callbackMethod = callbackMethod;
        // New rows start READY so that getAllReady and queueTask pick them up.
        _state = State.READY;
    }

    private Request(String url,
                    RESTRequest.Method type,
                    Map<String, String> headers,
                    Map<String, Object> params,
                    int callbackID,
                    String callbackModel,
                    String callbackMethod)
    {
        _url = url;
        _type = type;
        _headers = headers != null ? new JSONObject(headers).toString() : new JSONObject().toString();
        _params = params != null ? new JSONObject(params).toString() : new JSONObject().toString();
        // The int is autoboxed to Integer, which is Serializable and so fits the callback ID
        // column.
        _callbackID = callbackID;
        _callbackModel = callbackModel;
        _callbackMethod = callbackMethod;
        _state = State.READY;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    public int getID()
    {
        return _id;
    }

    public String getURL()
    {
        return _url;
    }

    public RESTRequest.Method getType()
    {
        return _type;
    }

    public Map<String, String> getHeaders()
    {
        // The stored text is parsed again on every call, and the result is unmodifiable; new
        // String() only fixes the type parameter, and the values are cast without being checked.
        return toMap(_headers, new String());
    }

    public Map<String, Object> getParams()
    {
        // Values come back as org.json types, so a number param such as {"n":1} returns an Integer
        // and a nested object returns a JSONObject rather than a Map.
        return toMap(_params, new Object());
    }

    public Serializable getCallbackID()
    {
        return _callbackID;
    }

    public String getCallbackModel()
    {
        return _callbackModel;
    }

    public String getCallbackMethod()
    {
        return _callbackMethod;
    }

    public State getState()
    {
        return _state;
    }

    /**
     * This only changes memory; call update or updateAsynchronous to persist the new state.
     */
    public void setState(State state)
    {
        _state = state;
    }

    public synchronized void taskFinished(ErrorCode errorCode)
    {
        // Clearing _task lets a later queueTask attach a new task, and update then saves whatever
        // state is current at this point.
        _task = null;
        update();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Dao Methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int update()
    {
        try
        {
            // A SQLException is logged and reported as 0 rows updated, so callers never see the
            // exception.
            return super.update();
        } catch (SQLException e)
        {
            Log.error("Failed to update request", e);
        }
        return 0;
    }

    public void updateAsynchronous()
    {
        // The update runs later on the CommonDaoManager queue, not on the caller's thread, so the
        // row is not yet saved when this method returns.
        CommonDaoManager.getInstance().queue(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        update();
                    }
                }
        );
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    public synchronized void queueTask()
    {
        // A new task is attached only when none is attached and the state is exactly READY; a null
        // state also returns here.
        if (_task != null || _state == State.COMPLETE || _state != State.READY) return;
        _task = new RequestTask(this);
        // A null from queue(0) means the task was not queued, so _task is reset and a later call
        // can try again.
        if (_task.queue(0) == null) _task = null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Static Methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static Request get(Integer id)
    {
        try
        {
            // Returns null when no row has this id or when the query fails.
            return CommonDaoManager.getInstance().getRequestDao().queryForId(id);
        } catch (SQLException e)
        {
            Log.error("Failed to get request", e);
        }
        return null;
    }

    public static Request create(String url,
                                 RESTRequest.Method type,
                                 Map<String, String> headers,
                                 Map<String, Object> params)
    {
        // Every public create overload goes through the private create, so a returned instance has
        // already been inserted.
        return create(new Request(url, type, headers, params));
    }

    public static Request create(String url,
                                 RESTRequest.Method type,
                                 Map<String, String> headers,
                                 Map<String, Object> params,
                                 String callbackID,
                                 String callbackModel,
                                 String callbackMethod)
    {
        return create(new Request(url, type, headers, params, callbackID, callbackModel, callbackMethod));
    }

    public static Request create(String url,
                                 RESTRequest.Method type,
                                 Map<String, String> headers,
                                 Map<String, Object> params,
                                 int callbackID,
                                 String callbackModel,
                                 String callbackMethod)
    {
        return create(new Request(url, type, headers, params, callbackID, callbackModel, callbackMethod));
    }

    public static List<Request> getAllReady()
    {
        try
        {
            QueryBuilder<Request, Integer> qb = CommonDaoManager.getInstance().getRequestDao().queryBuilder();
            qb.where().eq(Request.COLUMN_STATE, State.READY);
            return qb.query();
        } catch (SQLException e)
        {
            Log.error("Failed to get conversations", e);
        }
        // On failure an empty list is returned instead of null, so callers can iterate without a
        // null check.
        return new LinkedList<Request>();
    }

    private static <T> Map<String, T> toMap(String s, T type)
    {
        try
        {
            Map<String, T> map = new HashMap<String, T>();
            JSONObject json = new JSONObject(s);
            JSONArray array = json.names();
            // names() is null for an empty object, so "{}" gives an empty map.
            if (array != null)
            {
                //noinspection unchecked
                for (int i = 0; i < array.length(); i++)
                {
                    String key = array.getString(i);
                    // Example: "{\"a\":1}" produces the single entry a=1, with an Integer value.
                    map.put(key, (T) json.get(key));
                }
            }
            return Collections.unmodifiableMap(map);
        } catch (JSONException e)
        {
            Log.error("Failed to turn json into map", e);
            // Malformed stored text reaches getHeaders or getParams callers as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Private Static Methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static Request create(Request request)
    {
        try
        {
            // An instance built with new has no DAO, and BaseDaoEnabled.create() needs one.
            request.setDao(CommonDaoManager.getInstance().getRequestDao());
            request.create();
            // The row is read back by its generated id so that the caller gets a DAO-loaded
            // instance; an insert failure gives null instead.
            return get(request.getID());
        } catch (SQLException e)
        {
            Log.error("Failed to create request", e);
        }
        return null;
    }
}
