/*
 * Abstract set of platform services that PlatformImpl registers through
 * PlatformIntf.CppProxy.setCallbacks: threads, main and worker dispatch, serial queues, temp
 * files, HTTP connections, resource paths, audio output and a test view.
 */
package co.prisator.hbmx;

public abstract class PlatformCallbackIntf
{
    public abstract void startThread(RunnableIntf task);

    public abstract void startHighPriorityThread(RunnableIntf task);

    public abstract String createTempFile();

    public abstract HttpConnectionIntf createHttpConnection(String url);

    public abstract void runOnMain(RunnableIntf task);

    public abstract void runOnWorker(RunnableIntf task);

    public abstract SerialQueueIntf createSerialTaskQueue(String name);

    public abstract String pathForResource(String fileName);

    public abstract AudioOutputIntf getAudioOutput();

    public abstract GLViewIntf getTestView();
}
