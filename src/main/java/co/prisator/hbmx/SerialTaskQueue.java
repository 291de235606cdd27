/*
 * SerialQueueIntf backed by one single-thread scheduled executor, so immediate and delayed tasks
 * run one at a time on the same thread, immediate ones in submission order. Each RunnableIntf task
 * is wrapped to rename the thread while it runs and to log and rethrow a failure; the exception
 * ends up in the discarded Future, and the executor keeps its thread for the next task.
 */
package co.prisator.hbmx;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialTaskQueue extends SerialQueueIntf
{
    private static final Logger Log = LoggerFactory.getLogger(SerialTaskQueue.class);
    private final ScheduledExecutorService _executor;
    final String _name;

    public SerialTaskQueue(String name)
    {
        _name = name;
        _executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Plain Runnable overload: no renaming or logging, and the returned Future's get rethrows a
     * failure wrapped in ExecutionException.
     */
    public Future<?> submit(final Runnable task)
    {
        return _executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    task.run();
                }
                catch (Throwable throwable)
                {
                    throw new RuntimeException(throwable);
                }
            }
        });
    }

    @Override
    public void submit(final RunnableIntf task)
    {
        _executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final Thread currentThread = Thread.currentThread();
                    currentThread.setName(_name + "-" + task.getName());
                    task.run();
                    // The thread takes the queue name afterwards, not whatever name it had before
                    // the task.
                    currentThread.setName(_name);
                }
                catch (Throwable throwable)
                {
                    // The Future is discarded, so the exception is logged here to be seen.
                    Log.error("Task " + task.getName() + " failed", throwable);
                    throw new RuntimeException(throwable);
                }
            }
        });

    }

    @Override
    public void submitAfter(final RunnableIntf task, long delay)
    {
        // A delay of 500 runs the task no earlier than half a second later, on the queue's single
        // thread, so it also waits behind any task running at that moment.
        _executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final Thread currentThread = Thread.currentThread();
                    currentThread.setName(_name + "-" + task.getName());
                    task.run();
                    currentThread.setName(_name);
                }
                catch (Throwable throwable)
                {
                    // The scheduled Future is discarded too, so the exception is logged here.
                    Log.error("Task " + task.getName() + " failed", throwable);
                    throw new RuntimeException(throwable);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

}
