/*
 * Defines work that returns an ErrorCode and is scheduled through queue(), which each subclass
 * routes to its own manager; queue() with no argument schedules with zero delay. run() calls
 * runTask() directly, and after logging it wraps any Throwable in a RuntimeException.
 */
package co.prisator.common.tasks;

import co.prisator.common.errors.ErrorCode;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTask implements Runnable
{
    ////////////////////////
    // Log
    ////////////////////////

    private static final Logger Log = LoggerFactory.getLogger(BaseTask.class);

    ////////////////////////
    // this
    ////////////////////////

    @Override
    public void run()
    {
        try
        {
            // The ErrorCode from runTask is dropped here, so only a thrown failure reaches the
            // caller.
            runTask();
        }

        catch (Throwable throwable)
        {
            Log.error("Failed to run task synchronously", throwable);
            throw new RuntimeException(throwable);
        }
    }

    public ScheduledFuture queue()
    {
        return queue(0);
    }

    public abstract ScheduledFuture queue(long sleepTime);

    //////////////////////
    // Subclasses
    //////////////////////

    protected abstract ErrorCode runTask();
}
