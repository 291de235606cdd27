/*
 * Queue contract: submit runs a task later, submitAfter after a delay that SerialTaskQueue reads
 * as milliseconds.
 */
package co.prisator.hbmx;

public abstract class SerialQueueIntf
{
    public abstract void submit(RunnableIntf task);
    public abstract void submitAfter(RunnableIntf task, long delay);
}
