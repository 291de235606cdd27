/*
 * Android implementation of PlatformCallbackIntf. initialize creates the single instance on first
 * use, registers it through PlatformIntf.CppProxy.setCallbacks and creates the shared
 * PlatformAudioOutput; getAudioOutput returns null until it has run. Plain threads, the main
 * looper, AsyncTask and SerialTaskQueue carry out the dispatch calls.
 */
package co.prisator.hbmx;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;

public class PlatformImpl extends PlatformCallbackIntf
{
    private static PlatformAudioOutput _audioOut;
    private static PlatformImpl _instance;

    public static void initialize()
    {
        if (_instance == null)
        {
            _instance = new PlatformImpl();
        }

        // Runs on every call, so a second initialize re-registers the same instance and replaces
        // the audio output with a new one.
        _instance.setCallbacks();
        _audioOut = new PlatformAudioOutput();
    }

    public void setCallbacks()
    {
        PlatformIntf.CppProxy.setCallbacks(this);
    }

    @Override
    public void startThread(final RunnableIntf task)
    {
        Thread thread = new Thread(new Runnable()
                                   {
                                       public void run()
                                       {
                                           task.run();
                                       }
                                   }
        );

        // Each thread takes the name the task reports through getName.
        thread.setName(task.getName());

        thread.start();
    }

    @Override
    public void startHighPriorityThread(final RunnableIntf task)
    {
        Thread thread = new Thread(new Runnable()
                                   {
                                       public void run()
                                       {
                                           task.run();
                                       }
                                   }
        );

        thread.setName(task.getName());
        // Priority 9, one below the maximum of 10.
        thread.setPriority(Thread.MAX_PRIORITY - 1);

        thread.start();
    }

    @Override
    public String createTempFile()
    {
        try
        {
            // A null suffix makes Java use ".tmp", and the file goes in the default temporary
            // directory; any failure returns null.
            File tempFile = File.createTempFile("hbcore", null);
            return tempFile.getAbsolutePath();
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    @Override
    public HttpConnectionIntf createHttpConnection(String uri)
    {
        return new PlatformHttpConnection(uri);
    }

    @Override
    public void runOnMain(final RunnableIntf task)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
            }
        };

        // Posts to the main looper of the Hbmx context, so the task runs later even when called
        // from the main thread.
        Handler handler = new Handler(Hbmx.getInstance().getContext().getMainLooper());
        handler.post(runnable);
    }

    @Override
    public void runOnWorker(final RunnableIntf runnable)
    {
        // AsyncTask.execute uses AsyncTask's shared serial executor, so worker tasks queue behind
        // one another rather than running in parallel.
        AsyncTask<?, ?, ?> task = new AsyncTask<Object, Object, Object>()
        {
            protected Object doInBackground(Object... params)
            {
                Thread currentThread = Thread.currentThread();
                String threadName = currentThread.getName();
                // The pool thread carries the task's name only while the task runs and gets its
                // own name back afterwards.
                currentThread.setName(runnable.getName());
                runnable.run();
                currentThread.setName(threadName);
                return null;
            }
        };

        task.execute();
    }

    @Override
    public SerialQueueIntf createSerialTaskQueue(String name)
    {
        return new SerialTaskQueue(name);
    }

    @Override
    public String pathForResource(String fileName)
    {
        // No lookup is done: every file name yields null.
        return null;
    }

    @Override
    public AudioOutputIntf getAudioOutput()
    {
        return _audioOut;
    }

    @Override
    public GLViewIntf getTestView()
    {
        return new PlatformTestView();
    }
}
