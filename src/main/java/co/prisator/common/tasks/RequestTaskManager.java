/*
 * Holds the one shared TaskManager for RequestTask. It is created lazily on the first
 * getInstance() call with a single worker thread, so stored requests execute one at a time.
 */
package co.prisator.common.tasks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestTaskManager extends TaskManager
{

    ////////////////////////
    // Log
    ////////////////////////

    private static final Logger Log = LoggerFactory.getLogger(RequestTaskManager.class);

    ////////////////////////
    // this
    ////////////////////////

    private RequestTaskManager()
    {
        super("Request task", 1);
    }


    ////////////////////////
    // Static
    ////////////////////////

    private static RequestTaskManager _instance;

    /**
     * Synchronized so that concurrent first calls cannot create two managers, each with its own
     * thread pool.
     */
    public synchronized static RequestTaskManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new RequestTaskManager();
        }
        return _instance;
    }
}
