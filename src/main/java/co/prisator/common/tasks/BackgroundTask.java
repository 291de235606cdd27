/*
 * Runs named work on a static pool that every BackgroundTask instance shares. execute() submits
 * the task, and run() puts the task name into the worker thread's name while doInBackground()
 * runs, then sets it back to idle.
 */
package co.prisator.common.tasks;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask implements Runnable
{
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors this gives 5 core threads and a maximum of 9. Because the queue below is
     * unbounded, ThreadPoolExecutor queues extra work rather than adding threads past the core
     * size.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory()
    {
        @Override
        public Thread newThread(final Runnable runnable)
        {
            return new Thread(runnable, "Async task worker - idle");
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>();

    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    private final String _name;

    public BackgroundTask(final String name)
    {
        _name = name;
    }

    public final BackgroundTask execute()
    {
        THREAD_POOL_EXECUTOR.execute(this);
        return this;
    }

    @Override
    public final void run()
    {
        Thread.currentThread().setName("Async task worker - " + _name);
        doInBackground();
        // Skipped if doInBackground throws, so in that case the thread keeps the task's name.
        Thread.currentThread().setName("Async task worker - idle");
    }

    //////////////////////
    // Subclasses
    //////////////////////

    public abstract void doInBackground();
}
