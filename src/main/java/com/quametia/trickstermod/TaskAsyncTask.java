/*
 * An untyped AsyncTask that forwards each stage to its BackgroundTask host. onPreExecute calls the
 * host directly. The post, progress and cancel callbacks are wrapped in runnables and queued on
 * the host's fragment until it is resumed.
 */
package com.quametia.trickstermod;

import android.os.AsyncTask;

public class TaskAsyncTask extends AsyncTask {

    final BackgroundTask host;

    protected TaskAsyncTask(BackgroundTask task) {
        super();
        this.host = task;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return host.doInBackground(params);
    }

    @Override
    protected void onPreExecute() {
        // The count goes up before the hook, so TaskManagerFragment.isRunning is true from the
        // start; onPostExecute and onCancelled take it back down.
        host.taskFragment.setRunning(true);
        host.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object result) {
        host.taskFragment.setRunning(false);
        host.taskFragment.runWhenResumed(new PostResultRunnable(this, result));
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        host.taskFragment.runWhenResumed(new ProgressUpdateRunnable(this, progress));
    }

    @Override
    protected void onCancelled() {
        host.taskFragment.setRunning(false);
        host.taskFragment.runWhenResumed(new CancelledRunnable(this));
    }

    /**
     * Exposes AsyncTask's protected publishProgress to BackgroundTask.
     */
    public void reportProgress(Object... values) {
        publishProgress(values);
    }
}
