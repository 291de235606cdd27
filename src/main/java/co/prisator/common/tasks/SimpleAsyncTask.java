/*
 * Adapts AsyncTask to hooks without parameters. execute() runs doInBackground() on AsyncTask's
 * shared thread pool rather than its default serial executor, and the optional onPostExecute()
 * hook runs afterwards on the main thread.
 */
package co.prisator.common.tasks;

import android.os.AsyncTask;

public abstract class SimpleAsyncTask extends AsyncTask<Void, Void, Void>
{
    //////////////////////
    // this
    //////////////////////

    public void execute()
    {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        doInBackground();
        return null;
    }

    @Override
    public void onPostExecute(Void ignore)
    {
        onPostExecute();
    }

    //////////////////////
    // Subclasses
    //////////////////////

    public abstract void doInBackground();

    public void onPostExecute()
    {
    }
}
