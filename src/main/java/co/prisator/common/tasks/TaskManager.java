package co.prisator.common.tasks;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TaskManager
{

    ////////////////////////
    // Log
    ////////////////////////

    private static final Logger Log = LoggerFactory.getLogger(TaskManager.class);


    ////////////////////////
    // this
    ////////////////////////

    protected final ScheduledThreadPoolExecutor _queue;

    /**
     * Creates a new task manager.
     * @param name defines the prefix for created threads, ie. "Request task - 1"
     * @param threads Threads for the queue
     */
    protected TaskManager(String name, int threads)
    {
        _queue = new ScheduledThreadPoolExecutor(threads, new NamedThreadFactory(name));
    }

    ScheduledFuture<?> queue(BaseTask task, long sleepTime)
    {
        // The delay is in milliseconds. With one worker thread, tasks due at the same time run in
        // submission order.
        return _queue.schedule(task, sleepTime, TimeUnit.MILLISECONDS);
    }

    private static class NamedThreadFactory implements ThreadFactory
    {

        /**
         * Numbering starts at 1, giving names such as "Request task - 1", "Request task - 2".
         */
        private final AtomicInteger mCount = new AtomicInteger(1);

        private final String _name;

        /**
         * Constructor
         *
         * @param name The name of the thread factory
         */
        public NamedThreadFactory(String name)
        {
            _name = name;
        }

        /**
         * newThread
         *
         * @param runnable The Runnable to run on the thread
         *
         * @return Thread The thread created
         */
        @Override
        public Thread newThread(final Runnable runnable)
        {
            // The runnable is not passed to the Thread constructor. The overridden run() below is
            // what executes it.
            return new Thread(_name + " - " + mCount.getAndIncrement()) {

                /*
                 * (non-Javadoc)
                 *
                 * @see java.lang.Thread#run()
                 */
                @Override
                public void run()
                {
                    try
                    {
                        runnable.run();
                    }

                    // Wrap and rethrow any errors
                    catch (Throwable e)
                    {
                        // Any Throwable, including an Error, leaves the thread as a
                        // RuntimeException, which goes to the thread's uncaught exception handler.
                        throw new RuntimeException(e);
                    }
                }
            };
        }

    }
}
