/*
 * Holds the one shared TaskManager for icon download and upload tasks. It is created lazily on the
 * first getInstance() call, with a single worker thread named after the prefix Icon task.
 */
package co.prisator.common.tasks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconTaskManager extends TaskManager
{

    ////////////////////////
    // Log
    ////////////////////////

    private static final Logger Log = LoggerFactory.getLogger(IconTaskManager.class);

    ////////////////////////
    // this
    ////////////////////////

    private IconTaskManager()
    {
        super("Icon task", 1);
    }


    ////////////////////////
    // Static
    ////////////////////////

    private static IconTaskManager _instance;

    /**
     * Synchronized so that two first callers cannot each build a manager with its own thread pool.
     */
    public synchronized static IconTaskManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new IconTaskManager();
        }
        return _instance;
    }
}
